/*
 * Finds, prepares and places a quest structure within a distance band around an origin, then
 * reports it as a quest target. beginFallbackPreparation builds seeded sampling state. Each
 * advanceFallbackPreparation call resumes from the counters and random source left by the previous
 * call, samples ring positions, filters them to dry and flat chunks, and generates a vanilla
 * StructureStart whose marker must pass the distance and separation checks. prepareFallbackNear
 * drains that state in one go. Placement is a separate step: canPlacePreparedStructure checks that
 * the loaded footprint chunks are untouched, then placePreparedStructure writes starts, references
 * and blocks and applies container policies.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.loot.GeneratedStructureContainerPolicyRegistry;
import com.elneren.megacore.loot.LootrContainerConversionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Static-only helper; the private constructor stops instantiation.
 */
final class StarterStructureService {
    /**
     * Total random samples per batch. The first quarter (16) are drawn from the inner radius band.
     */
    private static final int GENERATION_ATTEMPTS = 64;
    /**
     * Preparation stops once this many candidates have passed every check.
     */
    private static final int MAX_PREPARED_CANDIDATES = 4;
    /**
     * Lower bound for the sampling ring, halved for small ranges and raised to any requested
     * minimum in beginFallbackPreparation.
     */
    private static final int MINIMUM_FALLBACK_RADIUS_BLOCKS = 128;
    /**
     * Cap on the outer radius used by the early attempts, so the first samples stay closer to the
     * origin.
     */
    private static final int INNER_FALLBACK_RADIUS_BLOCKS = 384;

    private StarterStructureService() {
    }

    /**
     * A location with no definition, no world-spawn search or a non-positive maximum has no limit,
     * so the target never exceeds it. A target in another dimension always exceeds it. Otherwise
     * the target must lie in the [minimum, maximum] horizontal band around the shared spawn.
     */
    static boolean targetExceedsLimit(ServerLevel level, QuestDefinition definition, QuestTarget target) {
        QuestLocationDefinition location = definition.location();
        if (location == null || !location.searchFromWorldSpawn() || location.maxDistanceFromOriginBlocks() <= 0) {
            return false;
        }
        if (!level.dimension().location().equals(target.dimension())) {
            return true;
        }
        return !isWithinHorizontalDistanceRange(level.getSharedSpawnPos(), new BlockPos(
                target.x(),
                target.y(),
                target.z()
        ), location.minimumDistanceFromOriginBlocks(), location.maxDistanceFromOriginBlocks());
    }

    /**
     * Dimension is checked before the limit, so a wrong dimension is rejected even when
     * maximumDistance is zero or negative (which means unlimited).
     */
    static boolean exceedsDistance(ServerLevel level, ResourceLocation expectedDimension, QuestTarget target, int maximumDistance) {
        if (!expectedDimension.equals(target.dimension())) {
            return true;
        }
        if (maximumDistance <= 0) {
            return false;
        }
        BlockPos origin = level.getSharedSpawnPos();
        // The cast makes the square a long product. Example: maximum 500 and a target 300 east,
        // 400 south gives 250000, which is not greater than 250000, so it is within range.
        return horizontalDistanceSquared(origin, new BlockPos(target.x(), target.y(), target.z()))
                > (long) maximumDistance * maximumDistance;
    }

    /**
     * No minimum distance, no separation anchor and batch 0.
     */
    static List<PreparedStructurePlacement> prepareFallbackNear(ServerLevel level, BlockPos origin, int maxDistance, ResourceLocation structureId) {
        return prepareFallbackNear(level, origin, 0, maxDistance, structureId, null, 0);
    }

    /**
     * Prepares a bounded number of dry-land fallback candidates without placing
     * any of them in the world.
     */
    static List<PreparedStructurePlacement> prepareFallbackNear(ServerLevel level, BlockPos origin, int requestedMinimumDistance, int maximumDistance, ResourceLocation structureId, BlockPos separationAnchor, int minimumSeparation) {
        // Uses batch 0, so repeated calls with the same inputs sample the same positions.
        return prepareFallbackNear(
                level,
                origin,
                requestedMinimumDistance,
                maximumDistance,
                structureId,
                separationAnchor,
                minimumSeparation,
                0L
        );
    }

