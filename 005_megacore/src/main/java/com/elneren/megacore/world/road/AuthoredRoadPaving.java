/*
 * Turns fixed routes of block positions into placed road blocks by driving the road paving engine
 * with per-call storages. Each route is stored as a ready path with every point marked physical,
 * queued for building and given trail posts. Then every chunk within three blocks of any route
 * point is checked as loaded, and the chunks are paved in x, then z order.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.oxcodsnet.roadarchitect.storage.PathStorage;
import net.oxcodsnet.roadarchitect.storage.RoadBuilderStorage;

/** Fixed-route adapter for external road paving engines. */
public final class AuthoredRoadPaving {
    private AuthoredRoadPaving() {
    }

    /** Terrain must be present; roads are materialized immediately. */
    public static void materialize(
            WorldGenLevel world,
            List<List<BlockPos>> routes,
            BiPredicate<Integer, Integer> protectedColumn
    ) {
        // Fresh storages on every call, so separate calls share no paths, sections or build
        // queues.
        PathStorage paths = new PathStorage();
        RoadSectionStorage sections = new RoadSectionStorage();
        RoadBuilderStorage builder = new RoadBuilderStorage();
        Map<String, Map<Integer, BlockPos>> posts = new LinkedHashMap<>();
        // Route points grouped by their own chunk and pooled across all routes; used to keep posts
        // outside walkways.
        Map<ChunkPos, List<BlockPos>> corridors = new HashMap<>();
        // Sorted by x, then z, so duplicates collapse and paving runs in a fixed order.
        Set<ChunkPos> chunks =
                new TreeSet<>(Comparator.comparingInt((ChunkPos c) -> c.x)
                        .thenComparingInt(c -> c.z));

        for (List<BlockPos> route : routes) {
            for (BlockPos point : route) {
                corridors.computeIfAbsent(new ChunkPos(point),
                        unused -> new ArrayList<>()).add(point);
                // A 7 by 7 block neighbourhood, so a route point near a chunk edge also pulls in
                // the neighbouring chunk.
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        chunks.add(new ChunkPos(
                                point.offset(dx, 0, dz)));
                    }
                }
            }
        }

        for (int n = 0; n < routes.size(); n++) {
            List<BlockPos> route = routes.get(n);
            // Keys are built from the route index, so each route gets a distinct key.
            String start = "authored_" + n;
            String end = "end_" + n;
            String key = start + "|" + end;
            paths.putPath(start, end, route,
                    PathStorage.Status.READY);
            BitSet physical = new BitSet();
            // Every point of the route is marked physical: bits 0 through size - 1.
            physical.set(0, route.size());
            sections.put(key, physical);
            RoadArchitectBridge.queue(builder, key,
                    new SectionedRoadPlanner.Plan(route, physical));
            // Posts are computed with an empty second bit set, then filtered against the pooled
            // corridors and the road half-width.
            posts.put(key, RoadTrailDetails.outsideWalkways(
                    RoadTrailDetails.posts(
                            key, route, physical, new BitSet()),
                    corridors, RoadArchitectBridge.HALF_WIDTH));
        }

        // Every chunk near the routes must be present; a missing one is rejected.
        for (ChunkPos chunk : chunks) {
            // Checked for every chunk before any paving, so nothing is paved when this throws.
            if (!world.hasChunk(chunk.x, chunk.z)) {
                throw new IllegalArgumentException(
                        "Authored road leaves supplied terrain: " + chunk);
            }
        }
        // Each chunk is paved once, with shared access to every route's storage and posts.
        for (ChunkPos chunk : chunks) {
            RoadArchitectPaving.materializeChunk(
                    world, chunk, paths, sections, builder, posts,
                    protectedColumn);
        }
    }
}
