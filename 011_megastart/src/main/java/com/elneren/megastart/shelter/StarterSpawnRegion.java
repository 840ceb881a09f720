/*
 * Chooses the overworld chunk that anchors a 6 by 4 chunk starter region and answers whether a
 * chunk lies inside that region. configureStarterChunk reuses a persisted chunk, keeps the vanilla
 * spawn chunk for older terrain profiles, or runs a search over squares whose radius doubles each
 * stage. Each stage maps the mainland, keeps a spatially stratified set of qualified corridors and
 * checks road feasibility and river clearance on them. Up to twelve finalists then get a full
 * column and biome evaluation. The result is cached per RandomState, and until one is stored,
 * starterChunk caches the vanilla target instead. plan turns a starter chunk into anchor, entry
 * and floor heights.
 */
package com.elneren.megastart.shelter;

import com.elneren.megacore.world.road.OwnedRoadFeasibility;
import com.elneren.megastart.MegaStart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class StarterSpawnRegion {
    /**
     * Road feasibility profile used for every road connectivity assessment, both during the search
     * and when a persisted chunk is re-evaluated.
     */
    private static final OwnedRoadFeasibility.Profile ROAD_FEASIBILITY = OwnedRoadFeasibility.spawnFrontage();

    /**
     * Saves whose terrain profile version is below this keep the vanilla target chunk instead of
     * running the adaptive search.
     */
    static final int ADAPTIVE_TERRAIN_PROFILE_VERSION = 4;
    /**
     * First half-width of the search square in chunks; radius 8 inspects a 17 by 17 square of 289
     * chunks.
     */
    static final int INITIAL_CANDIDATE_SEARCH_RADIUS_CHUNKS = 8;
    /**
     * Each unsuccessful stage doubles the radius (8, 16, 32 and so on), and multiplyExact throws
     * if the int would overflow.
     */
    static final int CANDIDATE_SEARCH_RADIUS_MULTIPLIER = 2;
    /**
     * The search square is cut into 8 by 8 = 64 buckets, each keeping at most two corridors, so
     * one stage yields at most 128 corridors, the same number as the per-stage cap below.
     */
    static final int CORRIDOR_SPATIAL_BUCKETS_PER_AXIS = 8;
    static final int MAX_CORRIDOR_CANDIDATES_PER_BUCKET = 2;
    /**
     * Upper bound on corridor candidates given the road assessment in one
     * expansion stage.
     */
    static final int MAX_CORRIDOR_CANDIDATE_EVALUATIONS_PER_STAGE = 128;
    /**
     * Progressive search may inspect many candidates before finding a
     * two-sided mainland, but the expensive full column evaluation is capped
     * at this many finalists.
     */
    static final int MAX_FULL_CANDIDATE_EVALUATIONS = 12;
    /**
     * Width of the starter region in chunks, matching the X offsets -3 to 2 below.
     */
    static final int REGION_WIDTH_CHUNKS = 6;
    /**
     * Region offsets are relative to the starter chunk, X from -3 to 2 and Z from -2 to 1
     * inclusive, giving 6 by 4 = 24 chunks.
     */
    static final int MIN_CHUNK_OFFSET_X = -3;
    static final int MAX_CHUNK_OFFSET_X = 2;
    static final int MIN_CHUNK_OFFSET_Z = -2;
    static final int MAX_CHUNK_OFFSET_Z = 1;
    /**
     * Arrival block inside the starter chunk; for chunk X 2 the arrival block X is 2 * 16 + 8 =
     * 40.
     */
    static final int ARRIVAL_IN_START_CHUNK_X = 8;
    static final int ARRIVAL_IN_START_CHUNK_Z = 3;
    /**
     * Offset of the terrain center from the starter chunk's minimum corner; it lands on the same
     * block as the anchor, since arrival X 8 minus 11 is -3 and arrival Z 3 minus 2 is 1.
     */
    static final int TERRAIN_CENTER_IN_START_CHUNK_X = -3;
    static final int TERRAIN_CENTER_IN_START_CHUNK_Z = 1;
    /**
     * Block offsets from the anchor, sampled both by the entrance surface height scan and by
     * candidate evaluation; they span -30 to 40 in X and -18 to 18 in Z.
     */
    private static final int[] SURFACE_SAMPLE_X = new int[]{-30, -16, 0, 16, 32, 40};
    private static final int[] SURFACE_SAMPLE_Z = new int[]{-18, -9, 0, 9, 18};

    /**
     * Candidate evaluation samples the same grid as the entrance surface.
     */
    private static final int[] CANDIDATE_FRONT_SAMPLE_X = SURFACE_SAMPLE_X;
    private static final int[] CANDIDATE_FRONT_SAMPLE_Z = SURFACE_SAMPLE_Z;
    /**
     * Six X offsets times five Z offsets give 30 samples per candidate.
     */
    static final int CANDIDATE_SURFACE_SAMPLE_COUNT =
            CANDIDATE_FRONT_SAMPLE_X.length * CANDIDATE_FRONT_SAMPLE_Z.length;

    /**
     * Built once when the class loads, in Z-major order.
     */
    private static final List<ChunkOffset> CHUNK_OFFSETS = createChunkOffsets();
    /**
     * Per-RandomState caches whose keys are held weakly, so an entry goes away once its
     * RandomState is no longer reachable; the synchronized wrappers serialize access, including
     * computeIfAbsent.
     */
    private static final Map<RandomState, ChunkPos> VANILLA_TARGET_CHUNKS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds the selected starter chunk, or the vanilla target if starterChunk was asked first;
     * configureStarterChunk overwrites the entry with put.
     */
    private static final Map<RandomState, ChunkPos> STARTER_CHUNKS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private StarterSpawnRegion() {
    }

    /**
     * Returns the starter chunk for the level described by the random state,
     * defaulting to the cached vanilla spawn target chunk.
     */
    public static ChunkPos starterChunk(RandomState randomState) {
        // If nothing was configured for this RandomState, the vanilla target becomes the cached
        // answer and stays so until configureStarterChunk puts a different chunk.
        return STARTER_CHUNKS.computeIfAbsent(randomState, StarterSpawnRegion::vanillaTargetChunk);
    }

    private static ChunkPos vanillaTargetChunk(RandomState randomState) {
        // The vanilla target is the chunk containing the climate sampler's spawn position,
        // computed once per RandomState.
        return VANILLA_TARGET_CHUNKS.computeIfAbsent(
                randomState,
                state -> new ChunkPos(state.sampler().findSpawnPosition())
        );
    }

    /**
     * Selects and caches this world's starter chunk. A persisted chunk is
     * reused and re-evaluated; a save whose terrain profile is older than the
     * adaptive generator keeps the vanilla target.
     */
    static Selection configureStarterChunk(
            ChunkGenerator generator,
            RandomState randomState,
            LevelHeightAccessor heights,
            int terrainProfileVersion,
            @Nullable ChunkPos persistedStarterChunk
    ) {
        // Every path needs the vanilla target: as the reported target, as the distance reference
        // and as the search center.
        ChunkPos target = vanillaTargetChunk(randomState);
        if (persistedStarterChunk != null) {
            // The persisted chunk is cached before it is re-evaluated, so the chosen spawn stays
            // the same on reload; the evaluation only refreshes the reported metrics.
            STARTER_CHUNKS.put(randomState, persistedStarterChunk);
            // A persisted chunk has no mainland map data, so its preview carries placeholder
            // statistics plus its Manhattan distance from the vanilla target; persisted (12, -3)
            // against target (10, 0) gives 2 + 3 = 5.
            MainlandPreview mainland = MainlandPreview.persisted(
                    persistedStarterChunk,
                    Math.abs(persistedStarterChunk.x - target.x)
                            + Math.abs(persistedStarterChunk.z - target.z)
            );
            // Road connectivity is reassessed with a fresh continentalness cache, since this path
            // builds no search map.
            CandidatePreview preview = evaluateRoadConnectivity(
                    mainland,
                    StarterRoadContinentalness.sampler(randomState, new HashMap<>())
            );
            CandidateEvaluation persisted = evaluateCandidate(
                    generator,
                    randomState,
                    heights,
                    persistedStarterChunk,
                    preview
            );
            // Persisted selections report zero map samples and a count of one for inspected,
            // corridor-evaluated and fully evaluated candidates.
            return Selection.persisted(target, persistedStarterChunk, persisted);
        }
        // Older profiles skip the search entirely, and the legacy selection fills every terrain
        // metric with -1.
        if (terrainProfileVersion < ADAPTIVE_TERRAIN_PROFILE_VERSION) {
            STARTER_CHUNKS.put(randomState, target);
            return Selection.legacy(target);
        }

        long selectionStartedAt = System.nanoTime();
        // The same cache map is handed to the sampler used by every stage's mainland map and by
        // every road assessment in this call.
        Map<Long, Double> continentalnessCache = new HashMap<>();
        OwnedRoadFeasibility.ContinentalnessSampler continentalness =
                StarterRoadContinentalness.sampler(randomState, continentalnessCache);
        // The vanilla target's origin payload centers every stage's mainland map. Elements 1 and 2
        // are narrowed with toIntExact, which throws ArithmeticException if they exceed int range;
        // elements 3 and 4 are passed on as longs.
        long[] searchOrigin = StarterRoadOriginImc.originPayloadForChunk(target);
        List<CandidatePreview> finalists = List.of();
        // Keyed by candidateKey, this records every corridor that has had a road assessment in any
        // stage, whether or not it passed river clearance, so later stages never assess it again.
        Map<Long, CandidatePreview> evaluatedCorridors = new HashMap<>();
        int inspectedCandidateCount = 0;
        int mainlandMapSampleCount = 0;
        int searchRadiusChunks = INITIAL_CANDIDATE_SEARCH_RADIUS_CHUNKS;
        // Radius of the last stage that completed; the failure message uses it to state how far
        // the search reached.
        int previousSearchRadiusChunks = 0;
        /*
         * Each stage rebuilds the mainland map over the larger square;
         * corridors already evaluated in earlier stages are skipped.
         */
        while (finalists.isEmpty()) {
            StarterMainlandMap mainlandMap;
            // The loop ends only by finding finalists or by the map build exceeding its sample
            // budget. There is no fixed maximum radius, so a seed without a site fails here rather
            // than falling back to the vanilla target.
            try {
                // The map radius is given in blocks, so 8 chunks covers 128 blocks around the
                // origin.
                mainlandMap = StarterMainlandMap.build(continentalness,
                        Math.toIntExact(searchOrigin[1]),
                        Math.toIntExact(searchOrigin[2]),
                        searchOrigin[3],
                        searchOrigin[4],
                        searchRadiusChunks * 16);
            } catch (StarterMainlandMap.SampleBudgetExceededException resourceLimit) {
                // Rethrown as IllegalStateException carrying the previous stage's extent; if the
                // first stage fails, the message reports 0 chunks.
                throw new IllegalStateException(
                        "No two-sided mainland starter site was found through "
                                + previousSearchRadiusChunks
                                + " chunks ("
                                + previousSearchRadiusChunks * 16
                                + " blocks) after exactly evaluating "
                                + evaluatedCorridors.size()
                                + " spatially stratified corridor candidates; refusing an isolated fallback. Retry "
                                + "world creation with another seed because the next progressive stage exceeds the "
                                + "safe pre-worldgen raster budget.",
                        resourceLimit
                );
            }

            /*
             * Keep only a spatially stratified subset of qualified corridors
             * before the road assessment runs.
             */
            StratifiedCorridorCandidates corridorCandidates = new StratifiedCorridorCandidates(
                    target.x,
                    target.z,
                    searchRadiusChunks,
                    evaluatedCorridors
            );
            // Every chunk of the square is assessed in row order, Z then X, and order numbers that
            // sequence for stable tie-breaking; radius 8 gives 17 * 17 = 289 chunks with order 0
            // to 288.
            int candidateWidth = searchRadiusChunks * 2 + 1;
            int order = 0;
            for (int localZ = -searchRadiusChunks; localZ <= searchRadiusChunks; localZ++) {
                for (int localX = -searchRadiusChunks; localX <= searchRadiusChunks; localX++) {
                    ChunkPos chunk = new ChunkPos(target.x + localX, target.z + localZ);
                    corridorCandidates.consider(
                            evaluateMainland(randomState, chunk, order++, mainlandMap)
                    );
                }
            }
            // Both counters are overwritten each stage, so the returned selection reports only the
            // final stage's square and map.
            inspectedCandidateCount = Math.multiplyExact(candidateWidth, candidateWidth);
            mainlandMapSampleCount = mainlandMap.sampleCount();

            // Already sorted best first by corridorCandidateOrdering.
            List<MainlandPreview> corridorStage = corridorCandidates.candidates();
            List<CandidatePreview> stageCorridors = new ArrayList<>();
            for (MainlandPreview candidate : corridorStage) {
                CandidatePreview preview = evaluateRoadConnectivity(candidate, continentalness);
                // The key is recorded before river clearance is tested, so a corridor rejected by
                // the river check is also left out of later stages.
                evaluatedCorridors.put(
                        candidateKey(candidate.chunkX(), candidate.chunkZ()),
                        preview
                );
                // River clearance is checked only after the road assessment; candidates too close
                // to the river network never reach the finalists.
                if (hasRiverClearance(
                        randomState,
                        new ChunkPos(candidate.chunkX(), candidate.chunkZ())
                )) {
                    stageCorridors.add(preview);
                }
            }
            // Finalists come only from this stage's corridors, so their order values never mix
            // across stages.
            finalists = chooseConnectedFinalists(stageCorridors);
            if (!finalists.isEmpty()) {
                break;
            }
            // On failure the stage is logged and the radius doubles, for example from 8 to 16
            // chunks, so the next square is 33 by 33.
            previousSearchRadiusChunks = searchRadiusChunks;
            MegaStart.LOGGER.info(
                    "Starter mainland search expanding: radiusChunks={} radiusBlocks={} mapSamples={} "
                            + "inspectedCandidates={} corridorCandidates={} reason=no_two_sided_mainland_site",
                    searchRadiusChunks,
                    searchRadiusChunks * 16,
                    mainlandMapSampleCount,
                    inspectedCandidateCount,
                    stageCorridors.size()
            );
            searchRadiusChunks = Math.multiplyExact(
                    searchRadiusChunks,
                    CANDIDATE_SEARCH_RADIUS_MULTIPLIER
            );
        }

        // The costly base-column and biome evaluation runs only for the finalists, of which there
        // are at most 12.
        List<CandidateEvaluation> candidates = new ArrayList<>();
        for (CandidatePreview candidate : finalists) {
            candidates.add(evaluateCandidate(
                    generator,
                    randomState,
                    heights,
                    new ChunkPos(candidate.chunkX(), candidate.chunkZ()),
                    candidate
            ));
        }
        CandidateEvaluation best = chooseBestCandidate(candidates);
        ChunkPos selected = new ChunkPos(best.chunkX(), best.chunkZ());
        // Overwrites any vanilla target that starterChunk cached earlier.
        STARTER_CHUNKS.put(randomState, selected);
        // Adaptive selections report the final stage's map and square counters, the number of
        // corridors road-assessed across all stages, and the time since the search started in
        // milliseconds from nanoTime.
        return new Selection(
                target,
                selected,
                best.drySamples(),
                best.temperateLandSamples(),
                best.wetDepth(),
                best.relief(),
                best.minimumGroundY(),
                best.roadConnectionRank(),
                best.reachableRoadSamples(),
                best.mainlandComponentSamples(),
                best.mainlandMarginBlocks(),
                mainlandMapSampleCount,
                inspectedCandidateCount,
                evaluatedCorridors.size(),
                candidates.size(),
                (System.nanoTime() - selectionStartedAt) / 1_000_000L,
                false,
                true
        );
    }

    /**
     * Requires the terrain center to lie at least 128 blocks from the river
     * network, when a river valley density is present.
     */
    static boolean hasRiverClearance(RandomState random, ChunkPos candidate) {
        // If no river valley density is found in the depth router, clearance passes; otherwise the
        // network's distance sample at the terrain center must be at least 128.
        RiverValleyDensity density = RiverValleyDensity.find(random.router().depth());
        return density == null || density.network().sample(
                terrainCenterX(candidate),
                terrainCenterZ(candidate)
        ).distance() >= 128.0;
    }

    private static CandidateEvaluation evaluateCandidate(
            ChunkGenerator chunkGenerator,
            RandomState randomState,
            LevelHeightAccessor heightAccessor,
            ChunkPos chunk,
            CandidatePreview preview
    ) {
        // The anchor is the arrival point shifted by -11 in X and -2 in Z, the same anchor plan
        // uses, so these samples match the entrance grid that plan scans.
        int anchorX = arrivalX(chunk) - 11;
        int anchorZ = arrivalZ(chunk) - 2;
        int drySamples = 0;
        int temperateLandSamples = 0;
        int wetDepth = 0;
        // Minimum starts at max build height and maximum at min build height so the first sample
        // sets both; relief is their difference over all 30 samples.
        int minimumGroundY = heightAccessor.getMaxBuildHeight();
        int maximumGroundY = heightAccessor.getMinBuildHeight();

        for (int localZ : CANDIDATE_FRONT_SAMPLE_Z) {
            for (int localX : CANDIDATE_FRONT_SAMPLE_X) {
                // Each of the 30 samples reads the generator's base column at the anchor offset
                // and classifies it as dry or wet.
                ColumnEvaluation column = evaluateColumn(
                        chunkGenerator.getBaseColumn(
                                anchorX + localX,
                                anchorZ + localZ,
                                heightAccessor,
                                randomState
                        ),
                        heightAccessor
                );
                if (!column.wet()) {
                    drySamples++;
                }
                // The biome is looked up in quart coordinates (block coordinates floor-divided by
                // 4) at the ground height found, so block X -5 maps to quart -2.
                Holder<Biome> biome = chunkGenerator.getBiomeSource().getNoiseBiome(
                        Math.floorDiv(anchorX + localX, 4),
                        Math.floorDiv(column.groundY(), 4),
                        Math.floorDiv(anchorZ + localZ, 4),
                        randomState.sampler()
                );
                if (isStarterTemperateLand(biome)) {
                    temperateLandSamples++;
                }
                // Wet depth is summed over all samples, so a few deep water columns can outweigh
                // many shallow ones.
                wetDepth += column.wetDepth();
                minimumGroundY = Math.min(minimumGroundY, column.groundY());
                maximumGroundY = Math.max(maximumGroundY, column.groundY());
            }
        }

        // Manhattan distance in chunks from the vanilla target, used as a late tie-breaker in
        // chooseBestCandidate.
        int vanillaDistance = Math.abs(chunk.x - vanillaTargetChunk(randomState).x)
                + Math.abs(chunk.z - vanillaTargetChunk(randomState).z);
        return new CandidateEvaluation(
                chunk.x,
                chunk.z,
                drySamples,
                temperateLandSamples,
                wetDepth,
                minimumGroundY,
                maximumGroundY - minimumGroundY,
                preview.roadConnectionRank(),
                preview.reachableRoadSamples(),
                preview.mainlandComponentSamples(),
                preview.mainlandMarginBlocks(),
                vanillaDistance,
                preview.order()
        );
    }

    private static MainlandPreview evaluateMainland(
            RandomState randomState,
            ChunkPos chunk,
            int order,
            StarterMainlandMap mainlandMap
    ) {
        // The chunk's origin payload gives the block position at which the mainland map is
        // assessed; elements 1 and 2 must fit in an int.
        long[] origin = StarterRoadOriginImc.originPayloadForChunk(chunk);
        StarterMainlandMap.Assessment mainland = mainlandMap.assess(
                Math.toIntExact(origin[1]),
                Math.toIntExact(origin[2])
        );
        // Manhattan chunk distance from the vanilla target, a tie-breaker in corridor ordering.
        int vanillaDistance = Math.abs(chunk.x - vanillaTargetChunk(randomState).x)
                + Math.abs(chunk.z - vanillaTargetChunk(randomState).z);
        return new MainlandPreview(
                chunk.x,
                chunk.z,
                mainland.qualified(),
                mainland.straightFrontageLandSamples(),
                mainland.componentSamples(),
                mainland.mainlandMarginBlocks(),
                mainland.minimumContinentalness(),
                vanillaDistance,
                order
        );
    }

    private static CandidatePreview evaluateRoadConnectivity(
            MainlandPreview mainland,
            OwnedRoadFeasibility.ContinentalnessSampler continentalness
    ) {
        long[] origin = StarterRoadOriginImc.originPayloadForChunk(
                mainland.chunkX(),
                mainland.chunkZ()
        );
        int originX = Math.toIntExact(origin[1]);
        int originZ = Math.toIntExact(origin[2]);
        // Road feasibility is assessed from the same origin payload used for the mainland map, so
        // both checks look at the same point.
        OwnedRoadFeasibility.Assessment assessment = ROAD_FEASIBILITY.assess(
                continentalness,
                originX,
                originZ,
                origin[3],
                origin[4]
        );
        return new CandidatePreview(
                mainland.chunkX(),
                mainland.chunkZ(),
                assessment.connectionRank(),
                assessment.reachableSamples(),
                mainland.mainlandComponentSamples(),
                mainland.mainlandMarginBlocks(),
                mainland.distanceFromVanilla(),
                mainland.order()
        );
    }

    /**
     * Scans the noise column from the top. An all-air column counts as wet, with the full build
     * height as its depth. A solid top without fluid is dry with depth 0. A fluid top is wet, with
     * its depth measured down to the first solid block without fluid.
     */
    private static ColumnEvaluation evaluateColumn(NoiseColumn column, LevelHeightAccessor heightAccessor) {
        int surfaceY = heightAccessor.getMinBuildHeight();
        BlockState surface = null;
        for (int y = heightAccessor.getMaxBuildHeight() - 1; y >= heightAccessor.getMinBuildHeight(); y--) {
            BlockState state = column.getBlock(y);
            if (!state.isAir()) {
                surfaceY = y;
                surface = state;
                break;
            }
        }
        if (surface == null) {
            return new ColumnEvaluation(
                    heightAccessor.getMinBuildHeight(),
                    true,
                    heightAccessor.getHeight()
            );
        }
        // A top block with any fluid state, including a waterlogged block, goes to the wet branch.
        if (surface.getFluidState().isEmpty()) {
            return new ColumnEvaluation(surfaceY, false, 0);
        }

        // For water from 62 down with stone at 58, ground is 58 and depth is 62 - 58 = 4.
        for (int y = surfaceY - 1; y >= heightAccessor.getMinBuildHeight(); y--) {
            BlockState state = column.getBlock(y);
            if (!state.isAir() && state.getFluidState().isEmpty()) {
                return new ColumnEvaluation(y, true, surfaceY - y);
            }
        }
        // Fluid that reaches the bottom of the build range is treated like an empty column.
        return new ColumnEvaluation(
                heightAccessor.getMinBuildHeight(),
                true,
                heightAccessor.getHeight()
        );
    }

    /**
     * Selection priority: best road connection, temperate land rank, most dry
     * samples, least wet depth, least relief, most temperate samples, lowest
     * ground, most reachable road samples, widest mainland margin, largest
     * mainland component, nearest to the vanilla target, and finally a stable
     * order.
     */
    static CandidateEvaluation chooseBestCandidate(List<CandidateEvaluation> candidates) {
        // Taking the minimum with reversed comparators puts larger values first for those
        // criteria, so a candidate with connection rank 2 beats rank 1 whatever its terrain; an
        // empty list throws.
        return candidates.stream()
                .min(Comparator.comparingInt(CandidateEvaluation::roadConnectionRank).reversed()
                        .thenComparing(Comparator.comparingInt(CandidateEvaluation::temperateLandRank)
                                .reversed())
                        .thenComparing(Comparator.comparingInt(CandidateEvaluation::drySamples)
                                .reversed())
                        .thenComparingInt(CandidateEvaluation::wetDepth)
                        .thenComparingInt(CandidateEvaluation::relief)
                        .thenComparing(Comparator.comparingInt(CandidateEvaluation::temperateLandSamples)
                                .reversed())
                        .thenComparingInt(CandidateEvaluation::minimumGroundY)
                        .thenComparing(Comparator
                                .comparingInt(CandidateEvaluation::reachableRoadSamples)
                                .reversed())
                        .thenComparing(Comparator
                                .comparingInt(CandidateEvaluation::mainlandMarginBlocks)
                                .reversed())
                        .thenComparing(Comparator
                                .comparingInt(CandidateEvaluation::mainlandComponentSamples)
                                .reversed())
                        .thenComparingInt(CandidateEvaluation::distanceFromVanilla)
                        .thenComparingInt(CandidateEvaluation::order))
                .orElseThrow(() -> new IllegalArgumentException("Starter candidate list is empty"));
    }

    /**
     * Stratifies qualified, not yet evaluated candidates over the search
     * square, keeping at most two of the best in each coarse spatial bucket.
     */
    static List<MainlandPreview> chooseCorridorCandidates(
            List<MainlandPreview> candidates,
            Map<Long, CandidatePreview> completedCandidates,
            int centerChunkX,
            int centerChunkZ,
            int radiusChunks
    ) {
        // Applies the same bucket rules as the search loop to an already built list.
        StratifiedCorridorCandidates selected = new StratifiedCorridorCandidates(
                centerChunkX,
                centerChunkZ,
                radiusChunks,
                completedCandidates
        );
        for (MainlandPreview candidate : candidates) {
            selected.consider(candidate);
        }
        return selected.candidates();
    }

    /**
     * Best first: most straight frontage land samples, widest mainland margin, largest component,
     * highest minimum continentalness, nearest to the vanilla target, then lowest order.
     */
    private static Comparator<MainlandPreview> corridorCandidateOrdering() {
        return Comparator.comparingInt(MainlandPreview::straightFrontageLandSamples)
                .reversed()
                .thenComparing(Comparator.comparingInt(MainlandPreview::mainlandMarginBlocks)
                        .reversed())
                .thenComparing(Comparator.comparingInt(MainlandPreview::mainlandComponentSamples)
                        .reversed())
                .thenComparing(Comparator.comparingDouble(MainlandPreview::minimumContinentalness)
                        .reversed())
                .thenComparingInt(MainlandPreview::distanceFromVanilla)
                .thenComparingInt(MainlandPreview::order);
    }

    /**
     * Collects one stage's corridor candidates into 64 spatial buckets of at most two each,
     * skipping unqualified candidates and those already road-assessed.
     */
    private static final class StratifiedCorridorCandidates {
        private final int centerChunkX;
        private final int centerChunkZ;
        private final int radiusChunks;
        private final int stageWidth;
        /**
         * Shared with the caller; consider only reads it to skip completed keys.
         */
        private final Map<Long, CandidatePreview> completedCandidates;
        private final List<PriorityQueue<MainlandPreview>> buckets;

        private StratifiedCorridorCandidates(
                int centerChunkX,
                int centerChunkZ,
                int radiusChunks,
                Map<Long, CandidatePreview> completedCandidates
        ) {
            // Radius 0 gives a 1 by 1 stage; a negative radius would make the stage width
            // meaningless.
            if (radiusChunks < 0) {
                throw new IllegalArgumentException("Corridor candidate radius cannot be negative");
            }
            this.centerChunkX = centerChunkX;
            this.centerChunkZ = centerChunkZ;
            this.radiusChunks = radiusChunks;
            // Stage width in chunks, for example 17 for radius 8.
            this.stageWidth = radiusChunks * 2 + 1;
            this.completedCandidates = completedCandidates;
            int bucketCount = CORRIDOR_SPATIAL_BUCKETS_PER_AXIS
                    * CORRIDOR_SPATIAL_BUCKETS_PER_AXIS;
            List<PriorityQueue<MainlandPreview>> mutableBuckets = new ArrayList<>(bucketCount);
            for (int ignored = 0; ignored < bucketCount; ignored++) {
                // Each queue uses the reversed ordering, so its head is the worst retained
                // candidate and can be read with peek.
                mutableBuckets.add(new PriorityQueue<>(
                        MAX_CORRIDOR_CANDIDATES_PER_BUCKET,
                        corridorCandidateOrdering().reversed()
                ));
            }
            // The bucket list has a fixed size; the queues inside it stay mutable.
            buckets = List.copyOf(mutableBuckets);
        }

        private void consider(MainlandPreview candidate) {
            if (!candidate.mainlandQualified()
                    || completedCandidates.containsKey(candidateKey(
                            candidate.chunkX(),
                            candidate.chunkZ()
                    ))) {
                return;
            }
            // Converts to 0-based coordinates within the stage square; anything outside 0 to
            // stageWidth - 1 throws instead of being clamped.
            int localX = candidate.chunkX() - centerChunkX + radiusChunks;
            int localZ = candidate.chunkZ() - centerChunkZ + radiusChunks;
            if (localX < 0 || localX >= stageWidth || localZ < 0 || localZ >= stageWidth) {
                throw new IllegalArgumentException(
                        "Corridor candidate lies outside its progressive search stage"
                );
            }

            // Buckets split the square in proportion to position: with width 17, local 0 maps to
            // bucket 0, local 8 to 64 / 17 = 3 and local 16 to 128 / 17 = 7.
            int bucketX = Math.min(
                    CORRIDOR_SPATIAL_BUCKETS_PER_AXIS - 1,
                    localX * CORRIDOR_SPATIAL_BUCKETS_PER_AXIS / stageWidth
            );
            int bucketZ = Math.min(
                    CORRIDOR_SPATIAL_BUCKETS_PER_AXIS - 1,
                    localZ * CORRIDOR_SPATIAL_BUCKETS_PER_AXIS / stageWidth
            );
            // Buckets are stored row by row, Z then X.
            PriorityQueue<MainlandPreview> bucket = buckets.get(
                    bucketZ * CORRIDOR_SPATIAL_BUCKETS_PER_AXIS + bucketX
            );
            if (bucket.size() < MAX_CORRIDOR_CANDIDATES_PER_BUCKET) {
                bucket.add(candidate);
                return;
            }

            // A full bucket replaces its worst member only if the newcomer orders strictly before
            // it, so on ties the earlier candidate stays.
            MainlandPreview worstRetained = bucket.peek();
            if (corridorCandidateOrdering().compare(candidate, worstRetained) < 0) {
                bucket.remove();
                bucket.add(candidate);
            }
        }

        /**
         * Flattens all buckets and sorts them best first, so the result is ordered across buckets
         * rather than bucket by bucket.
         */
        private List<MainlandPreview> candidates() {
            return buckets.stream()
                    .flatMap(Collection::stream)
                    .sorted(corridorCandidateOrdering())
                    .toList();
        }
    }

    /**
     * Keeps the best candidates whose road connection rank is 2, ordered by
     * reachable road samples, mainland margin, component size, distance from
     * the vanilla target and order, up to the full-evaluation cap.
     */
    static List<CandidatePreview> chooseConnectedFinalists(List<CandidatePreview> candidates) {
        // Only rank 2 counts as connected; if no candidate has it, the list is empty and the
        // search expands.
        return candidates.stream()
                .filter(candidate -> candidate.roadConnectionRank() == 2)
                .sorted(Comparator.comparingInt(CandidatePreview::reachableRoadSamples)
                        .reversed()
                        .thenComparing(Comparator.comparingInt(
                                CandidatePreview::mainlandMarginBlocks
                        ).reversed())
                        .thenComparing(Comparator.comparingInt(
                                CandidatePreview::mainlandComponentSamples
                        ).reversed())
                        .thenComparingInt(CandidatePreview::distanceFromVanilla)
                        .thenComparingInt(CandidatePreview::order))
                .limit(MAX_FULL_CANDIDATE_EVALUATIONS)
                .toList();
    }

    private static long candidateKey(int chunkX, int chunkZ) {
        // X goes in the high 32 bits and Z's 32 bits in the low half, with the mask stopping sign
        // extension; (1, -1) gives 0x1_FFFF_FFFF, distinct from (0, -1) at 0xFFFF_FFFF.
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFF_FFFFL);
    }

    private static boolean isStarterTemperateLand(Holder<Biome> biome)
    {
        // Only these three biomes count toward temperate land.
        return biome.is(Biomes.PLAINS)
                || biome.is(Biomes.FOREST)
                || biome.is(Biomes.BIRCH_FOREST);
    }

    public static boolean controls(ServerLevel level, ChunkPos chunkPos)
    {
        // Only the overworld has a starter region; the lookup may cache the vanilla target if no
        // selection was configured.
        return Level.OVERWORLD.equals(level.dimension())
                && contains(starterChunk(level.getChunkSource().randomState()), chunkPos);
    }

    static boolean contains(ChunkPos starterChunk, ChunkPos chunkPos)
    {
        return containsChunk(
                starterChunk.x,
                starterChunk.z,
                chunkPos.x,
                chunkPos.z
        );
    }

    static boolean containsChunk(
            int starterChunkX,
            int starterChunkZ,
            int chunkX,
            int chunkZ
    )
    {
        // Starter (10, 5) contains (7, 6) at offset (-3, 1) but not (13, 5) at offset (3, 0).
        int x = chunkX - starterChunkX;
        int z = chunkZ - starterChunkZ;
        return x >= MIN_CHUNK_OFFSET_X && x <= MAX_CHUNK_OFFSET_X
                && z >= MIN_CHUNK_OFFSET_Z && z <= MAX_CHUNK_OFFSET_Z;
    }

    static List<ChunkOffset> chunkOffsets() {
        return CHUNK_OFFSETS;
    }

    static int candidateCountWithinRadius(int radiusChunks) {
        // Exact arithmetic throws instead of overflowing; radius 8 gives 17 * 17 = 289, matching
        // inspectedCandidateCount for that stage.
        int width = Math.addExact(Math.multiplyExact(radiusChunks, 2), 1);
        return Math.multiplyExact(width, width);
    }

    static Plan plan(Structure.GenerationContext context) {
        ChunkPos start = context.chunkPos();
        // The anchor is the arrival point minus 11 in X and 2 in Z, the same anchor that candidate
        // evaluation samples around.
        int gateX = arrivalX(start);
        int gateZ = arrivalZ(start);
        int anchorX = gateX - 11;
        int anchorZ = gateZ - 2;

        ChunkGenerator chunkGenerator = context.chunkGenerator();
        RandomState randomState = context.randomState();
        LevelHeightAccessor height = context.heightAccessor();
        int sourceSurface = highestEntranceSurface(
                chunkGenerator,
                randomState,
                height,
                anchorX,
                anchorZ
        );
        // The floor never drops below sea level, so a highest surface of 58 with sea level 63
        // gives 63.
        int platformFloor = Math.max(sourceSurface, chunkGenerator.getSeaLevel());
        /*
         * Terrain profiles from version 16 on place the anchor just above the
         * terrain density's target surface; older ones use the highest
         * entrance surface, at least sea level.
         */
        int playerY;
        if (randomState.router().finalDensity() instanceof StarterTerrainDensity terrain
                && terrain.terrainProfileVersion() >= 16) {
            playerY = terrain.targetSurfaceY() + 1;
        } else {
            playerY = platformFloor + 1;
        }
        // The anchor Y is clamped to leave 15 blocks below it and 24 at the top of the build
        // range; with min -64 and max 320 the range is -49 to 296.
        int minimumAnchorY = height.getMinBuildHeight() + 15;
        int maximumAnchorY = height.getMaxBuildHeight() - 1 - 23;
        int anchorY = Mth.clamp(
                playerY,
                minimumAnchorY,
                maximumAnchorY
        );
        // The entry shares the anchor's Y and is offset in X and Z by the layout's gate position.
        int playerEntryX = anchorX + SurfaceManorLayout.local("gate").getX();
        int playerEntryZ = anchorZ + SurfaceManorLayout.local("gate").getZ();
        // platformFloorY is one below the clamped anchor, so it follows the clamp rather than the
        // sampled surface.
        return new Plan(
                start,
                new BlockPos(anchorX, anchorY, anchorZ),
                new BlockPos(playerEntryX, anchorY, playerEntryZ),
                sourceSurface,
                anchorY - 1
        );
    }

    /**
     * Returns the highest world-surface height over the entrance sample grid
     * around the anchor.
     */
    private static int highestEntranceSurface(
            ChunkGenerator chunkGenerator,
            RandomState randomState,
            LevelHeightAccessor height,
            int anchorX,
            int anchorZ
    ) {
        // Starting at min build height keeps the result at or above it; each of the 30 samples
        // takes the first occupied height of the worldgen surface heightmap.
        int minimum = height.getMinBuildHeight();
        int highest = minimum;
        for (int localZ : SURFACE_SAMPLE_Z) {
            for (int localX : SURFACE_SAMPLE_X) {
                highest = Math.max(
                        highest,
                        chunkGenerator.getFirstOccupiedHeight(
                                anchorX + localX,
                                anchorZ + localZ,
                                Heightmap.Types.WORLD_SURFACE_WG,
                                height,
                                randomState
                        )
                );
            }
        }
        return highest;
    }

    /**
     * The arrival point sits at block offset (8, 3) inside the starter chunk.
     */
    static int arrivalX(ChunkPos start) {
        return arrivalBlockX(start.x);
    }

    static int arrivalZ(ChunkPos start) {
        return arrivalBlockZ(start.z);
    }

    static int arrivalBlockX(int starterChunkX) {
        // Chunk X -1 gives -16 + 8 = -8.
        return starterChunkX * 16 + ARRIVAL_IN_START_CHUNK_X;
    }

    static int arrivalBlockZ(int starterChunkZ) {
        // Chunk Z 2 gives 32 + 3 = 35.
        return starterChunkZ * 16 + ARRIVAL_IN_START_CHUNK_Z;
    }

    /**
     * Terrain center, relative to the starter chunk's minimum block corner.
     */
    static double terrainCenterX(ChunkPos starterChunk) {
        // Chunk X 2 has minimum block 32, so the center is at X 29.
        return starterChunk.getMinBlockX() + TERRAIN_CENTER_IN_START_CHUNK_X;
    }

    static double terrainCenterZ(ChunkPos starterChunk) {
        return starterChunk.getMinBlockZ() + TERRAIN_CENTER_IN_START_CHUNK_Z;
    }

    /** The anchor sits two blocks before the arrival, at Z offset 1 in the start chunk. */
    static int terrainCenterOffsetFromAnchorZ() {
        // With both Z offsets equal to 1, the result is 0: the terrain center and the anchor share
        // a Z.
        int anchorInStartChunkZ = 1;
        return TERRAIN_CENTER_IN_START_CHUNK_Z - anchorInStartChunkZ;
    }

    private static List<ChunkOffset> createChunkOffsets() {
        List<ChunkOffset> chunks = new ArrayList<>();
        for (int z = MIN_CHUNK_OFFSET_Z; z <= MAX_CHUNK_OFFSET_Z; z++) {
            for (int x = MIN_CHUNK_OFFSET_X; x <= MAX_CHUNK_OFFSET_X; x++) {
                chunks.add(new ChunkOffset(x, z));
            }
        }
        // List.copyOf makes the shared offset list unmodifiable.
        return List.copyOf(chunks);
    }

    /**
     * Chunk offset from the starter chunk, one per region chunk.
     */
    public record ChunkOffset(int x, int z) {
    }

    /**
     * Placement computed by plan: starter chunk, anchor and entry positions, the sampled surface
     * height and the floor one below the anchor.
     */
    record Plan(
            ChunkPos starterChunk,
            BlockPos anchor,
            BlockPos entry,
            int sourceSurfaceY,
            int platformFloorY
    ) {
    }

    /** Full evaluation of one candidate over the 6 x 5 frontage sample grid. */
    record CandidateEvaluation(
            int chunkX,
            int chunkZ,
            int drySamples,
            int temperateLandSamples,
            int wetDepth,
            int minimumGroundY,
            int relief,
            int roadConnectionRank,
            int reachableRoadSamples,
            int mainlandComponentSamples,
            int mainlandMarginBlocks,
            int distanceFromVanilla,
            int order
    )
    {
        /**
         * Four or more of the 30 samples in plains, forest or birch forest raise the rank to 1;
         * past that threshold the exact count matters only later in the ordering.
         */
        int temperateLandRank() {
            return temperateLandSamples >= 4 ? 1 : 0;
        }
    }

    /**
     * Mainland map assessment of one candidate chunk; only finalists receive
     * the full column evaluation performed into {@link CandidateEvaluation}.
     */
    record MainlandPreview(
            int chunkX,
            int chunkZ,
            boolean mainlandQualified,
            int straightFrontageLandSamples,
            int mainlandComponentSamples,
            int mainlandMarginBlocks,
            double minimumContinentalness,
            int distanceFromVanilla,
            int order
    )
    {
        /**
         * Placeholder statistics for a persisted chunk: not qualified, zero samples, the lowest
         * margin and negative infinity continentalness, leaving only its distance as a real value.
         */
        private static MainlandPreview persisted(ChunkPos chunk, int vanillaDistance) {
            return new MainlandPreview(
                    chunk.x,
                    chunk.z,
                    false,
                    0,
                    0,
                    Integer.MIN_VALUE,
                    Double.NEGATIVE_INFINITY,
                    vanillaDistance,
                    0
            );
        }
    }

    /**
     * Road connectivity assessment of one candidate chunk, carrying its
     * mainland statistics.
     */
    record CandidatePreview(
            int chunkX,
            int chunkZ,
            int roadConnectionRank,
            int reachableRoadSamples,
            int mainlandComponentSamples,
            int mainlandMarginBlocks,
            int distanceFromVanilla,
            int order
    ) {
    }

    /**
     * Result of starter chunk selection, with diagnostic counters.
     */
    record Selection(
            ChunkPos vanillaTarget,
            ChunkPos selected,
            int drySamples,
            int temperateLandSamples,
            int wetDepth,
            int relief,
            int minimumGroundY,
            int roadConnectionRank,
            int reachableRoadSamples,
            int mainlandComponentSamples,
            int mainlandMarginBlocks,
            int mainlandMapSamples,
            int inspectedCandidates,
            int corridorEvaluatedCandidates,
            int fullyEvaluatedCandidates,
            long elapsedMillis,
            boolean persisted,
            boolean adaptive
    )
    {
        /**
         * Counters of 0 map samples and one candidate at each stage mark a chunk that was
         * re-evaluated rather than searched.
         */
        private static Selection persisted(
                ChunkPos vanillaTarget,
                ChunkPos selected,
                CandidateEvaluation evaluation
        )
        {
            return new Selection(
                    vanillaTarget,
                    selected,
                    evaluation.drySamples(),
                    evaluation.temperateLandSamples(),
                    evaluation.wetDepth(),
                    evaluation.relief(),
                    evaluation.minimumGroundY(),
                    evaluation.roadConnectionRank(),
                    evaluation.reachableRoadSamples(),
                    evaluation.mainlandComponentSamples(),
                    evaluation.mainlandMarginBlocks(),
                    0,
                    1,
                    1,
                    1,
                    0L,
                    true,
                    true
            );
        }

        /**
         * Every terrain metric is -1, marking a vanilla target kept without measurement; persisted
         * and adaptive are both false.
         */
        private static Selection legacy(ChunkPos vanillaTarget) {
            return new Selection(
                    vanillaTarget,
                    vanillaTarget,
                    -1,
                    -1,
                    -1,
                    -1,
                    -1,
                    -1,
                    -1,
                    -1,
                    -1,
                    0,
                    1,
                    1,
                    1,
                    0L,
                    false,
                    false
            );
        }
    }

    /**
     * groundY is the first solid height without fluid, wet tells whether the column's top was
     * fluid or empty, and wetDepth is the fluid depth above that ground.
     */
    private record ColumnEvaluation(int groundY, boolean wet, int wetDepth) {
    }
}