    /**
     * Prepares a deterministic sequence of dry-land fallback candidates.
     *
     * <p>The {@code candidateBatch} value is mixed into the sampling seed together
     * with the world seed, the structure id and the origin, so different batches
     * explore different positions.</p>
     */
    static List<PreparedStructurePlacement> prepareFallbackNear(
            ServerLevel level,
            BlockPos origin,
            int requestedMinimumDistance,
            int maximumDistance,
            ResourceLocation structureId,
            BlockPos separationAnchor,
            int minimumSeparation,
            long candidateBatch
    ) {
        // State is created once. The loop below keeps calling the stepper, which yields at most
        // one candidate per call, until it reports exhaustion.
        FallbackPreparation preparation = beginFallbackPreparation(
                level,
                origin,
                requestedMinimumDistance,
                maximumDistance,
                structureId,
                separationAnchor,
                minimumSeparation,
                candidateBatch
        );
        List<PreparedStructurePlacement> candidates = new ArrayList<>();

        FallbackPreparationStep step;
        // Pending steps with no candidate are normal when a slice ends early; the next call
        // continues the same sequence.
        do {
            step = advanceFallbackPreparation(preparation);
            if (step.candidate() != null) {
                candidates.add(step.candidate());
            }
        } while (!step.exhausted());

        // The log shows the clamped radii from the preparation, not the requested values.
        if (candidates.isEmpty()) {
            MegaCore.LOGGER.warn(
                    "No dry fallback candidate found for starter structure {} between {} and {} blocks from {}",
                    structureId,
                    preparation.minimumRadius,
                    preparation.maximumRadius,
                    origin
            );
        }
        // Returns an unmodifiable copy holding up to MAX_PREPARED_CANDIDATES entries.
        return List.copyOf(candidates);
    }

    /**
     * Creates incremental preparation state for a deterministic candidate batch.
     * Returns an already exhausted state when the structure is unknown or the
     * distance range is empty.
     */
    static FallbackPreparation beginFallbackPreparation(
            ServerLevel level,
            BlockPos origin,
            int requestedMinimumDistance,
            int maximumDistance,
            ResourceLocation structureId,
            BlockPos separationAnchor,
            int minimumSeparation,
            long candidateBatch
    ) {
        // Resolved through the level's structure registry; an id not registered there gives an
        // empty Optional.
        Optional<Holder.Reference<Structure>> structureHolder = level.registryAccess()
                .registryOrThrow(Registries.STRUCTURE)
                .getHolder(ResourceKey.create(Registries.STRUCTURE, structureId));
        if (structureHolder.isEmpty()) {
            MegaCore.LOGGER.error("Starter fallback structure {} is unavailable", structureId);
            return FallbackPreparation.unavailable(level, origin);
        }
        // An empty or non-positive range yields an exhausted state without logging, unlike an
        // unknown structure.
        if (maximumDistance <= 0 || requestedMinimumDistance > maximumDistance) {
            return FallbackPreparation.unavailable(level, origin);
        }
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        // Example: requested 0 and maximum 1000 gives max(0, min(128, 500)) = 128. Maximum 200
        // gives 100. Requested 300 and maximum 1000 gives 300.
        int minimumRadius = Math.max(
                requestedMinimumDistance,
                Math.min(MINIMUM_FALLBACK_RADIUS_BLOCKS, maximumDistance / 2)
        );
        int maximumRadius = maximumDistance;
        // Example: minimum 128 and maximum 1000 gives 384. Maximum 200 gives 200. Minimum 500
        // lifts it to 500, so the inner band is never below the minimum.
        int innerMaximumRadius = Math.max(
                minimumRadius,
                Math.min(INNER_FALLBACK_RADIUS_BLOCKS, maximumRadius)
        );
        // The seed combines world seed, structure id hash, packed origin and batch number. The
        // same inputs reproduce the same angle and radius sequence; another batch gives another
        // sequence.
        RandomSource random = RandomSource.create(FallbackCandidateBatchPolicy.seed(
                level.getSeed(),
                structureId.hashCode(),
                origin.asLong(),
                candidateBatch
        ));
        // Origin and anchor are stored as immutable positions, so later changes to a mutable
        // caller position cannot move the search.
        return new FallbackPreparation(
                level,
                origin.immutable(),
                structureHolder.get(),
                generator,
                randomState,
                minimumRadius,
                maximumRadius,
                innerMaximumRadius,
                separationAnchor == null ? null : separationAnchor.immutable(),
                minimumSeparation,
                random,
                false
        );
    }

