/*
 * Checks, for each sample point, a square of columns around it for road-surface blocks that have
 * two blocks of collision-free space above them, then folds the per-sample results into one
 * summary. inspect runs inspectArea once per sample. inspectArea calls inspectRange twice for each
 * loaded column: first a band around the expected height, then a band below the heightmap top.
 * summarize counts the sample states and picks the aggregate by priority. Only chunks that are
 * already loaded are read.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Reads physical Minecraft road blocks around sample points and summarizes whether they are
 * present and walkable.
 */
final class RoadMaterializationInspector {
    /**
     * Lowest depth scanned below the heightmap top, so a road under an overhang or in a cut up to
     * 32 blocks down is still found, while anything deeper is not scanned.
     */
    private static final int MAXIMUM_DEPTH_BELOW_HEIGHTMAP = 32;
    /**
     * Half-height of the band checked around SamplePoint.expectedY: with expectedY 70 the band
     * runs from y 74 down to 66.
     */
    private static final int EXPECTED_HEIGHT_TOLERANCE = 4;

    private RoadMaterializationInspector() {
    }

    /**
     * States are collected in sample order before summarizing; an empty sample list yields
     * NOT_INSPECTED with all counts zero.
     */
    static PhysicalSummary inspect(
            final ServerLevel level,
            final List<SamplePoint> samples
    ) {
        final var states = new ArrayList<SampleState>(samples.size());
        for (final SamplePoint sample : samples) {
            states.add(inspectArea(level, sample));
        }
        return summarize(states);
    }

    /**
     * Aggregate priority is MISSING, then BLOCKED, then UNLOADED, then WALKABLE: states [WALKABLE,
     * UNLOADED, BLOCKED] give BLOCKED with samples 3, loaded 2, unloaded 1. The loaded count is
     * every sample that is not UNLOADED, so MISSING and BLOCKED samples count as loaded.
     */
    static PhysicalSummary summarize(final List<SampleState> states) {
        if (states == null || states.stream().anyMatch(state -> state == null)) {
            throw new IllegalArgumentException("Road materialization samples must be present and null-free");
        }

        int unloaded = 0;
        int missing = 0;
        int blocked = 0;
        int walkable = 0;
        for (final SampleState state : states) {
            switch (state) {
                case UNLOADED -> unloaded++;
                case MISSING -> missing++;
                case BLOCKED -> blocked++;
                case WALKABLE -> walkable++;
            }
        }
        final PhysicalState aggregate;
        if (missing > 0) {
            aggregate = PhysicalState.MISSING;
        } else if (blocked > 0) {
            aggregate = PhysicalState.BLOCKED;
        } else if (unloaded > 0) {
            aggregate = PhysicalState.UNKNOWN_UNLOADED;
        } else if (walkable > 0) {
            aggregate = PhysicalState.WALKABLE;
        } else {
            // Reached only for an empty list, since every state in a non-empty list raises one of
            // the counters.
            aggregate = PhysicalState.NOT_INSPECTED;
        }
        return new PhysicalSummary(
                aggregate,
                states.size(),
                states.size() - unloaded,
                unloaded,
                walkable,
                blocked,
                missing
        );
    }

