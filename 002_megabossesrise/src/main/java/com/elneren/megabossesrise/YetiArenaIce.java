package com.elneren.megabossesrise;

import com.elneren.megastart.api.OffshoreIslandRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Shared geometry predicate for the protected arena ice underlay. */
public final class YetiArenaIce {
    private YetiArenaIce() {}

    /**
     * Returns false outside the overworld or when no White Island is registered.
     */
    public static boolean protectedAt(ServerLevel level, BlockPos pos) {
        if (level.dimension() != Level.OVERWORLD) return false;
        return OffshoreIslandRegistry.find(level, YetiQuest.ISLAND)
                .map(site -> contains(YetiQuest.arena(site), pos)).orElse(false);
    }

    /** Whether pos lies in the 15x15, 8-high box rising from the arena marker. */
    public static boolean contains(BlockPos arena, BlockPos pos) {
        // Subtracting as long avoids int overflow near extreme coordinates. ±7 covers 15 columns,
        // and Y runs from the marker to marker+7.
        return Math.abs((long) pos.getX() - arena.getX()) <= 7
                && Math.abs((long) pos.getZ() - arena.getZ()) <= 7
                && pos.getY() >= arena.getY() && pos.getY() < arena.getY() + 8L;
    }
}