    /**
     * Prepares an exact authored fallback chunk without sampling random
     * candidates. Returns null when the structure cannot be generated there or
     * the result violates the distance limits.
     */
    static PreparedStructurePlacement prepareFallbackAt(
            ServerLevel level,
            BlockPos origin,
            int minimumDistance,
            int maximumDistance,
            ResourceLocation structureId,
            BlockPos separationAnchor,
            int minimumSeparation,
            ChunkPos plannedChunk
    ) {
        // Unlike the sampling path, no dry-land or flatness check is made here. The distance band
        // uses minimumDistance as given, without the 128-block clamp.
        Optional<Holder.Reference<Structure>> structureHolder = level.registryAccess()
                .registryOrThrow(Registries.STRUCTURE)
                .getHolder(ResourceKey.create(Registries.STRUCTURE, structureId));
        if (structureHolder.isEmpty()) {
            MegaCore.LOGGER.error("Authored fallback structure {} is unavailable", structureId);
            return null;
        }
        PreparedStructurePlacement prepared = prepareStructure(
                level,
                structureHolder.get(),
                plannedChunk,
                origin
        );
        // A start that generates but lands outside the band or too close to the anchor is dropped
        // just like a failed generation.
        if (prepared == null || !isPreparedPlacementAllowed(
                prepared,
                minimumDistance,
                maximumDistance,
                separationAnchor,
                minimumSeparation
        )) {
            return null;
        }
        return prepared;
    }

