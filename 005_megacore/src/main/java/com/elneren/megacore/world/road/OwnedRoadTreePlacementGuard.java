/*
 * Decides whether a tree root or a road-surface point lies within a clearance distance of a
 * planned road, so that world generation can skip placing something there. suppressTree and the
 * ServerLevel overload of excludesRoadSurface build a one-off query against
 * FiniteAuthoredRoadNetwork for the exact point. The overloads without a ServerLevel query
 * OwnedRoadNetwork through a per-thread cache that holds one chunk's segments. Both paths return
 * true when RoadNetworkSnapshot.nearest finds a segment within the clearance.
 */
package com.elneren.megacore.world.road;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.RandomState;

public final class OwnedRoadTreePlacementGuard {
    /**
     * Search radius in blocks around a tree root's block centre. It is also the radius passed when
     * buildChunkQuery prefetches a chunk's segments, which is larger than the 1.55 used for road
     * surfaces.
     */
    public static final double TREE_ROOT_CLEARANCE = 5.55;
    /**
     * Holds one cached chunk per thread, so concurrent world-generation threads never share or
     * overwrite each other's entry. Consecutive queries in the same chunk with the same inputs
     * reuse that entry.
     */
    private static final ThreadLocal<CachedChunkRoads> LAST_CHUNK = new ThreadLocal<>();
    /**
     * Incremented only when the megacore.ownedRoadSmoke system property is true, and read through
     * smokeSuppressedTrees.
     */
    private static final AtomicInteger SMOKE_SUPPRESSED_TREES = new AtomicInteger();

    private OwnedRoadTreePlacementGuard() {}

    /**
     * Returns false, so the tree is allowed, outside the overworld or when physical roads are off.
     * The query point is the block centre: root (10, 64, -3) is checked at (10.5, -2.5).
     */
    public static boolean suppressTree(ServerLevel level, BlockPos root) {
        if (!OwnedRoadMode.physicalRoadsEnabled() || !Level.OVERWORLD.equals(level.dimension())) return false;
        RandomState random = level.getChunkSource().randomState();
        RoadOrigin origin = OwnedRoadOriginResolver.resolve(random);
        // Uses the uncached finite-network path with the full tree clearance.
        boolean excluded = excludesFinite(level.getSeed(), origin, OwnedRoadTerrain.forLevel(level),
                root.getX() + .5, root.getZ() + .5, TREE_ROOT_CLEARANCE);
        if (excluded && Boolean.getBoolean("megacore.ownedRoadSmoke")) {
            SMOKE_SUPPRESSED_TREES.incrementAndGet();
        }
        return excluded;
    }

    static int smokeSuppressedTrees() {
        return SMOKE_SUPPRESSED_TREES.get();
    }

    static boolean excludesRoot(long worldSeed, RoadOrigin origin, RoadTerrainSampler terrain,
                                double rootX, double rootZ) {
        return excludes(worldSeed, origin, terrain, rootX, rootZ, TREE_ROOT_CLEARANCE);
    }

    private static boolean excludesRoot(long worldSeed, RoadOrigin origin, RoadTerrainSampler terrain,
                                        double rootX, double rootZ, OwnedRoadPlanSnapshot roadSnapshot) {
        return excludes(worldSeed, origin, terrain, rootX, rootZ, TREE_ROOT_CLEARANCE, roadSnapshot);
    }

    static boolean excludesRoadSurface(long worldSeed, RoadOrigin origin, RoadTerrainSampler terrain,
                                       double x, double z) {
        // Same cached path as excludesRoot, but with a 1.55-block radius for points on the road
        // surface itself.
        return excludes(worldSeed, origin, terrain, x, z, 1.55);
    }

    static boolean excludesRoadSurface(ServerLevel level, long worldSeed, RoadOrigin origin,
                                       RoadTerrainSampler terrain, double x, double z) {
        // Same 1.55 radius, but answered by the uncached finite-network query.
        return excludesFinite(worldSeed, origin, terrain, x, z, 1.55);
    }

