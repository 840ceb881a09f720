/*
 * Builds a road snapshot for a set of chunks. It rejects empty or null input and returns the empty
 * snapshot when physical roads are off. Otherwise it takes the chunks' bounding rectangle, refuses
 * rectangles over 4096 chunks, and asks FiniteAuthoredRoadNetwork for the segments inside that
 * rectangle's block bounds. The world seed, the resolved road origin and the level's terrain feed
 * that query.
 */
package com.elneren.megacore.world.road;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.RandomState;

/** Finite owner-authored provider. Chunks are only the requested bounding area. */
public final class OwnedRoadNetworkProvider implements RoadNetworkProvider {
    public static final RoadBackendId BACKEND = new RoadBackendId("megacore", "organic-road-v1");
    /** Largest bounding area, in chunks, that one snapshot may cover. */
    private static final int MAX_BOUNDING_CHUNKS = 4096;

    @Override public RoadBackendId backend() { return BACKEND; }

    @Override
    public RoadNetworkSnapshot snapshot(ServerLevel level, Collection<ChunkPos> chunks) {
        if (level == null || chunks == null || chunks.isEmpty()) {
            throw new IllegalArgumentException("Owned road snapshot requires a level and chunks");
        }
        // Argument checks run first, so bad input throws even when roads are disabled.
        if (!OwnedRoadMode.physicalRoadsEnabled()) return OwnedRoadMode.emptySnapshot();

        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (var pos : chunks) {
            if (pos == null) throw new IllegalArgumentException("Owned road snapshot chunks must not contain null");
            minX = Math.min(minX, pos.x); minZ = Math.min(minZ, pos.z);
            maxX = Math.max(maxX, pos.x); maxZ = Math.max(maxZ, pos.z);
        }
        // Long arithmetic keeps the area from overflowing int. Chunks spanning x −10..10 and z
        // 0..3 give 21 × 4 = 84.
        long width = (long) maxX - minX + 1L;
        long depth = (long) maxZ - minZ + 1L;
        if (width * depth > MAX_BOUNDING_CHUNKS) {
            throw new IllegalArgumentException("Owned road snapshot bounding area is too large: " + width * depth);
        }

        RandomState random = level.getChunkSource().randomState();
        // Bounds run from the lowest chunk's first block to the highest chunk's last block (×16,
        // +15), covering every column of the rectangle.
        List<RoadSegment> segments = FiniteAuthoredRoadNetwork.segmentsInArea(
                level.getSeed(), OwnedRoadOriginResolver.resolve(random),
                OwnedRoadTerrain.forLevel(level),
                minX * 16.0, minZ * 16.0, maxX * 16.0 + 15.0, maxZ * 16.0 + 15.0, 1.55);
        return new RoadNetworkSnapshot(BACKEND, segments);
    }
}
