/*
 * Gives NearbySpawnSites.exclude a predicate that is true for overworld positions inside one of
 * the three delivered quest islands. Such a position must also lie horizontally near that island's
 * landing, camp or arena marker, or its partner marker on the yeti island.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.world.NearbySpawnSites;
import com.elneren.megastart.api.OffshoreIsland;
import com.elneren.megastart.api.OffshoreIslandRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

final class IslandSpawnRefuges {
    static void register() {
        NearbySpawnSites.exclude((level, pos) -> {
            OffshoreIsland site = island(level, pos.getX(), pos.getZ());
            return site != null && safe(site, pos);
        });
    }
    static OffshoreIsland island(ServerLevel level, int x, int z) {
        // The first island in list order that contains the column wins.
        if (level.dimension() != Level.OVERWORLD) return null;
        for (ResourceLocation id : List.of(SirokQuest.ISLAND, YetiQuest.ISLAND, AshlordQuest.ISLAND)) {
            OffshoreIsland site = OffshoreIslandRegistry.find(level, id).orElse(null);
            if (site != null && site.templateId() != null && site.contains(x, z)) return site;
        }
        return null;
    }
    static boolean safe(OffshoreIsland site, BlockPos pos) {
        // Radius 24 around the landing, 32 around the camp and 64 around the arena, plus 24 around
        // the partner on the yeti island only.
        return horizontalNear(pos, site.landing(), 24) || horizontalNear(pos, site.marker("camp"), 32)
                || horizontalNear(pos, site.marker("arena"), 64)
                || (site.id().equals(YetiQuest.ISLAND) && horizontalNear(pos, site.marker("partner"), 24));
    }
    static boolean horizontalNear(BlockPos a, BlockPos b, int radius) {
        // Uses long so squared differences cannot overflow. Height is ignored and the boundary
        // counts: offsets 18 and 14 give 520, inside radius 24 (576).
        long x = (long) a.getX() - b.getX(); long z = (long) a.getZ() - b.getZ();
        return x * x + z * z <= (long) radius * radius;
    }
}