    /**
     * Advances a deterministic fallback preparation by a bounded amount of work.
     *
     * <p>Each random sample counts as one attempt; the stop decision is delegated
     * to {@link FallbackPreparationTickPolicy}.</p>
     */
    static FallbackPreparationStep advanceFallbackPreparation(FallbackPreparation preparation) {
        // Calling on an exhausted state costs nothing and returns an exhausted step with no
        // candidate.
        Objects.requireNonNull(preparation, "Fallback preparation must be present");
        if (preparation.exhausted()) {
            return FallbackPreparationStep.exhaustedStep();
        }

        // Both the elapsed time and the attempt count are per call, so the tick policy limits the
        // work of this slice only.
        long started = System.nanoTime();
        int completedAttempts = 0;

        while (!preparation.exhausted()
                && FallbackPreparationTickPolicy.mayContinue(
                completedAttempts,
                System.nanoTime() - started
        )) {
            // The attempt counter lives in the preparation, so sampling resumes across calls
            // instead of restarting.
            if (preparation.attempt < GENERATION_ATTEMPTS) {
                int attempt = preparation.attempt++;
                completedAttempts++;
                double angle = preparation.random.nextDouble() * Math.PI * 2.0D;
                // Attempts 0 to 15 use the inner radius; attempts 16 to 63 use the full maximum.
                int candidateMaximumRadius = attempt < GENERATION_ATTEMPTS / 4
                        ? preparation.innerMaximumRadius
                        : preparation.maximumRadius;
                // Radius is uniform over the inclusive range. Example: minimum 128 and inner 384
                // gives nextInt(257), so 128 to 384. Math.max keeps the bound at least 1.
                int radius = preparation.minimumRadius + preparation.random.nextInt(Math.max(
                        1,
                        candidateMaximumRadius - preparation.minimumRadius + 1
                ));
                // Polar to block offset. Example: angle 0 and radius 200 puts the sample 200
                // blocks east of the origin with no Z offset.
                int x = preparation.origin.getX() + (int) Math.round(Math.cos(angle) * radius);
                int z = preparation.origin.getZ() + (int) Math.round(Math.sin(angle) * radius);
                // Only the chunk that contains the sample matters; the origin Y is a placeholder
                // for the conversion.
                ChunkPos candidate = new ChunkPos(BlockPos.containing(x, preparation.origin.getY(), z));
                // Wet samples are skipped without being recorded as the fallback chunk.
                if (!isDryLand(preparation.generator, preparation.randomState, preparation.level, candidate)) {
                    continue;
                }
                // Recorded before the flatness test, so the last dry chunk is remembered even when
                // it is too steep.
                preparation.fallback = candidate;
                // A steep chunk short-circuits before the set insert, so it stays out of
                // preparedChunks and can still be tried at the end. A flat chunk already prepared
                // is skipped as a duplicate.
                if (!isReasonablyFlat(preparation.generator, preparation.randomState, preparation.level, candidate)
                        || !preparation.preparedChunks.add(candidate.toLong())) {
                    continue;
                }
                // Generation failure or a marker outside the band or separation uses up the
                // attempt without a candidate.
                PreparedStructurePlacement prepared = prepareCandidate(preparation, candidate);
                if (prepared != null) {
                    preparation.preparedCandidates++;
                    // Returns right away, so a step carries at most one candidate. The flag is
                    // true once the fourth candidate is accepted.
                    return new FallbackPreparationStep(prepared, preparation.exhausted());
                }
                continue;
            }

            // Sampling is used up: try the last dry chunk even if it was not flat.
            preparation.fallbackAttempted = true;
            // The insert fails when the last dry chunk was already prepared as a flat candidate,
            // which stops it being generated twice.
            if (preparation.fallback != null && preparation.preparedChunks.add(preparation.fallback.toLong())) {
                PreparedStructurePlacement prepared = prepareCandidate(preparation, preparation.fallback);
                if (prepared != null) {
                    preparation.preparedCandidates++;
                    return new FallbackPreparationStep(prepared, true);
                }
            }
        }

        // The loop ended because the tick policy stopped it or because the state is exhausted;
        // pending tells the caller to call again.
        return preparation.exhausted()
                ? FallbackPreparationStep.exhaustedStep()
                : FallbackPreparationStep.pending();
    }

    /**
     * Checks against the clamped radii stored in the preparation, not the radii the caller
     * requested.
     */
    private static PreparedStructurePlacement prepareCandidate(
            FallbackPreparation preparation,
            ChunkPos candidate
    ) {
        PreparedStructurePlacement prepared = prepareStructure(
                preparation.level,
                preparation.structureHolder,
                candidate,
                preparation.origin
        );
        if (prepared == null) {
            return null;
        }
        return isPreparedPlacementAllowed(
                prepared,
                preparation.minimumRadius,
                preparation.maximumRadius,
                preparation.separationAnchor,
                preparation.minimumSeparation
        ) ? prepared : null;
    }

    /**
     * Distance is measured from the prepared origin to the marker, not to the start chunk.
     * Separation applies only when an anchor is supplied.
     */
    private static boolean isPreparedPlacementAllowed(
            PreparedStructurePlacement prepared,
            int minimumDistance,
            int maximumDistance,
            BlockPos separationAnchor,
            int minimumSeparation
    ) {
        BlockPos marker = marker(prepared.start());
        return isWithinHorizontalDistanceRange(
                prepared.origin(),
                marker,
                minimumDistance,
                maximumDistance
        ) && (separationAnchor == null || meetsMinimumHorizontalDistance(marker, separationAnchor, minimumSeparation));
    }