    private static boolean excludesFinite(long worldSeed, RoadOrigin origin, RoadTerrainSampler terrain,
                                          double x, double z, double clearance) {
        if (!OwnedRoadMode.physicalRoadsEnabled()) return false;
        try {
            // The area passed is the single point (x, z) to (x, z) together with the clearance, so
            // each call plans only what this one point needs.
            RoadNetworkSnapshot snapshot = new RoadNetworkSnapshot(OwnedRoadNetworkProvider.BACKEND,
                    FiniteAuthoredRoadNetwork.segmentsInArea(worldSeed, origin, terrain, x, z, x, z, clearance));
            return snapshot.nearest(x, z, clearance).isPresent();
        } catch (AuthoredLocationSeedPlan.PlanningFailure ignored) {
            return false;
        }
    }

    private static boolean excludes(long worldSeed, RoadOrigin origin, RoadTerrainSampler terrain,
                                    double rootX, double rootZ, double clearance) {
        // Supplies an empty plan snapshot, whose revision then becomes part of the cache key.
        return excludes(worldSeed, origin, terrain, rootX, rootZ, clearance,
                OwnedRoadPlanSnapshot.empty(List.of()));
    }

    private static boolean excludes(long worldSeed, RoadOrigin origin, RoadTerrainSampler terrain,
                                    double rootX, double rootZ, double clearance,
                                    OwnedRoadPlanSnapshot roadSnapshot) {
        // Floors before shifting so negative coordinates map to the right chunk: -0.5 floors to
        // -1, then -1 >> 4 gives chunk -1. A plain int cast would give 0, which is chunk 0.
        int chunkX = (int) Math.floor(rootX) >> 4;
        int chunkZ = (int) Math.floor(rootZ) >> 4;
        CachedChunkRoads cached = LAST_CHUNK.get();
        // Any change of seed, origin, road revision or chunk rebuilds the entry. The terrain
        // sampler is compared by reference, so a new sampler instance also forces a rebuild.
        if (cached == null || cached.worldSeed() != worldSeed || !cached.origin().equals(origin)
                || cached.terrain() != terrain || cached.roadRevision() != roadSnapshot.revision()
                || cached.chunkX() != chunkX || cached.chunkZ() != chunkZ) {
            cached = buildChunkQuery(worldSeed, origin, terrain, chunkX, chunkZ, roadSnapshot);
            LAST_CHUNK.set(cached);
        }
        // The cached segments cover the whole chunk, and the exact point and clearance are then
        // tested against them.
        return cached.snapshot().nearest(rootX, rootZ, clearance).isPresent();
    }

    private static CachedChunkRoads buildChunkQuery(long worldSeed, RoadOrigin origin,
                                                    RoadTerrainSampler terrain, int chunkX, int chunkZ,
                                                    OwnedRoadPlanSnapshot roadSnapshot) {
        // Chunk 2 covers blocks 32 to 47, so the query spans minX to minX + 15 on each axis.
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        RoadNetworkSnapshot snapshot = new RoadNetworkSnapshot(OwnedRoadNetworkProvider.BACKEND,
                OwnedRoadNetwork.segmentsInArea(worldSeed, origin, terrain, minX, minZ,
                        minX + 15, minZ + 15, TREE_ROOT_CLEARANCE, roadSnapshot));
        return new CachedChunkRoads(worldSeed, origin, terrain, roadSnapshot.revision(),
                chunkX, chunkZ, snapshot);
    }

    /**
     * The lookup key plus the segment snapshot built for that key.
     */
    private record CachedChunkRoads(long worldSeed, RoadOrigin origin, RoadTerrainSampler terrain,
                                    long roadRevision, int chunkX, int chunkZ, RoadNetworkSnapshot snapshot) {}
}
