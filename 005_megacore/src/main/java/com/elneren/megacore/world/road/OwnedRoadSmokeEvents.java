/*
 * When the JVM flag below is set, the server runs a one-shot check of the owned road network in
 * the overworld once it has started. It takes the nearest non-ocean road segment midpoint at least
 * 96 blocks from spawn and loads a 61 by 61 block square around it. In that square it compares
 * planned road columns with the blocks really placed, and follows the lane for height steps. It
 * also counts stray tree logs, vegetation, light posts and fences. Any failed threshold throws an
 * IllegalStateException carrying diagnostics from the other road classes' smoke counters;
 * otherwise one pass line is logged.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.MegaCore;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class OwnedRoadSmokeEvents {

    /**
     * Read through Boolean.getBoolean, so it must be a JVM system property equal to "true"
     * (case-insensitive); if it is absent or has any other value, the check is skipped.
     */
    private static final String ENABLE_PROPERTY = "megacore.ownedRoadSmoke";
    /**
     * Half-size of the square around spawn searched for candidate segments, giving 1121 blocks per
     * side.
     */
    private static final int SEARCH_RADIUS = 560;
    /**
     * Midpoints closer than this straight-line distance to spawn are skipped as samples.
     */
    private static final int MINIMUM_SAMPLE_DISTANCE_FROM_SPAWN = 96;
    /**
     * Half-size of the inspected square: 2 * 30 + 1 = 61 blocks per side, or 3721 columns.
     */
    private static final int INSPECTION_RADIUS = 30;

    private OwnedRoadSmokeEvents() {
    }

    /**
     * Must be called before the server starts, or the listener never sees the event.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(OwnedRoadSmokeEvents::onServerStarted);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        if (!Boolean.getBoolean(ENABLE_PROPERTY)) {
            return;
        }

        ServerLevel level = event.getServer().overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        RandomState randomState = level.getChunkSource().randomState();
        // Origin and terrain come from the world's random state, so the network rebuilt here
        // matches the seed of the running world.
        RoadOrigin origin = OwnedRoadOriginResolver.resolve(randomState);
        RoadTerrainSampler terrain = OwnedRoadTerrain.forLevel(level);
        // Throws if no land sample exists, so the check never runs on an empty result.
        RoadPoint candidate = findLandCandidate(level, origin, terrain, spawn);
        int centerX = (int) Math.floor(candidate.x());
        int centerZ = (int) Math.floor(candidate.z());
        int minX = centerX - INSPECTION_RADIUS;
        int maxX = centerX + INSPECTION_RADIUS;
        int minZ = centerZ - INSPECTION_RADIUS;
        int maxZ = centerZ + INSPECTION_RADIUS;
        // Forces every chunk covering the square to load before any block in it is read.
        loadChunks(level, minX, minZ, maxX, maxZ);
        // The snapshot uses the same 1.55 value that the per-column nearest-road lookups below use
        // as their radius.
        RoadNetworkSnapshot snapshot = new RoadNetworkSnapshot(
                OwnedRoadNetworkProvider.BACKEND,
                OwnedRoadNetwork.segmentsInArea(
                        level.getSeed(), origin, terrain, minX, minZ, maxX, maxZ, 1.55));
        int planned = 0;
        int physical = 0;
        int walkable = 0;
        int vegetationOnRoad = 0;
        int lightObstructions = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // A column counts as planned when some road lies within 1.55 blocks of its center;
                // every other column is ignored by all the counters.
                RoadAccessPoint road = snapshot.nearest(x + 0.5D, z + 0.5D, 1.55D).orElse(null);
                if (road == null) {
                    continue;
                }
                planned++;
                RoadColumnInspection inspection = inspectRoadColumn(
                        level, level.getSeed(), x, z, road);
                if (inspection.physical()) {
                    physical++;
                }
                if (inspection.walkable()) {
                    walkable++;
                }
                // Only physical columns are checked, because a non-physical inspection carries
                // Integer.MIN_VALUE as its y.
                if (inspection.physical() && hasRoadVegetation(level, x, inspection.y(), z)) {
                    vegetationOnRoad++;
                }
                // A spruce fence directly on the road surface is what countRoadsideLightPosts
                // treats as a post, so one standing on the road counts as an obstruction.
                if (inspection.physical() && level.getBlockState(new BlockPos(
                        x, inspection.y() + 1, z)).is(Blocks.SPRUCE_FENCE)) {
                    lightObstructions++;
                }
            }
        }

        // Guards against dividing by zero; with no planned columns both ratios are 0, and the
        // planned < 110 test fails anyway.
        double ratio = planned == 0 ? 0.0D : physical / (double) planned;
        double walkableRatio = planned == 0 ? 0.0D : walkable / (double) planned;
        LaneMetrics lane = inspectLane(level, snapshot, centerX, centerZ);
        int treeLogsInClearance = countTreeLogsInClearance(level, origin, terrain, minX, minZ, maxX, maxZ);
        int roadsideLightPosts = countRoadsideLightPosts(level, minX, minZ, maxX, maxZ);
        // Example: 200 planned and 115 physical gives a ratio of 0.575, below 0.60, so the check
        // fails. Lane rules allow at most 2 of the 49 offsets to be gaps and a height step of at
        // most 1 between neighbouring samples.
        if (planned < 110
                || ratio < 0.60D
                || walkableRatio < 0.55D
                || lane.samples() < 40
                || lane.gaps() > 2
                || lane.maximumStep() > 1
                || treeLogsInClearance > 0
                || vegetationOnRoad > 0
                || roadsideLightPosts == 0
                || lightObstructions > 0) {
            // The message carries every metric plus the external smoke counters and the
            // per-position sample dump, so one failure line is enough to diagnose.
            throw new IllegalStateException("Owned road physical coverage failed: sample="
                    + centerX + ',' + centerZ
                    + " planned=" + planned
                    + " physical=" + physical
                    + " ratio=" + ratio
                    + " walkable=" + walkable
                    + " walkableRatio=" + walkableRatio
                    + " lane=" + lane
                    + " treesSuppressed=" + OwnedRoadTreePlacementGuard.smokeSuppressedTrees()
                    + " treeLogsInClearance=" + treeLogsInClearance
                    + " vegetationOnRoad=" + vegetationOnRoad
                    + " vegetationSuppressed=" + OwnedRoadVegetationPlacementGuard.smokeSuppressed()
                    + " roadsideLightPosts=" + roadsideLightPosts
                    + " lightObstructions=" + lightObstructions
                    + " lightingFeaturePosts=" + WorldRoadLightingFeature.smokePosts()
                    + " lightingFeatureTunnelLights=" + WorldRoadLightingFeature.smokeTunnelLights()
                    + " featureCounters={" + WorldRoadFeature.smokeCounters() + "}"
                    + " samples=" + diagnoseSamples(level));
        }
        // Ratios are logged as rounded whole percentages, so 0.6149 appears as 61.
        MegaCore.LOGGER.info("OWNED_ROAD_SMOKE_PASS backend={} seed={} spawn={},{} sample={},{} "
                        + "plannedColumns={} physicalColumns={} walkableColumns={} ratioPercent={} walkablePercent={} "
                        + "laneSamples={} laneGaps={} laneMaximumStep={} treesSuppressed={} treeLogsInClearance={} "
                        + "vegetationOnRoad={} vegetationSuppressed={} roadsideLightPosts={} lightObstructions={} "
                        + "lightingFeaturePosts={} lightingFeatureTunnelLights={}",
                OwnedRoadNetworkProvider.BACKEND, level.getSeed(), spawn.getX(), spawn.getZ(),
                centerX, centerZ, planned, physical, walkable,
                Math.round(ratio * 100.0D), Math.round(walkableRatio * 100.0D),
                lane.samples(), lane.gaps(), lane.maximumStep(),
                OwnedRoadTreePlacementGuard.smokeSuppressedTrees(), treeLogsInClearance,
                vegetationOnRoad, OwnedRoadVegetationPlacementGuard.smokeSuppressed(),
                roadsideLightPosts, lightObstructions,
                WorldRoadLightingFeature.smokePosts(), WorldRoadLightingFeature.smokeTunnelLights());
    }

    /**
     * Looks for road vegetation in the four blocks from roadY + 1 to roadY + 4, returning on the
     * first hit.
     */
    private static boolean hasRoadVegetation(ServerLevel level, int x, int roadY, int z) {
        for (int y = roadY + 1; y <= roadY + 4; y++) {
            if (WorldRoadVegetationCleanupFeature.isRoadVegetation(
                    level.getBlockState(new BlockPos(x, y, z)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only columns that the tree guard excludes as tree roots are scanned. Each log-tagged block
     * below the motion-blocking height counts, except logs that WorldRoadFeature treats as road
     * surface.
     */
    private static int countTreeLogsInClearance(
            ServerLevel level, RoadOrigin origin, RoadTerrainSampler terrain,
            int minX, int minZ, int maxX, int maxZ) {
        int logs = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!OwnedRoadTreePlacementGuard.excludesRoot(
                        level.getSeed(), origin, terrain, x + 0.5D, z + 0.5D)) {
                    continue;
                }
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                // The heightmap gives the first free y above the highest motion-blocking block, so
                // the exclusive bound still covers that block itself.
                for (int y = level.getMinBuildHeight(); y < top; y++) {
                    BlockState state = level.getBlockState(cursor.set(x, y, z));
                    if (state.is(BlockTags.LOGS) && !WorldRoadFeature.isRoadSurface(state)) {
                        logs++;
                    }
                }
            }
        }
        return logs;
    }

    /**
     * Counts columns where a spruce fence has a torch directly on top. The scan runs downward from
     * the leaves-ignoring height through eight more levels, clamped at the minimum build height.
     */
    private static int countRoadsideLightPosts(
            ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        int posts = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                for (int y = top; y >= Math.max(level.getMinBuildHeight(), top - 8); y--) {
                    BlockPos post = new BlockPos(x, y, z);
                    if (level.getBlockState(post).is(Blocks.SPRUCE_FENCE)
                            && level.getBlockState(post.above()).is(Blocks.TORCH)) {
                        posts++;
                        // Stops at the first post so each column adds at most one.
                        break;
                    }
                }
            }
        }
        return posts;
    }

    /**
     * Collects segments in the square around spawn and sorts them nearest first by squared
     * midpoint distance. It returns the block-centered midpoint of the first one that is far
     * enough away and not in an ocean biome. Example: with spawn at (0,0), a midpoint at (100,40)
     * is about 107.7 away and is kept.
     */
    private static RoadPoint findLandCandidate(
            ServerLevel level, RoadOrigin origin, RoadTerrainSampler terrain, BlockPos spawn) {
        List<RoadSegment> candidates = OwnedRoadNetwork.segmentsInArea(
                        level.getSeed(), origin, terrain,
                        spawn.getX() - SEARCH_RADIUS, spawn.getZ() - SEARCH_RADIUS,
                        spawn.getX() + SEARCH_RADIUS, spawn.getZ() + SEARCH_RADIUS, 0.0D)
                .stream()
                .sorted(Comparator.comparingDouble(segment -> midpointDistanceSquared(segment, spawn)))
                .toList();
        int inspected = 0;
        for (RoadSegment segment : candidates) {
            int x = (int) Math.floor((segment.from().x() + segment.to().x()) * 0.5D);
            int z = (int) Math.floor((segment.from().z() + segment.to().z()) * 0.5D);
            if (Math.hypot(x - spawn.getX(), z - spawn.getZ()) < MINIMUM_SAMPLE_DISTANCE_FROM_SPAWN) {
                continue;
            }
            ChunkPos chunk = OwnedRoadChunkCoverage.chunkAtBlock(x, z);
            // Loads the midpoint's chunk before its heightmap and biome are read.
            level.getChunk(chunk.x, chunk.z);
            // WORLD_SURFACE returns the first free y, so subtracting 1 gives the topmost block,
            // where the biome is then tested.
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            if (!level.getBiome(new BlockPos(x, y, z)).is(BiomeTags.IS_OCEAN)) {
                return new RoadPoint(x + 0.5D, y, z + 0.5D);
            }
            // Only ocean rejections are counted; skipped near-spawn segments do not use up the 48
            // attempts.
            if (++inspected >= 48) {
                break;
            }
        }
        throw new IllegalStateException("No non-ocean owned road sample found near spawn");
    }

    /**
     * Squared distance is enough for sorting and avoids a square root per comparison.
     */
    private static double midpointDistanceSquared(RoadSegment segment, BlockPos pos) {
        double x = (segment.from().x() + segment.to().x()) * 0.5D - pos.getX();
        double z = (segment.from().z() + segment.to().z()) * 0.5D - pos.getZ();
        return x * x + z * z;
    }

    private static void loadChunks(
            ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        OwnedRoadChunkCoverage.ChunkBounds chunks =
                OwnedRoadChunkCoverage.forBlocks(minX, minZ, maxX, maxZ);
        for (int chunkX = chunks.minimumX(); chunkX <= chunks.maximumX(); chunkX++) {
            for (int chunkZ = chunks.minimumZ(); chunkZ <= chunks.maximumZ(); chunkZ++) {
                level.getChunk(chunkX, chunkZ);
            }
        }
    }

    /**
     * Holds y = Integer.MIN_VALUE when no road block was found, and walkable is then always false.
     */
    private record RoadColumnInspection(boolean physical, boolean walkable, int y) {
    }

    private record LaneMetrics(int samples, int gaps, int maximumStep) {
    }

    /**
     * Works out the block the road surface should be at this distance from the centerline. It
     * scans from the top of the build height downward, and the first block equal to it, spruce
     * planks or stripped spruce log is taken as the surface. The column is walkable when both
     * blocks above that surface have empty collision shapes.
     */
    private static RoadColumnInspection inspectRoadColumn(
            ServerLevel level, long worldSeed, int x, int z, RoadAccessPoint road) {
        Block expectedLand = WorldRoadFeature.roadSurface(
                worldSeed, x, z, road.distance()).getBlock();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(
                x, level.getMaxBuildHeight() - 1, z);
        for (int y = level.getMaxBuildHeight() - 1; y >= level.getMinBuildHeight(); y--) {
            cursor.setY(y);
            Block block = level.getBlockState(cursor).getBlock();
            if (block == expectedLand
                    || block == Blocks.SPRUCE_PLANKS
                    || block == Blocks.STRIPPED_SPRUCE_LOG) {
                BlockPos surfacePos = cursor.immutable();
                boolean headroom = level.getBlockState(surfacePos.above())
                                .getCollisionShape(level, surfacePos.above()).isEmpty()
                        && level.getBlockState(surfacePos.above(2))
                                .getCollisionShape(level, surfacePos.above(2)).isEmpty();
                return new RoadColumnInspection(true, headroom, y);
            }
        }
        return new RoadColumnInspection(false, false, Integer.MIN_VALUE);
    }

    /**
     * Starts from the road point nearest the center and steps along its tangent for offsets -24 to
     * 24, which is 49 positions. At each position it re-finds the nearest road within 12 blocks
     * and picks, from the 5 by 5 columns around that road's center, the walkable road column
     * closest to it.
     */
    private static LaneMetrics inspectLane(
            ServerLevel level, RoadNetworkSnapshot snapshot, int centerX, int centerZ) {
        RoadAccessPoint origin = snapshot.nearest(centerX + 0.5D, centerZ + 0.5D, 12.0D)
                .orElseThrow(() -> new IllegalStateException(
                        "Road smoke sample lost its planned centerline"));
        int samples = 0;
        int gaps = 0;
        int maximumStep = 0;
        // Reset to null on every gap, so a step in height is only measured between consecutive
        // sampled positions. Example: y values 64, 64, 65, 67 give a maximum step of 2, which
        // fails.
        Integer previousY = null;
        for (int offset = -24; offset <= 24; offset++) {
            double expectedX = origin.center().x() + origin.tangentX() * offset;
            double expectedZ = origin.center().z() + origin.tangentZ() * offset;
            RoadAccessPoint followed = snapshot.nearest(expectedX, expectedZ, 12.0D).orElse(null);
            if (followed == null) {
                gaps++;
                previousY = null;
                continue;
            }
            RoadColumnInspection best = null;
            double bestDistance = Double.POSITIVE_INFINITY;
            int baseX = (int) Math.floor(followed.center().x());
            int baseZ = (int) Math.floor(followed.center().z());
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    int x = baseX + dx;
                    int z = baseZ + dz;
                    // Columns without a planned road within 1.55 are skipped, so the lane is not
                    // matched to nearby terrain that happens to use the same blocks.
                    RoadAccessPoint columnRoad = snapshot.nearest(x + 0.5D, z + 0.5D, 1.55D)
                            .orElse(null);
                    if (columnRoad == null) {
                        continue;
                    }
                    RoadColumnInspection candidate =
                            inspectRoadColumn(level, level.getSeed(), x, z, columnRoad);
                    if (!candidate.walkable()) {
                        continue;
                    }
                    double distance = Math.hypot(x + 0.5D - followed.center().x(),
                            z + 0.5D - followed.center().z());
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                }
            }
            if (best == null) {
                gaps++;
                previousY = null;
                continue;
            }
            samples++;
            if (previousY != null) {
                maximumStep = Math.max(maximumStep, Math.abs(best.y() - previousY));
            }
            previousY = best.y();
        }
        return new LaneMetrics(samples, gaps, maximumStep);
    }

    /**
     * Lists each recorded feature position as "x,y,z=blockId top=h", separated by ';'. Here h is
     * the leaves-ignoring height minus 1, the y of the topmost such block.
     */
    private static String diagnoseSamples(ServerLevel level) {
        StringBuilder result = new StringBuilder();
        for (BlockPos pos : WorldRoadFeature.smokePositions()) {
            if (!result.isEmpty()) {
                result.append(';');
            }
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    pos.getX(), pos.getZ()) - 1;
            result.append(pos.getX()).append(',').append(pos.getY()).append(',')
                    .append(pos.getZ()).append('=')
                    .append(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()))
                    .append(" top=").append(top);
        }
        return result.toString();
    }
}