    /**
     * Uses the generator's worldgen heightmap and noise biome, so it can judge chunks that are not
     * loaded or generated.
     */
    private static boolean isDryLand(ChunkGenerator generator, RandomState randomState, ServerLevel level, ChunkPos chunk) {
        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();
        int y = generator.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
        Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(x),
                QuartPos.fromBlock(y),
                QuartPos.fromBlock(z),
                randomState.sampler()
        );

        // Example: with sea level 63 the surface must be at Y 65 or higher. Ocean and river biomes
        // fail even above that height.
        return y > generator.getSeaLevel() + 1
                && !biome.is(BiomeTags.IS_OCEAN)
                && !biome.is(BiomeTags.IS_RIVER);
    }

    /**
     * Samples a 3x3 grid spaced 8 blocks around the chunk middle.
     */
    private static boolean isReasonablyFlat(ChunkGenerator generator, RandomState randomState, ServerLevel level, ChunkPos chunk) {
        int centerX = chunk.getMiddleBlockX();
        int centerZ = chunk.getMiddleBlockZ();
        int minimum = Integer.MAX_VALUE;
        int maximum = Integer.MIN_VALUE;
        for (int offsetX : new int[]{-8, 0, 8}) {
            for (int offsetZ : new int[]{-8, 0, 8}) {
                int height = generator.getFirstOccupiedHeight(
                        centerX + offsetX,
                        centerZ + offsetZ,
                        Heightmap.Types.WORLD_SURFACE_WG,
                        level,
                        randomState
                );
                minimum = Math.min(minimum, height);
                maximum = Math.max(maximum, height);
            }
        }
        // Example: heights from 70 to 78 pass (spread 8); 70 to 79 fail.
        return maximum - minimum <= 8;
    }

    /**
     * Runs vanilla structure generation for one chunk with reference count 0. The biome predicate
     * accepts every biome, so the structure's own biome rules do not block the chunk; dry land was
     * checked by the caller.
     */
    private static PreparedStructurePlacement prepareStructure(ServerLevel level, Holder.Reference<Structure> structureHolder, ChunkPos chunkPosition, BlockPos origin) {
        Structure structure = structureHolder.value();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        StructureStart start = structure.generate(
                level.registryAccess(),
                generator,
                generator.getBiomeSource(),
                level.getChunkSource().randomState(),
                level.getStructureManager(),
                level.getSeed(),
                chunkPosition,
                0,
                level,
                biome -> true
        );

        // An invalid start means the generator produced no pieces for this chunk.
        if (!start.isValid()) {
            MegaCore.LOGGER.error("Could not generate starter structure {} at chunk {}", structureHolder.key(), chunkPosition);
            return null;
        }

        BoundingBox box = start.getBoundingBox();
        // Block to chunk coordinates (floor of division by 16). Example: X from -20 to 40 spans
        // chunks -2 to 2.
        int minimumChunkX = SectionPos.blockToSectionCoord(box.minX());
        int maximumChunkX = SectionPos.blockToSectionCoord(box.maxX());
        int minimumChunkZ = SectionPos.blockToSectionCoord(box.minZ());
        int maximumChunkZ = SectionPos.blockToSectionCoord(box.maxZ());
        List<ChunkPos> affectedChunks = new ArrayList<>();
        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                affectedChunks.add(new ChunkPos(chunkX, chunkZ));
            }
        }
        // The start chunk is always part of the footprint because placement stores the start
        // there.
        if (!affectedChunks.contains(chunkPosition)) {
            affectedChunks.add(chunkPosition);
        }

        // Nothing has been written to the world yet; only the start and its footprint are kept.
        return new PreparedStructurePlacement(
                structureHolder,
                start,
                chunkPosition,
                origin,
                List.copyOf(affectedChunks)
        );
    }

    /**
     * Every footprint chunk must be found among the loaded chunks, and each must have zero
     * inhabited time, no structure starts and no structure references. Any player time or existing
     * structure rejects the candidate.
     */
    static boolean canPlacePreparedStructure(ServerLevel level, PreparedStructurePlacement prepared, List<LevelChunk> loadedChunks) {
        List<LevelChunk> placementChunks = PreparedStructureChunkSet.selectRequired(
                        prepared.affectedChunks(),
                        loadedChunks,
                        ChunkAccess::getPos
                )
                .orElse(null);
        if (placementChunks == null) {
            MegaCore.LOGGER.warn(
                    "Rejected starter structure {} candidate: required footprint chunks are missing (required={}, loaded={})",
                    prepared.structureHolder().key().location(),
                    prepared.affectedChunks().size(),
                    loadedChunks.size()
            );
            return false;
        }
        // Indexed by packed chunk position so the start chunk can be looked up below.
        Map<Long, LevelChunk> chunksByPosition = new HashMap<>();
        for (LevelChunk chunk : placementChunks) {
            chunksByPosition.put(chunk.getPos().toLong(), chunk);
            // Counts references across all structures in this chunk.
            long structureReferenceCount = structureReferenceCount(chunk);
            if (chunk.getInhabitedTime() > 0L
                    || !chunk.getAllStarts().isEmpty()
                    || structureReferenceCount > 0L) {
                MegaCore.LOGGER.info(
                        "Rejected starter structure {} candidate at chunk {}: inhabited={}, starts={}, references={}",
                        prepared.structureHolder().key().location(),
                        chunk.getPos(),
                        chunk.getInhabitedTime(),
                        chunk.getAllStarts().size(),
                        structureReferenceCount
                );
                return false;
            }
        }
        // Passing requires the start chunk to be among the selected chunks.
        LevelChunk startChunk = chunksByPosition.get(prepared.startChunk().toLong());
        return startChunk != null;
    }

    /**
     * Places a prepared structure into the given loaded chunks and returns its
     * quest target, or null when the placement is not allowed.
     */
    static QuestTarget placePreparedStructure(ServerLevel level, PreparedStructurePlacement prepared, List<LevelChunk> loadedChunks) {
        // Rechecks on the chunks passed now, since the world may have changed since preparation.
        if (!canPlacePreparedStructure(level, prepared, loadedChunks)) {
            return null;
        }

        // Validation just selected the same footprint, so an empty result here is treated as an
        // illegal state.
        List<LevelChunk> placementChunks = PreparedStructureChunkSet.selectRequired(
                        prepared.affectedChunks(),
                        loadedChunks,
                        ChunkAccess::getPos
                )
                .orElseThrow(() -> new IllegalStateException("Prepared structure footprint disappeared after validation"));
        Map<Long, LevelChunk> chunksByPosition = new HashMap<>();
        for (LevelChunk chunk : placementChunks) {
            chunksByPosition.put(chunk.getPos().toLong(), chunk);
        }

        Holder.Reference<Structure> structureHolder = prepared.structureHolder();
        Structure structure = structureHolder.value();
        StructureStart start = prepared.start();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        LevelChunk startChunk = chunksByPosition.get(prepared.startChunk().toLong());
        // The start is stored only in its own chunk; every footprint chunk, the start chunk
        // included, gets a reference keyed by the start chunk.
        startChunk.setStartForStructure(structure, start);
        for (ChunkPos chunkPosition : prepared.affectedChunks()) {
            LevelChunk chunk = chunksByPosition.get(chunkPosition.toLong());
            int chunkX = chunk.getPos().x;
            int chunkZ = chunk.getPos().z;
            chunk.addReferenceForStructure(structure, prepared.startChunk().toLong());
            ChunkPos current = new ChunkPos(chunkX, chunkZ);
            // The box covers the whole chunk column over the full build height, so each call
            // writes only the blocks of the pieces inside this chunk.
            BoundingBox chunkBox = new BoundingBox(
                    current.getMinBlockX(),
                    level.getMinBuildHeight(),
                    current.getMinBlockZ(),
                    current.getMaxBlockX(),
                    level.getMaxBuildHeight(),
                    current.getMaxBlockZ()
            );
            // Block-level randomness comes from the level random, not from the batch seed, so the
            // blocks can differ between placements of the same start.
            start.placeInChunk(level, level.structureManager(), generator, level.getRandom(), chunkBox, current);
        }

        // Container policies for this structure id run first, then loot container conversion, both
        // over the whole structure bounds within the placement chunks.
        GeneratedStructureContainerPolicyRegistry.apply(
                structureHolder.key().location(),
                level,
                placementChunks,
                start.getBoundingBox()
        );
        LootrContainerConversionService.convertGeneratedLootContainersNow(
                level,
                placementChunks,
                start.getBoundingBox()
        );

        // The returned target is the same marker used by the distance checks during preparation.
        BlockPos marker = marker(start);
        MegaCore.LOGGER.info(
                "Generated bounded quest structure {} at {} {} {} ({} blocks from quest origin)",
                structureHolder.key().location(),
                marker.getX(),
                marker.getY(),
                marker.getZ(),
                Math.round(Math.sqrt(horizontalDistanceSquared(prepared.origin(), marker)))
        );
        return targetAt(level, marker);
    }

    /**
     * Gives the target a prepared structure would have, without writing anything to the world.
     */
    static QuestTarget targetForPrepared(ServerLevel level, PreparedStructurePlacement prepared) {
        return targetAt(level, marker(prepared.start()));
    }

    /**
     * Sums reference entries for every structure in the chunk; any non-zero total blocks
     * placement.
     */
    private static long structureReferenceCount(LevelChunk chunk) {
        return chunk.getAllReferences()
                .values()
                .stream()
                .mapToLong(references -> references.size())
                .sum();
    }

    private static QuestTarget targetAt(ServerLevel level, BlockPos position) {
        return new QuestTarget(
                level.dimension().location(),
                position.getX(),
                position.getY(),
                position.getZ()
        );
    }

    /**
     * A non-positive maximum means unlimited. Example: (0,0) and (3,4) with maximum 5 gives 25,
     * which is not above 25, so true.
     */
    static boolean isWithinHorizontalDistance(BlockPos first, BlockPos second, int maximumDistance) {
        return maximumDistance <= 0
                || horizontalDistanceSquared(first, second) <= (long) maximumDistance * maximumDistance;
    }

    /**
     * Deltas are widened to long before subtraction so far-apart coordinates cannot overflow.
     */
    static boolean isWithinHorizontalDistanceRange(
            BlockPos origin,
            BlockPos target,
            int minimumDistance,
            int maximumDistance
    ) {
        return QuestLocationDistancePolicy.isWithinRange(
                (long) origin.getX() - target.getX(),
                (long) origin.getZ() - target.getZ(),
                minimumDistance,
                maximumDistance
        );
    }

    /**
     * Same long deltas as the range check, compared against the minimum only.
     */
    static boolean meetsMinimumHorizontalDistance(BlockPos first, BlockPos second, int minimumDistance) {
        return QuestLocationDistancePolicy.meetsMinimum(
                (long) first.getX() - second.getX(),
                (long) first.getZ() - second.getZ(),
                minimumDistance
        );
    }

    /**
     * A valid start has at least one piece. The marker is the X/Z centre of the first piece's box
     * at its lowest Y; integer division rounds toward zero.
     */
    private static BlockPos marker(StructureStart start) {
        BoundingBox contentBox = start.getPieces().getFirst().getBoundingBox();
        return new BlockPos(
                (contentBox.minX() + contentBox.maxX()) / 2,
                contentBox.minY(),
                (contentBox.minZ() + contentBox.maxZ()) / 2
        );
    }

    /**
     * Squared distance in long, so no square root is needed for comparisons. Example: (0,0) to
     * (3,4) gives 25.
     */
    private static long horizontalDistanceSquared(BlockPos first, BlockPos second) {
        long deltaX = (long) first.getX() - second.getX();
        long deltaZ = (long) first.getZ() - second.getZ();
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    /**
     * The origin is kept so placement can log the distance; affectedChunks always includes
     * startChunk.
     */
    record PreparedStructurePlacement(
            Holder.Reference<Structure> structureHolder,
            StructureStart start,
            ChunkPos startChunk,
            BlockPos origin,
            List<ChunkPos> affectedChunks
    ) {
    }

    /** Incremental, vanilla-backed candidate preparation for one fallback batch. */
    static final class FallbackPreparation {
        private final ServerLevel level;
        private final BlockPos origin;
        private final Holder.Reference<Structure> structureHolder;
        private final ChunkGenerator generator;
        private final RandomState randomState;
        private final int minimumRadius;
        private final int maximumRadius;
        private final int innerMaximumRadius;
        private final BlockPos separationAnchor;
        private final int minimumSeparation;
        private final RandomSource random;
        /**
         * Packed positions of chunks already generated in this batch, used to avoid duplicates.
         */
        private final Set<Long> preparedChunks = new HashSet<>();
        /**
         * True only for states built when the structure is unknown or the range is empty; such
         * states are exhausted from the start.
         */
        private final boolean unavailable;

        /**
         * Attempts used so far, out of GENERATION_ATTEMPTS.
         */
        private int attempt;
        /**
         * Candidates accepted so far; reaching MAX_PREPARED_CANDIDATES exhausts the state.
         */
        private int preparedCandidates;
        /**
         * Most recent dry chunk, tried once more after sampling runs out.
         */
        private ChunkPos fallback;
        /**
         * Set when the final fallback step has run, whatever its result.
         */
        private boolean fallbackAttempted;

        private FallbackPreparation(
                ServerLevel level,
                BlockPos origin,
                Holder.Reference<Structure> structureHolder,
                ChunkGenerator generator,
                RandomState randomState,
                int minimumRadius,
                int maximumRadius,
                int innerMaximumRadius,
                BlockPos separationAnchor,
                int minimumSeparation,
                RandomSource random,
                boolean unavailable
        ) {
            this.level = level;
            this.origin = origin;
            this.structureHolder = structureHolder;
            this.generator = generator;
            this.randomState = randomState;
            this.minimumRadius = minimumRadius;
            this.maximumRadius = maximumRadius;
            this.innerMaximumRadius = innerMaximumRadius;
            this.separationAnchor = separationAnchor;
            this.minimumSeparation = minimumSeparation;
            this.random = random;
            this.unavailable = unavailable;
        }

        /**
         * Leaves the generator, random source and structure null; exhausted() is true, so the
         * stepper never reads them.
         */
        private static FallbackPreparation unavailable(ServerLevel level, BlockPos origin) {
            return new FallbackPreparation(
                    level,
                    origin.immutable(),
                    null,
                    null,
                    null,
                    0,
                    0,
                    0,
                    null,
                    0,
                    null,
                    true
            );
        }

        /**
         * Ends on an unavailable state, a full candidate list or a finished fallback step.
         */
        private boolean exhausted() {
            return unavailable
                    || preparedCandidates >= MAX_PREPARED_CANDIDATES
                    || fallbackAttempted;
        }
    }

    /** The observable outcome of one bounded fallback-preparation slice. */
    record FallbackPreparationStep(PreparedStructurePlacement candidate, boolean exhausted) {
        /**
         * No candidate yet, but more work remains for later calls.
         */
        private static FallbackPreparationStep pending() {
            return new FallbackPreparationStep(null, false);
        }

        /**
         * No further candidates will come from this preparation.
         */
        private static FallbackPreparationStep exhaustedStep() {
            return new FallbackPreparationStep(null, true);
        }
    }
}
