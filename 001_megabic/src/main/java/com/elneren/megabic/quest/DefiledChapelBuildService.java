/*
 * Finds a site and builds a ruined chapel with a ring-walled arena for a player's quest, spread
 * across server ticks so that no single tick does all the work. A caller queues a job with
 * request(), and tick() then moves each job through three phases. First it probes
 * generator-predicted terrain heights at spiral-ordered candidate chunks, one attempt per tick.
 * Next it waits for an asynchronous preload of the footprint's chunks and inspects the loaded
 * blocks. Last it writes the block plan in slices, then places fixtures and sets quest targets.
 * All state lives in two static maps keyed by player and quest, so only one job per pair can
 * exist, and reset() must be called whenever that state should be discarded.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megabic.world.DungeonFixtureService;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Holds only static state and helpers; the private constructor keeps it from being instantiated.
 */
public final class DefiledChapelBuildService {
    /**
     * Entity type looked up in the registry only at fixture time; if it is not registered,
     * finalization throws and the build is reported as failed.
     */
    private static final ResourceLocation FIRELIGHT = ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "firelight");
    /**
     * Compared against the level's game time, so a new job waits 20 game ticks before its first
     * terrain probe.
     */
    private static final long START_DELAY_TICKS = 20L;
    private static final int GENERATION_ATTEMPTS_PER_PASS = 180;
    private static final int GENERATION_PASSES = 2;
    /**
     * 180 × 2 = 360 attempts in total; attempts 0–179 use the standard relief limit and 180–359
     * use the relaxed one.
     */
    private static final int MAXIMUM_GENERATION_ATTEMPTS = GENERATION_ATTEMPTS_PER_PASS * GENERATION_PASSES;
    /**
     * Relief is the highest minus the lowest of the twelve sampled surface heights.
     */
    private static final int STANDARD_MAXIMUM_RELIEF = 12;
    private static final int RELAXED_MAXIMUM_RELIEF = 24;
    /**
     * Each floor column gets this many deepslate blocks beneath it, so the structure never floats
     * over dips in the terrain.
     */
    private static final int FOUNDATION_DEPTH = 24;
    /**
     * 1200 server ticks; while this runs, a request from nearly the same origin is refused.
     */
    private static final int FAILURE_RETRY_TICKS = 20 * 60;
    /**
     * The inner search radius is the smaller of 320 and a third of the job's maximum distance.
     */
    private static final int MINIMUM_TRAVEL_BLOCKS = 320;
    /**
     * The outer search radius is the maximum distance minus this margin.
     */
    private static final int SITE_MARGIN_BLOCKS = 112;
    private static final int PLACEMENTS_PER_TICK = 1000;
    private static final long WARN_SERVER_STEP_MILLIS = 50L;
    /**
     * About 2.39996 radians; stepping each ordinal by this angle spreads successive candidates
     * evenly around the origin instead of lining them up.
     */
    private static final double GOLDEN_ANGLE_RADIANS = Math.PI * (3.0D - Math.sqrt(5.0D));
    /**
     * The footprint spans gate X −23..23 and gate Z −28..42 (47 × 71 columns), from gate Y −6 to
     * gate Y +8.
     */
    private static final int FOOTPRINT_MIN_X = -23;
    private static final int FOOTPRINT_MAX_X = 23;
    private static final int FOOTPRINT_MIN_Z = -28;
    private static final int FOOTPRINT_MAX_Z = 42;
    /**
     * Insertion-ordered, so tick() visits older jobs first when they compete for the shared work
     * budget.
     */
    private static final Map<JobKey, Job> JOBS = new LinkedHashMap<>();
    /**
     * Cooldown entries left by exhausted searches; request() clears an entry once it is honoured,
     * and cancel and cancelPlayer also remove entries.
     */
    private static final Map<JobKey, FailedSearch> FAILED_SEARCHES = new HashMap<>();

    private DefiledChapelBuildService() {
    }

    /**
     * Returns false when a job is already queued or the cooldown still applies. The cooldown is
     * ignored once the new origin is more than 128 blocks from the failed one: an origin at (100,
     * 64, 100) against a failure at (0, 64, 0) gives distSqr 20000 > 16384, so the search is
     * retried at once.
     */
    static boolean request(ServerLevel level, ServerPlayer player, QuestDefinition definition, BlockPos origin, int maximumDistance) {
        JobKey key = new JobKey(player.getUUID(), definition.id());
        if (JOBS.containsKey(key)) {
            return false;
        }

        FailedSearch failure = FAILED_SEARCHES.get(key);
        if (failure != null) {
            // distSqr includes the Y difference, so a large vertical move also counts toward the
            // 128-block threshold.
            boolean movedEnough = failure.origin().distSqr(origin) > 128.0D * 128.0D;
            if (!movedEnough && level.getServer().getTickCount() < failure.retryAfterTick()) {
                return false;
            }

            // The old failure is dropped so that a later failure records a fresh origin and
            // deadline.
            FAILED_SEARCHES.remove(key);
        }

        // The start delay uses level game time, while the failure deadline uses the server tick
        // count.
        JOBS.put(key, new Job(key, level.dimension(), origin.immutable(), maximumDistance, level.getGameTime() + START_DELAY_TICKS));
        MegaBornInChaos.LOGGER.info("Queued authored Defiled Chapel for quest {} and player {}", definition.id(), player.getGameProfile().getName());
        return true;
    }

    static boolean isPending(UUID playerId, ResourceLocation questId) {
        return JOBS.containsKey(new JobKey(playerId, questId));
    }

    /**
     * Called each server tick. Cancellation checks run for every job on every call, but each phase
     * step first needs AuthoredLocationWorkBudget.tryClaim(server); without a claim the job just
     * waits. Building has priority over waiting on a preload, and waiting has priority over
     * probing.
     */
    public static void tick(MinecraftServer server) {
        // Iterates over a copy because cancelJob and the finishing step remove entries from JOBS
        // during the loop.
        for (Job job : new ArrayList<>(JOBS.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(job.key.playerId());
            ServerLevel level = server.getLevel(job.dimension);
            QuestDefinition definition = QuestRepository.get(job.key.questId()).orElse(null);
            // The player is offline, the quest definition no longer exists, the quest no longer
            // needs this location, or the dimension is not loaded.
            if (!isStillRequired(player, definition) || level == null) {
                cancelJob(server, job);
                continue;
            }

            // A quest that already has a target needs no chapel from this job.
            if (QuestProgress.target(player, definition.id()).isPresent()) {
                cancelJob(server, job);
                continue;
            }

            // A non-null plan means the site was already accepted; the job stays in this branch
            // until every placement is written.
            if (job.placements != null) {
                if (AuthoredLocationWorkBudget.tryClaim(server)) {
                    applyPlacementSlice(level, player, definition, job);
                }
                continue;
            }

            if (job.preload != null) {
                // A budget claim is only attempted once the future is done, so unfinished preloads
                // never use up budget.
                if (job.preload.future().isDone() && AuthoredLocationWorkBudget.tryClaim(server)) {
                    inspectPreparedCandidate(level, player, definition, job);
                }
                continue;
            }

            if (level.getGameTime() < job.startAfterTick || !AuthoredLocationWorkBudget.tryClaim(server)) {
                continue;
            }

            prepareNextCandidateAndPreload(level, player, definition, job);
        }
    }

    /**
     * Also clears any failure cooldown, so the next request for this pair starts straight away.
     */
    public static void cancel(MinecraftServer server, UUID playerId, ResourceLocation questId) {
        JobKey key = new JobKey(playerId, questId);
        FAILED_SEARCHES.remove(key);
        Job job = JOBS.get(key);
        if (job != null) {
            cancelJob(server, job);
        }
    }

    /**
     * Removes every job and cooldown for the player, across all quests.
     */
    public static void cancelPlayer(MinecraftServer server, UUID playerId) {
        for (Job job : new ArrayList<>(JOBS.values())) {
            if (job.key.playerId().equals(playerId)) {
                cancelJob(server, job);
            }
        }
        FAILED_SEARCHES.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    /**
     * Drops all jobs and cooldowns at once; the maps are static, so they would otherwise outlive
     * the server.
     */
    public static void reset() {
        JOBS.clear();
        FAILED_SEARCHES.clear();
    }

    /**
     * Uses exactly one attempt per call, even when the chunk was already visited or the terrain is
     * rejected. A job therefore advances one attempt each tick it wins the budget, and after 360
     * attempts it fails with a cooldown.
     */
    private static void prepareNextCandidateAndPreload(ServerLevel level, ServerPlayer player, QuestDefinition definition, Job job) {
        if (job.candidateAttempt >= MAXIMUM_GENERATION_ATTEMPTS) {
            fail(level.getServer(), job, "no safe dry terrain after incremental standard and relaxed passes");
            return;
        }

        long generatorStarted = System.nanoTime();
        // Post-increment: attempt holds the index being tried, and the counter already points to
        // the next one.
        int attempt = job.candidateAttempt++;
        ChunkPos chunk = candidateChunk(level, job, attempt);
        // Avoid repeatedly probing the same column.
        if (!job.visitedCandidateChunks.add(chunk.toLong())) {
            return;
        }

        // Pass 0 covers attempts 0–179 with relief 12; pass 1 covers 180–359 with relief 24.
        int pass = attempt / GENERATION_ATTEMPTS_PER_PASS;
        int maximumRelief = pass == 0 ? STANDARD_MAXIMUM_RELIEF : RELAXED_MAXIMUM_RELIEF;
        // Probes from the candidate chunk's centre column, which becomes the gate position.
        BlockPos gate = terrainCandidate(
                level.getChunkSource().getGenerator(),
                level.getChunkSource().randomState(),
                level,
                chunk.getMinBlockX() + 8,
                chunk.getMinBlockZ() + 8,
                maximumRelief
        );
        logServerStep("incremental terrain candidate " + (attempt + 1), definition.id(), elapsedMillis(generatorStarted));
        // A rejected candidate leaves the job in the probe phase, so the next attempt runs on a
        // later tick.
        if (gate == null) {
            return;
        }

        job.acceptedCandidateCount++;
        job.current = candidateAt(gate);
        job.preloadStartedNanos = System.nanoTime();
        // From here on preload is non-null, so tick() waits on this future instead of probing.
        job.preload = AuthoredLocationChunkService.preload(level, job.current.affectedChunks());
        MegaBornInChaos.LOGGER.info(
                "Started preload of {} Defiled Chapel chunk(s), terrain attempt {}, accepted candidate {} for quest {}",
                job.current.affectedChunks().size(),
                attempt + 1,
                job.acceptedCandidateCount,
                definition.id()
        );
    }

    /**
     * Runs only once the future is done, so getNow returns the loaded chunks. An exceptional
     * completion surfaces as CompletionException and becomes an empty list, which then fails the
     * chunk-count check in isSafePreparedSite.
     */
    private static void inspectPreparedCandidate(ServerLevel level, ServerPlayer player, QuestDefinition definition, Job job) {
        List<LevelChunk> chunks;
        try {
            chunks = job.preload.future().getNow(List.of());
        } catch (CompletionException exception) {
            MegaBornInChaos.LOGGER.warn("Defiled Chapel chunk preload failed", exception);
            chunks = List.of();
        }

        MegaBornInChaos.LOGGER.info(
                "Defiled Chapel chunk preload for quest {} completed in {} ms",
                definition.id(),
                elapsedMillis(job.preloadStartedNanos)
        );

        long inspectionStarted = System.nanoTime();
        boolean safe = isSafePreparedSite(level, job.current, chunks);
        logServerStep("site inspection", definition.id(), elapsedMillis(inspectionStarted));
        // On rejection the chunks are released and the job goes back to probing, continuing from
        // the next attempt index.
        if (!safe) {
            AuthoredLocationChunkService.release(level, job.preload);
            job.preload = null;
            job.current = null;
            MegaBornInChaos.LOGGER.info(
                    "Rejected Defiled Chapel candidate {} because its exact footprint intersects authored blocks or a structure",
                    job.acceptedCandidateCount
            );
            return;
        }

        long planStarted = System.nanoTime();
        // The preload handle stays held while building and is released only in the finishing step.
        job.placements = createPlacements(job.current.gate());
        job.placementIndex = 0;
        job.buildStartedNanos = System.nanoTime();
        logServerStep("placement plan", definition.id(), elapsedMillis(planStarted));
        MegaBornInChaos.LOGGER.info("Prepared {} block placements for authored Defiled Chapel of {}", job.placements.size(), player.getGameProfile().getName());
    }

    /**
     * Writes placements in list order, at most 1000 per call, resuming from placementIndex. A
     * 2500-entry plan takes three calls: 0–999, 1000–1999 and 2000–2499. Because entries are
     * applied in order, a later entry for the same position overwrites an earlier one.
     */
    private static void applyPlacementSlice(ServerLevel level, ServerPlayer player, QuestDefinition definition, Job job) {
        long sliceStarted = System.nanoTime();
        int end = Math.min(job.placementIndex + PLACEMENTS_PER_TICK, job.placements.size());
        for (int index = job.placementIndex; index < end; index++) {
            BlockPlacement placement = job.placements.get(index);
            // Clients are updated without per-block neighbour notification.
            level.setBlock(placement.position(), placement.state(), Block.UPDATE_CLIENTS);
        }
        job.placementIndex = end;

        long sliceElapsed = elapsedMillis(sliceStarted);
        if (sliceElapsed >= WARN_SERVER_STEP_MILLIS) {
            MegaBornInChaos.LOGGER.warn(
                    "Slow Defiled Chapel placement slice for quest {}: {} ms ({} / {})",
                    definition.id(),
                    sliceElapsed,
                    end,
                    job.placements.size()
            );
        }
        // Not finished yet; the next budgeted tick continues from the saved index.
        if (job.placementIndex < job.placements.size()) {
            return;
        }

        // Runs once, after the last slice. Any RuntimeException, including a missing firelight
        // entity type, drops the job and sends the failure message without recording a cooldown.
        // The finally block releases the chunks in both cases.
        try {
            placeFixtures(level, job.current.gate());
            QuestTarget gate = targetAt(level, job.current.gate());
            // Each target is set only if its quest is still active at completion time.
            if (QuestProgress.status(player, definition.id()) == QuestStatus.ACTIVE) {
                QuestProgress.setTarget(player, definition.id(), gate);
            }
            if (QuestProgress.status(player, DefiledChapelLocationProvider.BOSS_QUEST) == QuestStatus.ACTIVE) {
                // The boss quest gets an anchor derived from the gate, and its previous entity
                // binding is cleared.
                QuestTarget bossAnchor = DefiledChapelLocationProvider.bossAnchor(gate);
                QuestProgress.setHuntAnchor(player, DefiledChapelLocationProvider.BOSS_QUEST, bossAnchor);
                QuestProgress.updateTargetEntityPosition(player, DefiledChapelLocationProvider.BOSS_QUEST, bossAnchor);
                QuestProgress.clearTargetEntityBinding(player, DefiledChapelLocationProvider.BOSS_QUEST);
            }

            // Removed before syncing, so isPending already reports false when clients receive the
            // update.
            JOBS.remove(job.key);
            MegaBornInChaos.LOGGER.info(
                    "Completed authored Defiled Chapel for {} at {} {} {} in {} ms",
                    player.getGameProfile().getName(),
                    gate.x(),
                    gate.y(),
                    gate.z(),
                    elapsedMillis(job.buildStartedNanos)
            );
            QuestService.syncAll(player, "@megacore.translate:message.megabic.chapel.ready");
        } catch (RuntimeException exception) {
            JOBS.remove(job.key);
            MegaBornInChaos.LOGGER.error("Could not finalize authored Defiled Chapel for quest {}", definition.id(), exception);
            QuestService.syncAll(player, "@megacore.translate:message.megabic.chapel.failed");
        } finally {
            AuthoredLocationChunkService.release(level, job.preload);
            job.preload = null;
        }
    }

    /**
     * Maps an attempt index to a chunk on a spiral around the origin. The seed combines the world
     * seed, the player UUID, the location id hash and the origin, and the random source is rebuilt
     * on each call. Every attempt of a job therefore shares one base rotation, and pass 1 adds 0.5
     * radians to it. With maximumDistance 1200 the radii range from 320 to 1088: ordinal 0 gives
     * 320 + round(√(0.5/180) × 768) = 360, and ordinal 179 gives 1087.
     */
    private static ChunkPos candidateChunk(ServerLevel level, Job job, int attempt) {
        int minimumRadius = Math.min(MINIMUM_TRAVEL_BLOCKS, job.maximumDistance / 3);
        int maximumRadius = job.maximumDistance - SITE_MARGIN_BLOCKS;
        RandomSource random = RandomSource.create(
                level.getSeed()
                        ^ job.key.playerId().getMostSignificantBits()
                        ^ job.key.playerId().getLeastSignificantBits()
                        ^ DefiledChapelLocationProvider.DEFILED_CHAPEL.hashCode()
                        ^ job.origin.asLong()
        );
        int pass = attempt / GENERATION_ATTEMPTS_PER_PASS;
        int ordinal = attempt % GENERATION_ATTEMPTS_PER_PASS;
        double rotation = random.nextDouble() * Math.PI * 2.0D + pass * 0.5D;
        double normalized = (ordinal + 0.5D) / GENERATION_ATTEMPTS_PER_PASS;
        // The square root spreads ordinals roughly evenly by area, so outer rings get more
        // candidates than inner ones.
        int radius = minimumRadius + (int) Math.round(Math.sqrt(normalized) * (maximumRadius - minimumRadius));
        double angle = rotation + ordinal * GOLDEN_ANGLE_RADIANS;
        int rawX = job.origin.getX() + (int) Math.round(Math.cos(angle) * radius);
        int rawZ = job.origin.getZ() + (int) Math.round(Math.sin(angle) * radius);
        return new ChunkPos(BlockPos.containing(rawX, job.origin.getY(), rawZ));
    }

    /**
     * Samples the generator's predicted surface at 12 points, X offsets −20/0/20 by Z offsets
     * −24/0/18/38, without loading chunks. Heights 70..79 give relief 9 and pass in the standard
     * pass with floor 79; heights 70..85 give relief 15 and pass only in the relaxed pass.
     */
    private static BlockPos terrainCandidate(ChunkGenerator generator, RandomState randomState, ServerLevel level, int x, int z, int maximumRelief) {
        int minimumHeight = Integer.MAX_VALUE;
        int maximumHeight = Integer.MIN_VALUE;
        for (int offsetX : new int[]{-20, 0, 20}) {
            for (int offsetZ : new int[]{-24, 0, 18, 38}) {
                int height = generator.getFirstOccupiedHeight(
                        x + offsetX,
                        z + offsetZ,
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        level,
                        randomState
                );
                minimumHeight = Math.min(minimumHeight, height);
                maximumHeight = Math.max(maximumHeight, height);
            }
        }

        // The floor sits at the highest sampled height so no sampled terrain rises above it.
        int floorY = maximumHeight;
        // QuartPos.fromBlock converts block coordinates to 4-block biome cells; the biome is read
        // at the arena centre (Z + 18) at floor height.
        Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(x),
                QuartPos.fromBlock(floorY),
                QuartPos.fromBlock(z + 18),
                randomState.sampler()
        );
        if (maximumHeight - minimumHeight <= maximumRelief
                && floorY > generator.getSeaLevel() + 1
                && floorY + 9 < level.getMaxBuildHeight()
                && !biome.is(BiomeTags.IS_OCEAN)
                && !biome.is(BiomeTags.IS_RIVER)) {
            return new BlockPos(x, floorY, z);
        }
        return null;
    }

    /**
     * Builds the footprint box around the gate and lists every chunk it touches. For a gate at
     * (100, 70, 200), X 77..123 gives chunks 4..7 and Z 172..242 gives chunks 10..15, so 24
     * chunks. floorDiv keeps negative coordinates in the right chunk, so −1 maps to chunk −1.
     */
    private static SiteCandidate candidateAt(BlockPos gate) {
        BoundingBox footprint = new BoundingBox(
                gate.getX() + FOOTPRINT_MIN_X,
                gate.getY() - 6,
                gate.getZ() + FOOTPRINT_MIN_Z,
                gate.getX() + FOOTPRINT_MAX_X,
                gate.getY() + 8,
                gate.getZ() + FOOTPRINT_MAX_Z
        );
        int minimumChunkX = Math.floorDiv(footprint.minX(), 16);
        int maximumChunkX = Math.floorDiv(footprint.maxX(), 16);
        int minimumChunkZ = Math.floorDiv(footprint.minZ(), 16);
        int maximumChunkZ = Math.floorDiv(footprint.maxZ(), 16);
        List<ChunkPos> chunks = new ArrayList<>();
        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                chunks.add(new ChunkPos(chunkX, chunkZ));
            }
        }
        return new SiteCandidate(gate, footprint, List.copyOf(chunks));
    }

    /**
     * Checks run from cheapest to most costly. The chunk count must match, with no surface water,
     * no structure, no block entity inside the box and every required chunk present; only then
     * comes the full block scan of about 47 × 15 × 71 = 50,055 positions.
     */
    private static boolean isSafePreparedSite(ServerLevel level, SiteCandidate candidate, List<LevelChunk> loadedChunks) {
        if (loadedChunks.size() != candidate.affectedChunks().size()
                || AuthoredSurfaceSiteRules.hasSurfaceWater(level, candidate.footprint())
                || AuthoredSurfaceSiteRules.intersectsStructure(level, loadedChunks, candidate.footprint())) {
            return false;
        }

        Map<Long, LevelChunk> byPosition = new HashMap<>();
        for (LevelChunk chunk : loadedChunks) {
            byPosition.put(chunk.getPos().toLong(), chunk);
            // Block entity map keys are positions, so a chest or spawner already inside the box
            // rejects the site.
            if (chunk.getBlockEntities().keySet().stream().anyMatch(candidate.footprint()::isInside)) {
                return false;
            }
        }

        // Matching counts alone do not prove each needed chunk arrived, so every position is
        // checked explicitly.
        for (ChunkPos position : candidate.affectedChunks()) {
            if (!byPosition.containsKey(position.toLong())) {
                return false;
            }
        }

        return !containsConstructionBlocks(level, candidate.footprint());
    }

    /**
     * Returns true at the first block that suggests existing built content, such as planks, doors,
     * rails, bricks, glass, spawners or chests.
     */
    private static boolean containsConstructionBlocks(ServerLevel level, BoundingBox footprint) {
        for (BlockPos position : BlockPos.betweenClosed(
                footprint.minX(),
                footprint.minY(),
                footprint.minZ(),
                footprint.maxX(),
                footprint.maxY(),
                footprint.maxZ()
        )) {
            BlockState state = level.getBlockState(position);
            Block block = state.getBlock();
            if (state.is(BlockTags.PLANKS)
                    || state.is(BlockTags.FENCES)
                    || state.is(BlockTags.DOORS)
                    || state.is(BlockTags.TRAPDOORS)
                    || state.is(BlockTags.BEDS)
                    || state.is(BlockTags.RAILS)
                    || state.is(BlockTags.WOOL)
                    || block == Blocks.COBBLESTONE
                    || block == Blocks.MOSSY_COBBLESTONE
                    || block == Blocks.STONE_BRICKS
                    || block == Blocks.BRICKS
                    || block == Blocks.GLASS
                    || block == Blocks.GLASS_PANE
                    || block == Blocks.IRON_BARS
                    || block == Blocks.SPAWNER
                    || block == Blocks.CHEST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order is significant because later placements overwrite earlier ones. The court (gate Z
     * −22..0) and the arena (centred 18 blocks past the gate) both clear air over the gate row, so
     * the arch must come after them. The well and pads then overwrite parts of the arena floor.
     */
    private static List<BlockPlacement> createPlacements(BlockPos gate) {
        List<BlockPlacement> placements = new ArrayList<>();
        BlockPos arena = gate.offset(0, 0, 18);
        buildApproachCourt(placements, gate);
        buildArena(placements, arena);
        buildGateArch(placements, gate);
        buildRitualWell(placements, arena);
        for (BlockPos pad : List.of(arena.offset(8, 0, 0), arena.offset(-8, 0, 0), arena.offset(0, 0, 8), arena.offset(0, 0, -8))) {
            buildTeleportPad(placements, pad);
        }
        for (BlockPos cover : List.of(arena.offset(7, 0, 7), arena.offset(-7, 0, 7), arena.offset(7, 0, -7), arena.offset(-7, 0, -7))) {
            buildBrokenCover(placements, cover);
        }
        buildFireHazards(placements, arena);
        // Returned as an immutable list, so slices read a fixed plan.
        return List.copyOf(placements);
    }

    /**
     * Produces the same layout as the world build, converted to the placement type of
     * AuthoredDungeonBuildEngine.
     */
    static List<AuthoredDungeonBuildEngine.Placement> createInstancePlacements(BlockPos gate) {
        List<AuthoredDungeonBuildEngine.Placement> result = new ArrayList<>();
        for (BlockPlacement placement : createPlacements(gate)) {
            result.add(new AuthoredDungeonBuildEngine.Placement(placement.position(), placement.state()));
        }
        return List.copyOf(result);
    }

    /**
     * Lays a 19 × 23 paved court, X −9..9 and Z −22..0. The side walls and the far row get walls
     * with a 5-block entrance at |X| ≤ 2; the gate row at Z 0 stays open. Walls are 3 high, or 4
     * where |X + Z| is a multiple of 7; for example X 9, Z −2 gives 7, so height 4.
     */
    private static void buildApproachCourt(List<BlockPlacement> placements, BlockPos gate) {
        for (int offsetX = -9; offsetX <= 9; offsetX++) {
            for (int offsetZ = -22; offsetZ <= 0; offsetZ++) {
                BlockPos floor = gate.offset(offsetX, -1, offsetZ);
                addFoundationAndAir(placements, floor, pathState(floor));
                boolean boundary = Math.abs(offsetX) == 9 || offsetZ == -22;
                boolean entranceGap = offsetZ == -22 && Math.abs(offsetX) <= 2;
                if (boundary && !entranceGap) {
                    int height = 3 + (Math.abs(offsetX + offsetZ) % 7 == 0 ? 1 : 0);
                    for (int y = 1; y <= height; y++) {
                        // Wall blocks come after their column's air clearing, so they overwrite
                        // it.
                        placements.add(new BlockPlacement(floor.above(y), wallState(floor.above(y))));
                    }
                }
            }
        }
        for (BlockPos brazier : List.of(gate.offset(-7, 0, -18), gate.offset(7, 0, -18), gate.offset(-7, 0, -5), gate.offset(7, 0, -5))) {
            placements.add(new BlockPlacement(brazier, Blocks.SOUL_CAMPFIRE.defaultBlockState()));
        }
    }

    /**
     * Paves a disc with radius scaled to 18 and keeps cells where (x/18)² + (z/18)² ≤ 1.08. Cells
     * at 0.82 or more become wall, 4 high, or 6 high where (31x + 17z) mod 9 is 0. For example
     * (18, 0) scores 1.0 and becomes wall, (15, 0) scores 0.69 and stays floor, and (19, 0) scores
     * 1.11 and is skipped.
     */
    private static void buildArena(List<BlockPlacement> placements, BlockPos arena) {
        for (int offsetX = -19; offsetX <= 19; offsetX++) {
            for (int offsetZ = -19; offsetZ <= 19; offsetZ++) {
                double distance = square(offsetX / 18.0D) + square(offsetZ / 18.0D);
                if (distance > 1.08D) {
                    continue;
                }

                BlockPos floor = arena.offset(offsetX, -1, offsetZ);
                addFoundationAndAir(placements, floor, floorState(floor));
                if (distance >= 0.82D && !isArenaEntranceGap(offsetX, offsetZ)) {
                    int height = 4;
                    if (Math.floorMod(offsetX * 31 + offsetZ * 17, 9) == 0) {
                        height = 6;
                    }
                    for (int y = 1; y <= height; y++) {
                        placements.add(new BlockPlacement(floor.above(y), wallState(floor.above(y))));
                    }
                }
            }
        }
    }

    /**
     * Writes 33 placements per column: deepslate from 24 below up to just under the floor, then
     * the floor block, then 8 blocks of air above to clear terrain and plants.
     */
    private static void addFoundationAndAir(List<BlockPlacement> placements, BlockPos floor, BlockState floorState) {
        for (int depth = FOUNDATION_DEPTH; depth >= 1; depth--) {
            placements.add(new BlockPlacement(floor.below(depth), Blocks.DEEPSLATE.defaultBlockState()));
        }
        placements.add(new BlockPlacement(floor, floorState));
        for (int y = 1; y <= 8; y++) {
            placements.add(new BlockPlacement(floor.above(y), Blocks.AIR.defaultBlockState()));
        }
    }

    /**
     * Two 7-high pillars at X ±3 with a chiseled block at Y 3 and a lintel row at Y 5, then a
     * 3-wide, 4-high opening cut through X −1..1.
     */
    private static void buildGateArch(List<BlockPlacement> placements, BlockPos gate) {
        for (int side : new int[]{-3, 3}) {
            for (int y = 0; y <= 6; y++) {
                placements.add(new BlockPlacement(
                        gate.offset(side, y, 0),
                        y == 3 ? Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState() : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                ));
            }
        }
        for (int offsetX = -3; offsetX <= 3; offsetX++) {
            placements.add(new BlockPlacement(gate.offset(offsetX, 5, 0), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()));
        }
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int y = 0; y <= 3; y++) {
                placements.add(new BlockPlacement(gate.offset(offsetX, y, 0), Blocks.AIR.defaultBlockState()));
            }
        }
    }

    /**
     * A 7 × 7 floor inlay in rings, using Chebyshev distance: gilded on ring 3, bricks on ring 2,
     * chiseled on rings 0–1. It adds corner campfires and a 5-high air column at the centre.
     */
    private static void buildRitualWell(List<BlockPlacement> placements, BlockPos arena) {
        for (int offsetX = -3; offsetX <= 3; offsetX++) {
            for (int offsetZ = -3; offsetZ <= 3; offsetZ++) {
                int ring = Math.max(Math.abs(offsetX), Math.abs(offsetZ));
                BlockPos floor = arena.offset(offsetX, -1, offsetZ);
                BlockState state = ring == 3
                        ? Blocks.GILDED_BLACKSTONE.defaultBlockState()
                        : ring == 2
                        ? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                        : Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
                placements.add(new BlockPlacement(floor, state));
            }
        }
        for (BlockPos fire : List.of(arena.offset(-3, 0, -3), arena.offset(3, 0, -3), arena.offset(-3, 0, 3), arena.offset(3, 0, 3))) {
            placements.add(new BlockPlacement(fire, Blocks.SOUL_CAMPFIRE.defaultBlockState()));
        }
        for (int y = 0; y <= 4; y++) {
            placements.add(new BlockPlacement(arena.above(y), Blocks.AIR.defaultBlockState()));
        }
    }

    /**
     * A 3 × 3 pad with a lodestone at the centre and crying obsidian around it, clearing 4 blocks
     * of air above each cell.
     */
    private static void buildTeleportPad(List<BlockPlacement> placements, BlockPos center) {
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                BlockPos floor = center.offset(offsetX, -1, offsetZ);
                placements.add(new BlockPlacement(floor, offsetX == 0 && offsetZ == 0 ? Blocks.LODESTONE.defaultBlockState() : Blocks.CRYING_OBSIDIAN.defaultBlockState()));
                for (int y = 1; y <= 4; y++) {
                    placements.add(new BlockPlacement(floor.above(y), Blocks.AIR.defaultBlockState()));
                }
            }
        }
    }

    /**
     * Three bricks wide, and each column's top Y is 2 + (X offset + centre X + centre Z) mod 3,
     * topped with a cracked block. With a centre sum of 10 and X offset −1, floorMod(9, 3) = 0, so
     * the column fills Y 0..2.
     */
    private static void buildBrokenCover(List<BlockPlacement> placements, BlockPos center) {
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            int height = 2 + Math.floorMod(offsetX + center.getX() + center.getZ(), 3);
            for (int y = 0; y <= height; y++) {
                placements.add(new BlockPlacement(
                        center.offset(offsetX, y, 0),
                        y == height ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState() : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                ));
            }
        }
    }

    /**
     * Four campfires on magma at (±13, ±5) and four 5-high brick pillars at (±15, ±9), each topped
     * with a lightning rod.
     */
    private static void buildFireHazards(List<BlockPlacement> placements, BlockPos arena) {
        for (BlockPos fire : List.of(arena.offset(-13, 0, -5), arena.offset(13, 0, -5), arena.offset(-13, 0, 5), arena.offset(13, 0, 5))) {
            placements.add(new BlockPlacement(fire.below(), Blocks.MAGMA_BLOCK.defaultBlockState()));
            placements.add(new BlockPlacement(fire, Blocks.SOUL_CAMPFIRE.defaultBlockState()));
        }
        for (BlockPos rod : List.of(arena.offset(-15, 0, -9), arena.offset(15, 0, -9), arena.offset(-15, 0, 9), arena.offset(15, 0, 9))) {
            for (int y = 0; y <= 4; y++) {
                placements.add(new BlockPlacement(rod.above(y), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()));
            }
            placements.add(new BlockPlacement(rod.above(5), Blocks.LIGHTNING_ROD.defaultBlockState()));
        }
    }

    /**
     * Writes directly to the world after the plan is applied. It adds a marker block under each of
     * four defender spots, two in the court at X ∓6, Z −12 and two in the arena at X ±13. It
     * throws IllegalStateException before placing anything if the firelight type is not
     * registered.
     */
    private static void placeFixtures(ServerLevel level, BlockPos gate) {
        Optional<EntityType<?>> firelight = BuiltInRegistries.ENTITY_TYPE.getOptional(FIRELIGHT);
        if (firelight.isEmpty()) {
            throw new IllegalStateException("Born in Chaos firelight entity is unavailable");
        }

        BlockPos arena = gate.offset(0, 0, 18);
        BlockPos zombieSpawner = gate.offset(-6, 0, -12);
        level.setBlock(zombieSpawner.below(), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        DungeonFixtureService.placeDefenders(
                level,
                zombieSpawner,
                EntityType.ZOMBIE_VILLAGER,
                DungeonFixtureService.CHAPEL_APPROACH_DEFENDERS,
                new ItemStack(Blocks.CARVED_PUMPKIN)
        );

        BlockPos firelightSpawner = gate.offset(6, 0, -12);
        level.setBlock(firelightSpawner.below(), Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        DungeonFixtureService.placeDefenders(
                level,
                firelightSpawner,
                firelight.get(),
                DungeonFixtureService.CHAPEL_APPROACH_DEFENDERS
        );

        for (BlockPos spawner : List.of(arena.offset(-13, 0, 0), arena.offset(13, 0, 0))) {
            level.setBlock(spawner.below(), Blocks.GILDED_BLACKSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            DungeonFixtureService.placeDefenders(
                    level,
                    spawner,
                    firelight.get(),
                    DungeonFixtureService.CHAPEL_ARENA_DEFENDERS
            );
        }
    }

    static void placeInstanceFixtures(ServerLevel level, BlockPos gate) {
        placeFixtures(level, gate);
    }

    /**
     * Cells with Z ≤ −16 and |X| ≤ 3 get no wall, leaving a 7-wide arena opening on the gate side.
     */
    private static boolean isArenaEntranceGap(int offsetX, int offsetZ) {
        return offsetZ <= -16 && Math.abs(offsetX) <= 3;
    }

    /**
     * Deterministic per position, so the same gate always yields the same floor. The buckets give
     * 18 cracked, 16 basalt, 18 soul soil, 20 deepslate tile and 28 brick out of 100 residues.
     */
    private static BlockState floorState(BlockPos position) {
        int variant = Math.floorMod(Long.hashCode(position.asLong() * 31L), 100);
        if (variant < 18) {
            return Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        }
        if (variant < 34) {
            return Blocks.POLISHED_BASALT.defaultBlockState();
        }
        if (variant < 52) {
            return Blocks.SOUL_SOIL.defaultBlockState();
        }
        if (variant < 72) {
            return Blocks.DEEPSLATE_TILES.defaultBlockState();
        }
        return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    }

    private static BlockState pathState(BlockPos position) {
        // floorMod keeps the residue in 0..6: residue 0 gives crying obsidian, 1–2 cracked bricks
        // and 3–6 plain bricks.
        int variant = Math.floorMod(Long.hashCode(position.asLong()), 7);
        if (variant == 0) {
            return Blocks.CRYING_OBSIDIAN.defaultBlockState();
        }
        return variant <= 2 ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState();
    }

    private static BlockState wallState(BlockPos position) {
        // Bucket widths are 22 cracked, 20 deepslate bricks, 16 chiseled and 42 polished bricks
        // out of 100 residues.
        int variant = Math.floorMod(Long.hashCode(position.asLong() * 17L), 100);
        if (variant < 22) {
            return Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        }
        if (variant < 42) {
            return Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        }
        if (variant < 58) {
            return Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
        }
        return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    }

    /**
     * Returns false when the player is offline or the quest does not use this authored location.
     * Because both branches require the quest to be tracked, switching the tracked quest cancels
     * the job on the next tick.
     */
    private static boolean isStillRequired(ServerPlayer player, QuestDefinition definition) {
        if (player == null
                || definition == null
                || definition.location() == null
                || !DefiledChapelLocationProvider.DEFILED_CHAPEL.equals(definition.location().authoredLocation())) {
            return false;
        }

        ResourceLocation tracked = QuestProgress.trackedQuestId(player);
        // Needed while this quest is active and tracked, or while the tracked boss quest is active
        // and not yet awaiting its NPC turn-in.
        return QuestProgress.status(player, definition.id()) == QuestStatus.ACTIVE
                && definition.id().equals(tracked)
                || QuestProgress.status(player, DefiledChapelLocationProvider.BOSS_QUEST) == QuestStatus.ACTIVE
                && !QuestService.isAwaitingNpcTurnIn(player, DefiledChapelLocationProvider.BOSS_QUEST)
                && DefiledChapelLocationProvider.BOSS_QUEST.equals(tracked);
    }

    /**
     * Releases held chunks only if the dimension is still loaded; it removes the job but leaves
     * any failure cooldown in place.
     */
    private static void cancelJob(MinecraftServer server, Job job) {
        ServerLevel level = server.getLevel(job.dimension);
        if (level != null && job.preload != null) {
            AuthoredLocationChunkService.release(level, job.preload);
        }

        JOBS.remove(job.key);
    }

    /**
     * Records a 1200-tick cooldown at the job's origin. The player is looked up before cancelling
     * so the no-space message can still be sent if they are online.
     */
    private static void fail(MinecraftServer server, Job job, String reason) {
        MegaBornInChaos.LOGGER.warn("Authored Defiled Chapel failed for quest {}: {}", job.key.questId(), reason);
        FAILED_SEARCHES.put(job.key, new FailedSearch(job.origin, server.getTickCount() + FAILURE_RETRY_TICKS));
        ServerPlayer player = server.getPlayerList().getPlayer(job.key.playerId());
        cancelJob(server, job);
        if (player != null) {
            QuestService.syncAll(player, "@megacore.translate:message.megabic.chapel.no_space");
        }
    }

    /**
     * Steps of 50 ms or more are logged as warnings, and faster ones at info level.
     */
    private static void logServerStep(String step, ResourceLocation questId, long millis) {
        if (millis >= WARN_SERVER_STEP_MILLIS) {
            MegaBornInChaos.LOGGER.warn("Slow Defiled Chapel {} for quest {}: {} ms", step, questId, millis);
        } else {
            MegaBornInChaos.LOGGER.info("Defiled Chapel {} for quest {} took {} ms", step, questId, millis);
        }
    }

    private static QuestTarget targetAt(ServerLevel level, BlockPos position) {
        return new QuestTarget(level.dimension().location(), position.getX(), position.getY(), position.getZ());
    }

    /**
     * Integer division truncates, so 49.9 ms reports as 49.
     */
    private static long elapsedMillis(long startedNanos) {
        return (System.nanoTime() - startedNanos) / 1_000_000L;
    }

    private static double square(double value) {
        return value * value;
    }

    private record JobKey(UUID playerId, ResourceLocation questId) {
    }

    private record FailedSearch(BlockPos origin, int retryAfterTick) {
    }

    private record SiteCandidate(BlockPos gate, BoundingBox footprint, List<ChunkPos> affectedChunks) {
    }

    private record BlockPlacement(BlockPos position, BlockState state) {
    }

    /**
     * Mutable per-job state; tick() chooses the phase from which fields are set.
     */
    private static final class Job {
        private final JobKey key;
        private final ResourceKey<Level> dimension;
        private final BlockPos origin;
        private final int maximumDistance;
        private final long startAfterTick;
        /**
         * Packed chunk positions already probed, so duplicate spiral points are skipped.
         */
        private final Set<Long> visitedCandidateChunks = new HashSet<>();
        /**
         * Counts every attempt, including skipped and rejected ones; this is what reaching 360
         * measures.
         */
        private int candidateAttempt;
        /**
         * Used only in log messages.
         */
        private int acceptedCandidateCount;
        /**
         * Non-null from the start of a preload until the site is rejected or the build ends.
         */
        private SiteCandidate current;
        /**
         * Non-null from preload start until release.
         */
        private AuthoredLocationChunkService.PreloadHandle preload;
        private long preloadStartedNanos;
        /**
         * Non-null once a site is accepted; placementIndex is the next entry to write.
         */
        private List<BlockPlacement> placements;
        private int placementIndex;
        private long buildStartedNanos;

        private Job(JobKey key, ResourceKey<Level> dimension, BlockPos origin, int maximumDistance, long startAfterTick) {
            this.key = key;
            this.dimension = dimension;
            this.origin = origin;
            this.maximumDistance = maximumDistance;
            this.startAfterTick = startAfterTick;
        }
    }
}