    /**
     * Scans a (2*radius+1)-wide square, 81 columns for radius 4, and returns WALKABLE at the first
     * column holding a walkable road; otherwise the result depends on whether any road block was
     * seen and whether any column was unloaded or loaded.
     */
    private static SampleState inspectArea(
            final ServerLevel level,
            final SamplePoint sample
    ) {
        boolean loaded = false;
        boolean unloaded = false;
        // Set when a checked column held a road block that lacked headroom.
        boolean physical = false;
        for (int x = sample.x() - sample.radius(); x <= sample.x() + sample.radius(); x++) {
            for (int z = sample.z() - sample.radius(); z <= sample.z() + sample.radius(); z++) {
                // Columns around one sample can straddle chunk borders, so each column looks up
                // its own chunk.
                final ChunkPos chunkPos =
                        OwnedRoadChunkCoverage.chunkAtBlock(x, z);
                // getChunkNow returns null for a chunk that is not currently loaded instead of
                // loading it; such a column is counted as unloaded and skipped.
                final LevelChunk chunk = level.getChunkSource()
                        .getChunkNow(chunkPos.x, chunkPos.z);
                if (chunk == null) {
                    unloaded = true;
                    continue;
                }
                loaded = true;
                // Heightmap lookups take chunk-local coordinates; x & 15 maps a negative x such as
                // -1 to 15.
                final int top = chunk.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        x & 15,
                        z & 15
                );
                final int minimumY = Math.max(
                        level.getMinBuildHeight(),
                        top - MAXIMUM_DEPTH_BELOW_HEIGHTMAP
                );
                // The band around the planned height is checked first, so a road sitting where it
                // was planned counts even when the heightmap top lies far above it, as in a
                // tunnel.
                final ColumnState expected = inspectRange(
                        level,
                        x,
                        z,
                        sample.expectedY() + EXPECTED_HEIGHT_TOLERANCE,
                        sample.expectedY() - EXPECTED_HEIGHT_TOLERANCE
                );
                if (expected == ColumnState.WALKABLE) {
                    return SampleState.WALKABLE;
                }
                physical |= expected == ColumnState.BLOCKED;

                // Second pass from one block above the heightmap top, capped at the build limit,
                // down to minimumY, catching roads that sit away from their expected height.
                final ColumnState surface = inspectRange(
                        level,
                        x,
                        z,
                        Math.min(level.getMaxBuildHeight() - 1, top + 1),
                        minimumY
                );
                if (surface == ColumnState.WALKABLE) {
                    return SampleState.WALKABLE;
                }
                physical |= surface == ColumnState.BLOCKED;
            }
        }
        // A road block without headroom outranks unloaded columns; otherwise any unloaded column
        // makes the sample UNLOADED even if others loaded, so MISSING needs every column loaded
        // and free of road blocks.
        if (physical) {
            return SampleState.BLOCKED;
        }
        if (unloaded) {
            return SampleState.UNLOADED;
        }
        return loaded ? SampleState.MISSING : SampleState.UNLOADED;
    }

    /**
     * Scans from the top of the clamped range downward and returns WALKABLE at the first
     * road-surface block with clearance above it; BLOCKED when road blocks exist but none has
     * clearance; MISSING when there are none. If the clamped minimum exceeds the maximum, the loop
     * does not run and MISSING results.
     */
    private static ColumnState inspectRange(
            final ServerLevel level,
            final int x,
            final int z,
            final int requestedMaximumY,
            final int requestedMinimumY
    ) {
        final int maximumY = Math.min(level.getMaxBuildHeight() - 1, requestedMaximumY);
        final int minimumY = Math.max(level.getMinBuildHeight(), requestedMinimumY);
        boolean physical = false;
        for (int y = maximumY; y >= minimumY; y--) {
            final var surface = new BlockPos(x, y, z);
            if (!WorldRoadFeature.isRoadSurface(level.getBlockState(surface))) {
                continue;
            }
            physical = true;
            // Both blocks above the surface must have an empty collision shape, so a slab or fence
            // in either one fails the check.
            final boolean headroom = level.getBlockState(surface.above())
                    .getCollisionShape(level, surface.above())
                    .isEmpty()
                    && level.getBlockState(surface.above(2))
                    .getCollisionShape(level, surface.above(2))
                    .isEmpty();
            if (!headroom) {
                continue;
            }
            return ColumnState.WALKABLE;
        }
        return physical ? ColumnState.BLOCKED : ColumnState.MISSING;
    }

    /**
     * The radius bound caps each sample at 81 columns.
     */
    record SamplePoint(int x, int expectedY, int z, int radius) {
        SamplePoint {
            if (radius < 0 || radius > 4) {
                throw new IllegalArgumentException("Road inspection radius must be in 0..4");
            }
        }
    }

    record PhysicalSummary(
            PhysicalState state,
            int samples,
            int loaded,
            int unloaded,
            int walkable,
            int blocked,
            int missing
    ) {
    }

    enum SampleState {
        UNLOADED,
        MISSING,
        BLOCKED,
        WALKABLE
    }

    enum PhysicalState {
        NOT_INSPECTED,
        UNKNOWN_UNLOADED,
        MISSING,
        BLOCKED,
        WALKABLE,
    }

    private enum ColumnState {
        MISSING,
        BLOCKED,
        WALKABLE
    }
}
