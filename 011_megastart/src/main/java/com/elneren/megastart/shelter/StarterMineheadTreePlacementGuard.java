/*
 * Tells a tree placement whether to skip a root because it falls in the manor's tree exclusion, in
 * the overworld only. The manor anchor is a fixed offset from the starter arrival point, which
 * comes from the level's random state. SurfaceManorLayout decides the exclusion from the root's
 * offset to that anchor. When the megastart.manorSmoke property is non-empty, excluded roots are
 * counted for smokeSuppressedTrees.
 */
package com.elneren.megastart.shelter;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Decides whether an overworld tree root falls inside the starter manor's tree exclusion. */
public final class StarterMineheadTreePlacementGuard {
    /**
     * Atomic so concurrent callers can count without locking.
     */
    private static final AtomicInteger SMOKE_SUPPRESSED = new AtomicInteger();

    private StarterMineheadTreePlacementGuard() {}

    public static boolean suppressTree(ServerLevel level, BlockPos root) {
        if (!Level.OVERWORLD.equals(level.dimension())) return false;
        ChunkPos starterChunk = StarterSpawnRegion.starterChunk(level.getChunkSource().randomState());
        int anchorX = StarterSpawnRegion.arrivalX(starterChunk) - 11;
        int anchorZ = StarterSpawnRegion.arrivalZ(starterChunk) - 2;
        boolean excluded = SurfaceManorLayout.excludesTree(root.getX() - anchorX, root.getZ() - anchorZ);
        if (excluded && !System.getProperty("megastart.manorSmoke", "").isEmpty()) {
            SMOKE_SUPPRESSED.incrementAndGet();
        }
        return excluded;
    }

    static int smokeSuppressedTrees() {
        return SMOKE_SUPPRESSED.get();
    }
}
