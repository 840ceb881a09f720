/*
 * Keeps hostile mobs out of the manor's fully covered footprint. The footprint is excluded from
 * NearbySpawnSites, and natural or chunk-generation hostile spawns inside it are failed through
 * the PositionCheck event.
 */
package com.elneren.megastart.shelter;

import com.elneren.megacore.world.NearbySpawnSites;
import com.elneren.megacore.world.SpawnEcology;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

public final class SurfaceManorRefuge {
    private SurfaceManorRefuge() {
    }

    public static void register() {
        NearbySpawnSites.exclude(SurfaceManorRefuge::contains);
        NeoForge.EVENT_BUS.addListener((MobSpawnEvent.PositionCheck event) -> {
            if ((event.getSpawnType() == MobSpawnType.NATURAL || event.getSpawnType() == MobSpawnType.CHUNK_GENERATION)
                    && SpawnEcology.hostile(event.getEntity().getType())
                    && contains(event.getLevel().getLevel(), event.getEntity().blockPosition())) {
                event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
            }
        });
    }

    public static boolean contains(ServerLevel level, BlockPos position) {
        if (level.dimension() != Level.OVERWORLD) {
            return false;
        }
        // Moves the position into the mask's frame by subtracting arrival X minus 11 and arrival Z
        // minus 2. Only weights of at least 0.99 count, so the blend fringe stays open to spawns.
        ChunkPos starter = StarterSpawnRegion.starterChunk(level.getChunkSource().randomState());
        int localX = position.getX() - (StarterSpawnRegion.arrivalX(starter) - 11);
        int localZ = position.getZ() - (StarterSpawnRegion.arrivalZ(starter) - 2);
        return SurfaceManorLayout.terrainWeight(localX, localZ) >= 0.99D;
    }
}
