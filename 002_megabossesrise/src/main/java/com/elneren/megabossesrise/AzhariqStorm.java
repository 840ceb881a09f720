/*
 * Decides where the Azhariq storm applies: only in the overworld, at loaded positions whose biome
 * key equals the mod's azhariq_desert id, and to any entity standing there except the Sirok boss
 * and survivor NPCs. available also needs the Sirok island plan to exist.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.npc.SurvivorNpcEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Membership checks for the Azhariq desert biome and the entities its storm affects. */
public final class AzhariqStorm {
    public static final ResourceLocation BIOME = MegaBossesRise.id("azhariq_desert");

    public static boolean biome(ResourceLocation id) { return BIOME.equals(id); }

    public static boolean available(ServerLevel level) {
        return level.dimension() == Level.OVERWORLD && SirokQuest.island(level) != null;
    }

    public static boolean contains(Level level, BlockPos pos) {
        // The dimension and loaded-chunk checks short-circuit first, so the biome is read only for
        // loaded positions; a biome without a key counts as outside.
        return level.dimension() == Level.OVERWORLD && level.hasChunkAt(pos)
                && level.getBiome(pos).unwrapKey().map(k -> biome(k.location())).orElse(false);
    }

    public static boolean affects(Entity entity) {
        return contains(entity.level(), entity.blockPosition())
                && !(entity instanceof SirokEncounter) && !(entity instanceof SurvivorNpcEntity);
    }

    private AzhariqStorm() {}
}
