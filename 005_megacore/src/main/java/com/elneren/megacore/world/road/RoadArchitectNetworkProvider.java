/*
 * Builds a road snapshot from RoadArchitect's per-chunk segment index. It scans the full bounding
 * rectangle of the requested chunks, not just the listed ones. When the bridge reports it is
 * disabled for the level, an empty snapshot under the same backend id is returned instead.
 */
package com.elneren.megacore.world.road;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** Adapter around RoadArchitect's stored road sections. */
final class RoadArchitectNetworkProvider implements RoadNetworkProvider {
    static final RoadBackendId BACKEND = new RoadBackendId("roadarchitect", "sections-v1");

    @Override
    public RoadBackendId backend() { return BACKEND; }

    @Override
    public RoadNetworkSnapshot snapshot(ServerLevel level, Collection<ChunkPos> loadedChunks) {
        // The input must be non-empty because the min/max lookups below call orElseThrow and need
        // at least one chunk.
        if (level == null || loadedChunks == null || loadedChunks.isEmpty()
                || loadedChunks.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Road snapshot requires level and chunks");
        }
        if (!RoadArchitectBridge.enabled(level)) return new RoadNetworkSnapshot(BACKEND, List.of());
        int minX = loadedChunks.stream().mapToInt(c -> c.x).min().orElseThrow();
        int maxX = loadedChunks.stream().mapToInt(c -> c.x).max().orElseThrow();
        int minZ = loadedChunks.stream().mapToInt(c -> c.z).min().orElseThrow();
        int maxZ = loadedChunks.stream().mapToInt(c -> c.z).max().orElseThrow();
        // The limit applies to the bounding box rather than the list size, so two far-apart chunks
        // can trip it. Example: a 65 by 64 chunk box is 4160 > 4096 and is rejected, while 64 by
        // 64 passes. Long arithmetic keeps the width product from overflowing.
        if (((long)maxX-minX+1L) * ((long)maxZ-minZ+1L) > 64 * 64) {
            throw new IllegalArgumentException("Road snapshot area too large");
        }
        var roadArchitect = RoadArchitectBridge.ready(level);
        // A segment indexed under several chunks is kept once, by RoadSegment equality, in
        // first-seen order (X outer, Z inner).
        LinkedHashSet<RoadSegment> segments = new LinkedHashSet<>();
        for (int x=minX; x<=maxX; x++) for (int z=minZ; z<=maxZ; z++)
            segments.addAll(roadArchitect.roadsByChunk.getOrDefault(new ChunkPos(x,z), List.of()));
        return new RoadNetworkSnapshot(BACKEND, List.copyOf(segments));
    }
}
