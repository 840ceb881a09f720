/*
 * Builds a large authored citadel for one player's quest as a queued job that the server tick
 * advances in stages. A request stores a Job keyed by player and quest. After a start delay, tick
 * samples up to sixteen terrain candidates in a ring around the origin. It then preloads one
 * candidate's chunks at a time through the chunk service and inspects the loaded site for water,
 * structures, block entities and built blocks. The first candidate that passes gets a full
 * placement list, written at most 900 blocks per tick; then defender fixtures are placed and the
 * quest target and boss anchor are set. Each stage except the wait on a running preload needs a
 * claim from the shared work budget, and jobs leave the shared JOBS map on completion, failure or
 * cancellation.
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

/** Places the large authored Harvest Citadel over several ticks. */
public final class HarvestCitadelBuildService {
    /**
     * Namespaced registry ids resolved at build time. The three defender ids are used by
     * placeFixtures, and the block id becomes the centre piece of the altar. A missing
     * registration throws IllegalStateException instead of being skipped.
     */
    private static final ResourceLocation PUMPKIN_DUNCE = ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "pumpkin_dunce");
    private static final ResourceLocation PUMPKINHEAD = ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "pumpkinhead");
    private static final ResourceLocation PUMPKIN_BRUISER = ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "pumpkin_bruiser");
    private static final ResourceLocation INFERNAL_PUMPKIN = ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "infernal_evil_pumpkin");
    /**
     * Game ticks between the request and the first terrain search, compared against level game
     * time in tick.
     */
    private static final long START_DELAY_TICKS = 20L;
    /**
     * Upper bound on spiral sample points per search. The loop stops earlier once MAX_CANDIDATES
     * sites are found, and a sample that lands in an already visited chunk still uses up an
     * attempt.
     */
    private static final int GENERATION_ATTEMPTS = 180;
    private static final int MAX_CANDIDATES = 16;
    /**
     * Preferred inner ring radius, capped at a third of the maximum distance: with maximumDistance
     * 600 the inner radius is min(320, 200) = 200.
     */
    private static final int MINIMUM_TRAVEL_BLOCKS = 320;
    /**
     * Gap kept between the outer ring and maximumDistance: with 600 the outer radius is 488.
     */
    private static final int SITE_MARGIN_BLOCKS = 112;
    /**
     * Block writes per tick. A plan of 20,000 placements takes 23 ticks: 22 full slices plus one
     * of 200.
     */
    private static final int PLACEMENTS_PER_TICK = 900;
    /**
     * Threshold at which step timings are logged as warnings instead of info.
     */
    private static final long WARN_SERVER_STEP_MILLIS = 50L;
    /**
     * The golden angle, about 2.4 radians. Stepping each sample by it spreads successive points
     * around the origin without them lining up along spokes.
     */
    private static final double GOLDEN_ANGLE_RADIANS = Math.PI * (3.0D - Math.sqrt(5.0D));
    /**
     * Footprint offsets from the gate. The build runs from the gate arch at z −28 to the back of
     * the arena at 42 + 27 = 69 and out to towers at x ±20, so the box adds a little slack. It is
     * 61 blocks wide and 105 deep.
     */
    private static final int FOOTPRINT_MIN_X = -30;
    private static final int FOOTPRINT_MAX_X = 30;
    private static final int FOOTPRINT_MIN_Z = -32;
    private static final int FOOTPRINT_MAX_Z = 72;

    /**
     * Active jobs keyed by player and quest. Insertion order means tick visits older requests
     * first. This is plain static state with no locking.
     */
    private static final Map<JobKey, Job> JOBS = new LinkedHashMap<>();

    private HarvestCitadelBuildService() {
    }

    /**
     * Queues a build and returns false when the player already has a job for this quest, so
     * repeated requests never stack. The origin is stored as an immutable copy so a mutable
     * BlockPos passed in cannot shift the search afterwards.
     */
    static boolean request(ServerLevel level, ServerPlayer player, QuestDefinition definition,
                           BlockPos origin, int maximumDistance) {
        JobKey key = new JobKey(player.getUUID(), definition.id());
        if (JOBS.containsKey(key)) {
            return false;
        }
        JOBS.put(key, new Job(key, level.dimension(), origin.immutable(), maximumDistance,
                level.getGameTime() + START_DELAY_TICKS));
        MegaBornInChaos.LOGGER.info("Queued authored Harvest Citadel for quest {} and player {}",
                definition.id(), player.getGameProfile().getName());
        return true;
    }

    /**
     * True from queueing until completion, failure or cancellation removes the entry.
     */
    static boolean isPending(UUID playerId, ResourceLocation questId) {
        return JOBS.containsKey(new JobKey(playerId, questId));
    }

    /**
     * Advances each job by at most one stage per call. The value list is copied first because
     * cancelJob and completion remove entries during the loop. For each job, the checks run in
     * this order: drop it if the player, quest, level or tracking no longer warrant it, or if a
     * target already exists; otherwise continue placing, else inspect a finished preload, else
     * start the terrain search once the start tick has passed.
     */
    public static void tick(MinecraftServer server) {
        for (Job job : new ArrayList<>(JOBS.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(job.key.playerId());
            ServerLevel level = server.getLevel(job.dimension);
            QuestDefinition definition = QuestRepository.get(job.key.questId()).orElse(null);
            // getPlayer returns null for an offline player, so a logout cancels the job here.
            if (!isStillRequired(player, definition) || level == null) {
                cancelJob(server, job);
                continue;
            }
            // A target already set for the quest means the player already has a location, so the
            // build is dropped.
            if (QuestProgress.target(player, definition.id()).isPresent()) {
                cancelJob(server, job);
                continue;
            }
            if (job.placements != null) {
                // Without a budget claim the job keeps its state and retries on a later tick.
                if (!AuthoredLocationWorkBudget.tryClaim(server)) {
                    continue;
                }
                applyPlacementSlice(level, player, definition, job);
                continue;
            }
            if (job.preload != null) {
                // A preload still in flight waits without spending budget.
                if (!job.preload.future().isDone()) {
                    continue;
                }
                if (!AuthoredLocationWorkBudget.tryClaim(server)) {
                    continue;
                }
                inspectPreparedCandidate(level, player, definition, job);
                continue;
            }
            // The delay check comes before the claim, so waiting jobs never consume budget.
            if (level.getGameTime() < job.startAfterTick
                    || !AuthoredLocationWorkBudget.tryClaim(server)) {
                continue;
            }
            prepareCandidatesAndPreload(level, player, definition, job);
        }
    }

    public static void cancel(MinecraftServer server, UUID playerId, ResourceLocation questId) {
        Job job = JOBS.get(new JobKey(playerId, questId));
        if (job != null) {
            cancelJob(server, job);
        }
    }

    public static void cancelPlayer(MinecraftServer server, UUID playerId) {
        for (Job job : new ArrayList<>(JOBS.values())) {
            if (job.key.playerId().equals(playerId)) {
                cancelJob(server, job);
            }
        }
    }

    public static void reset() {
        JOBS.clear();
    }

    private static void prepareCandidatesAndPreload(ServerLevel level, ServerPlayer player,
                                                    QuestDefinition definition, Job job) {
        long started = System.nanoTime();
        // The candidate search runs synchronously within this tick, which is why it is timed and
        // logged.
        job.candidates = findTerrainCandidates(level, job.origin, job.maximumDistance, player.getUUID());
        logServerStep("terrain candidate preparation", definition.id(), elapsedMillis(started));
        if (job.candidates.isEmpty()) {
            fail(level.getServer(), job, "no flat dry terrain candidate");
            return;
        }
        // Candidates exist, so the first one's chunks start loading now.
        startNextPreload(level, definition, job);
    }

    /**
     * Moves to the next untried candidate and starts its chunk preload. candidateIndex is advanced
     * after reading, so it counts candidates tried and the log reads 1/16 for the first. Running
     * out of candidates ends the job through fail.
     */
    private static void startNextPreload(ServerLevel level, QuestDefinition definition, Job job) {
        if (job.candidateIndex >= job.candidates.size()) {
            fail(level.getServer(), job, "all prepared sites intersect existing structures or builds");
            return;
        }
        job.current = job.candidates.get(job.candidateIndex++);
        job.preloadStartedNanos = System.nanoTime();
        job.preload = AuthoredLocationChunkService.preload(level, job.current.affectedChunks());
        MegaBornInChaos.LOGGER.info("Started preload of {} Harvest Citadel chunk(s), candidate {}/{} for quest {}",
                job.current.affectedChunks().size(), job.candidateIndex, job.candidates.size(), definition.id());
    }

    /**
     * Runs once the preload future is done. A failed future is treated as zero chunks, which the
     * size check in isSafePreparedSite rejects, so a load error moves on to the next candidate
     * instead of ending the job.
     */
    private static void inspectPreparedCandidate(ServerLevel level, ServerPlayer player,
                                                 QuestDefinition definition, Job job) {
        List<LevelChunk> chunks;
        try {
            // getNow throws CompletionException when the future completed exceptionally; the
            // empty-list default only matters if it is not done.
            chunks = job.preload.future().getNow(List.of());
        } catch (CompletionException exception) {
            MegaBornInChaos.LOGGER.warn("Harvest Citadel chunk preload failed", exception);
            chunks = List.of();
        }
        MegaBornInChaos.LOGGER.info("Harvest Citadel chunk preload for quest {} completed in {} ms", definition.id(),
                elapsedMillis(job.preloadStartedNanos));
        long inspectionStarted = System.nanoTime();
        boolean safe = isSafePreparedSite(level, job.current, chunks);
        logServerStep("site inspection", definition.id(), elapsedMillis(inspectionStarted));
        // On rejection the handle is released before the next preload replaces it, so chunks for
        // only one candidate are held at a time.
        if (!safe) {
            AuthoredLocationChunkService.release(level, job.preload);
            job.preload = null;
            job.current = null;
            startNextPreload(level, definition, job);
            return;
        }
        long planStarted = System.nanoTime();
        // The plan is built only for an accepted site. From now on tick routes the job to
        // applyPlacementSlice because placements is non-null, and the preload stays held through
        // the build.
        job.placements = createPlacements(job.current.gate());
        job.placementIndex = 0;
        job.buildStartedNanos = System.nanoTime();
        logServerStep("placement plan", definition.id(), elapsedMillis(planStarted));
        MegaBornInChaos.LOGGER.info("Prepared {} block placements for authored Harvest Citadel of {}",
                job.placements.size(), player.getGameProfile().getName());
    }

    /**
     * Writes the next slice in list order. Later entries overwrite earlier ones at the same
     * position, so the order set by createPlacements decides the final block. Only after the last
     * slice does it place fixtures, set quest targets and remove the job.
     */
    private static void applyPlacementSlice(ServerLevel level, ServerPlayer player,
                                            QuestDefinition definition, Job job) {
        long started = System.nanoTime();
        int end = Math.min(job.placementIndex + PLACEMENTS_PER_TICK, job.placements.size());
        for (int index = job.placementIndex; index < end; index++) {
            BlockPlacement placement = job.placements.get(index);
            // UPDATE_CLIENTS sends each change to clients but leaves out the neighbour-update
            // flag, so writes do not trigger updates in adjacent blocks.
            level.setBlock(placement.position(), placement.state(), Block.UPDATE_CLIENTS);
        }
        job.placementIndex = end;
        long elapsed = elapsedMillis(started);
        if (elapsed >= WARN_SERVER_STEP_MILLIS) {
            MegaBornInChaos.LOGGER.warn("Slow Harvest Citadel placement slice for quest {}: {} ms ({} / {})",
                    definition.id(), elapsed, end, job.placements.size());
        }
        // Placements remain, so the job continues next tick.
        if (job.placementIndex < job.placements.size()) {
            return;
        }
        try {
            placeFixtures(level, job.current.gate());
            QuestTarget gate = targetAt(level, job.current.gate());
            // The quest target is set only if the quest is still active at finish time.
            if (QuestProgress.status(player, definition.id()) == QuestStatus.ACTIVE) {
                QuestProgress.setTarget(player, definition.id(), gate);
            }
            // For an active boss quest the hunt anchor is derived from the gate, the tracked
            // entity position moves to it, and any earlier entity binding is cleared.
            if (QuestProgress.status(player, HarvestCitadelLocationProvider.BOSS_QUEST) == QuestStatus.ACTIVE) {
                QuestTarget bossAnchor = HarvestCitadelLocationProvider.bossAnchor(gate);
                QuestProgress.setHuntAnchor(player, HarvestCitadelLocationProvider.BOSS_QUEST, bossAnchor);
                QuestProgress.updateTargetEntityPosition(player, HarvestCitadelLocationProvider.BOSS_QUEST, bossAnchor);
                QuestProgress.clearTargetEntityBinding(player, HarvestCitadelLocationProvider.BOSS_QUEST);
            }
            JOBS.remove(job.key);
            MegaBornInChaos.LOGGER.info("Completed authored Harvest Citadel for {} at {} {} {} in {} ms",
                    player.getGameProfile().getName(), gate.x(), gate.y(), gate.z(), elapsedMillis(job.buildStartedNanos));
            QuestService.syncAll(player, "@megacore.translate:message.megabic.harvest.ready");
        } catch (RuntimeException exception) {
            JOBS.remove(job.key);
            MegaBornInChaos.LOGGER.error("Could not finalize authored Harvest Citadel for quest {}", definition.id(), exception);
            QuestService.syncAll(player, "@megacore.translate:message.megabic.harvest.failed");
        } finally {
            AuthoredLocationChunkService.release(level, job.preload);
            job.preload = null;
        }
    }

    /**
     * Samples a sunflower spiral around the origin and keeps chunk centres whose predicted terrain
     * passes terrainCandidate. The seed mixes world seed, player id, a location hash and origin,
     * so the same player and origin get the same candidate order. Radius grows with the square
     * root of progress, spreading samples evenly over the ring's area: with radii 200 to 488,
     * attempt 0 has normalized 0.5/180 ≈ 0.0028, sqrt ≈ 0.053, radius 200 + round(0.053 × 288) =
     * 215.
     */
    private static List<SiteCandidate> findTerrainCandidates(ServerLevel level, BlockPos origin,
                                                             int maximumDistance, UUID playerId) {
        // A distance of 176 or less yields an empty list, which the caller turns into a failure.
        if (maximumDistance <= 176) {
            return List.of();
        }
        int minimumRadius = Math.min(MINIMUM_TRAVEL_BLOCKS, maximumDistance / 3);
        int maximumRadius = maximumDistance - SITE_MARGIN_BLOCKS;
        RandomSource random = RandomSource.create(level.getSeed() ^ playerId.getMostSignificantBits()
                ^ playerId.getLeastSignificantBits() ^ HarvestCitadelLocationProvider.HARVEST_CITADEL.hashCode()
                ^ origin.asLong());
        // A random start angle, so candidates do not always begin in the same compass direction.
        double rotation = random.nextDouble() * Math.PI * 2.0D;
        // Heights and biomes come from the generator's noise, so the search needs no chunk loads.
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        Set<Long> visitedChunks = new HashSet<>();
        List<SiteCandidate> candidates = new ArrayList<>();
        for (int attempt = 0; attempt < GENERATION_ATTEMPTS && candidates.size() < MAX_CANDIDATES; attempt++) {
            double normalized = (attempt + 0.5D) / GENERATION_ATTEMPTS;
            int radius = minimumRadius + (int) Math.round(Math.sqrt(normalized) * (maximumRadius - minimumRadius));
            double angle = rotation + attempt * GOLDEN_ANGLE_RADIANS;
            int rawX = origin.getX() + (int) Math.round(Math.cos(angle) * radius);
            int rawZ = origin.getZ() + (int) Math.round(Math.sin(angle) * radius);
            // Only the horizontal position matters; the sample collapses to its chunk.
            ChunkPos chunk = new ChunkPos(BlockPos.containing(rawX, origin.getY(), rawZ));
            // Set.add returns false for a chunk already tried, so each chunk is evaluated once.
            if (!visitedChunks.add(chunk.toLong())) {
                continue;
            }
            // Evaluated at the chunk centre, so every gate sits 8 blocks into its chunk on both
            // axes.
            BlockPos gate = terrainCandidate(generator, randomState, level,
                    chunk.getMinBlockX() + 8, chunk.getMinBlockZ() + 8);
            if (gate != null) {
                candidates.add(candidateAt(gate));
            }
        }
        return List.copyOf(candidates);
    }

    /**
     * Samples generated height on a 3 by 4 grid spanning the footprint, x −27 to 27 and z −28 to
     * 68, and rejects spreads over 4 blocks. The floor is the highest sample, so the build sits on
     * top of the ground. Example: samples from 70 to 73 give floor 73, which passes the seaLevel +
     * 1 check when sea level is 63, as 73 > 64.
     */
    private static BlockPos terrainCandidate(ChunkGenerator generator, RandomState randomState,
                                             ServerLevel level, int x, int z) {
        int minimumHeight = Integer.MAX_VALUE;
        int maximumHeight = Integer.MIN_VALUE;
        for (int offsetX : new int[] {-27, 0, 27}) {
            for (int offsetZ : new int[] {-28, 0, 32, 68}) {
                int height = generator.getFirstOccupiedHeight(x + offsetX, z + offsetZ,
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, level, randomState);
                minimumHeight = Math.min(minimumHeight, height);
                maximumHeight = Math.max(maximumHeight, height);
            }
        }
        int floorY = maximumHeight;
        // QuartPos converts block coordinates to biome cells; the biome is read at the arena
        // centre, z + 42.
        Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(QuartPos.fromBlock(x),
                QuartPos.fromBlock(floorY), QuartPos.fromBlock(z + 42), randomState.sampler());
        // The floor also needs 12 blocks of headroom below the build limit.
        if (maximumHeight - minimumHeight > 4
                || floorY <= generator.getSeaLevel() + 1
                || floorY + 12 >= level.getMaxBuildHeight()
                || biome.is(BiomeTags.IS_OCEAN)
                || biome.is(BiomeTags.IS_RIVER)) {
            return null;
        }
        return new BlockPos(x, floorY, z);
    }

    /**
     * Builds the box from gate y − 6 to y + 8 and lists every chunk it overlaps. floorDiv keeps
     * negative coordinates in the correct chunk: x = −30 gives chunk −2, where truncation would
     * give −1. A gate at 8, 8 spans chunks x −2..2 and z −2..5, 40 chunks to preload.
     */
    private static SiteCandidate candidateAt(BlockPos gate) {
        BoundingBox footprint = new BoundingBox(gate.getX() + FOOTPRINT_MIN_X, gate.getY() - 6,
                gate.getZ() + FOOTPRINT_MIN_Z, gate.getX() + FOOTPRINT_MAX_X, gate.getY() + 8,
                gate.getZ() + FOOTPRINT_MAX_Z);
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
     * Accepts a loaded site only if all expected chunks are present and it has no surface water,
     * no structure, no block entity inside the footprint and no construction blocks. The full
     * block scan runs last, after the cheaper checks.
     */
    private static boolean isSafePreparedSite(ServerLevel level, SiteCandidate candidate,
                                              List<LevelChunk> loadedChunks) {
        // A failed preload arrives as an empty list and is rejected here.
        if (loadedChunks.size() != candidate.affectedChunks().size()) {
            return false;
        }
        if (AuthoredSurfaceSiteRules.hasSurfaceWater(level, candidate.footprint())) {
            return false;
        }
        if (AuthoredSurfaceSiteRules.intersectsStructure(level, loadedChunks, candidate.footprint())) {
            return false;
        }
        Map<Long, LevelChunk> byPosition = new HashMap<>();
        for (LevelChunk chunk : loadedChunks) {
            byPosition.put(chunk.getPos().toLong(), chunk);
            // Block entity map keys are positions, so any chest, spawner or similar inside the box
            // rejects the site.
            if (chunk.getBlockEntities().keySet().stream().anyMatch(candidate.footprint()::isInside)) {
                return false;
            }
        }
        // A matching count with a wrong chunk still fails here.
        for (ChunkPos position : candidate.affectedChunks()) {
            if (!byPosition.containsKey(position.toLong())) {
                return false;
            }
        }
        return !containsConstructionBlocks(level, candidate.footprint());
    }

    /**
     * Scans every block in the footprint, 61 × 15 × 105 = 96,075 reads, and returns at the first
     * block matching the listed tags or blocks.
     */
    private static boolean containsConstructionBlocks(ServerLevel level, BoundingBox footprint) {
        for (BlockPos position : BlockPos.betweenClosed(footprint.minX(), footprint.minY(), footprint.minZ(),
                footprint.maxX(), footprint.maxY(), footprint.maxZ())) {
            BlockState state = level.getBlockState(position);
            Block block = state.getBlock();
            if (state.is(BlockTags.PLANKS) || state.is(BlockTags.FENCES) || state.is(BlockTags.DOORS)
                    || state.is(BlockTags.TRAPDOORS) || state.is(BlockTags.BEDS)
                    || state.is(BlockTags.RAILS) || state.is(BlockTags.WOOL)
                    || block == Blocks.COBBLESTONE || block == Blocks.MOSSY_COBBLESTONE
                    || block == Blocks.STONE_BRICKS || block == Blocks.BRICKS
                    || block == Blocks.GLASS || block == Blocks.GLASS_PANE
                    || block == Blocks.IRON_BARS || block == Blocks.SPAWNER || block == Blocks.CHEST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the full ordered plan. Later placements overwrite earlier ones, so order matters. The
     * arena is laid after the causeway and replaces it where they overlap, from gate z 15 to 20.
     * The arch is placed after the outer court, so its air carving opens the front wall. The altar
     * follows the arena and replaces its centre floor.
     */
    private static List<BlockPlacement> createPlacements(BlockPos gate) {
        List<BlockPlacement> placements = new ArrayList<>();
        // The arena centre is 42 blocks behind the gate.
        BlockPos arena = gate.offset(0, 0, 42);
        // Throws before any placement is listed if the block is not registered.
        BlockState ritualPumpkin = BuiltInRegistries.BLOCK.getOptional(INFERNAL_PUMPKIN)
                .orElseThrow(() -> new IllegalStateException("Born in Chaos infernal pumpkin is unavailable"))
                .defaultBlockState();
        buildOuterCourt(placements, gate);
        buildCauseway(placements, gate);
        buildArena(placements, arena);
        buildGateArch(placements, gate.offset(0, 0, -28));
        buildTransmutationAltar(placements, arena, ritualPumpkin);
        // Watchtowers at the four arena corners, 18 blocks out on each axis.
        for (BlockPos tower : List.of(arena.offset(-18, 0, -17), arena.offset(18, 0, -17),
                arena.offset(-18, 0, 17), arena.offset(18, 0, 17))) {
            buildWatchtower(placements, tower);
        }
        for (BlockPos cover : List.of(arena.offset(-12, 0, -9), arena.offset(12, 0, -9),
                arena.offset(-12, 0, 9), arena.offset(12, 0, 9))) {
            buildBrokenCover(placements, cover);
        }
        buildFireHazards(placements, arena);
        return List.copyOf(placements);
    }

    /** Converts the same authored blueprint into placements for the dungeon build engine. */
    static List<AuthoredDungeonBuildEngine.Placement> createInstancePlacements(BlockPos gate) {
        // Builds a fresh plan on each call, so each instance gets its own list with the same
        // overwrite order.
        List<AuthoredDungeonBuildEngine.Placement> result = new ArrayList<>();
        for (BlockPlacement placement : createPlacements(gate)) {
            result.add(new AuthoredDungeonBuildEngine.Placement(placement.position(), placement.state()));
        }
        return List.copyOf(result);
    }

    /**
     * Paves the 25 by 29 forecourt in front of the gate and walls its sides and front row, leaving
     * a 7-block opening at the front where |x| ≤ 3 and z = −28. Wall height is 4, or 6 where (13x
     * + z) mod 11 is 0. For x = 12, z = −24, that is 132 mod 11 = 0, so the column is 6 high.
     */
    private static void buildOuterCourt(List<BlockPlacement> placements, BlockPos gate) {
        for (int offsetX = -12; offsetX <= 12; offsetX++) {
            for (int offsetZ = -28; offsetZ <= 0; offsetZ++) {
                BlockPos floor = gate.offset(offsetX, -1, offsetZ);
                addFoundationAndAir(placements, floor, pathState(floor));
                boolean boundary = Math.abs(offsetX) == 12 || offsetZ == -28;
                boolean entranceGap = offsetZ == -28 && Math.abs(offsetX) <= 3;
                if (boundary && !entranceGap) {
                    int height = 4 + (Math.floorMod(offsetX * 13 + offsetZ, 11) == 0 ? 2 : 0);
                    for (int y = 1; y <= height; y++) {
                        placements.add(new BlockPlacement(floor.above(y), wallState(floor.above(y))));
                    }
                }
            }
        }
        // Four braziers, each a campfire on a magma block.
        for (BlockPos brazier : List.of(gate.offset(-10, 0, -24), gate.offset(10, 0, -24),
                gate.offset(-10, 0, -8), gate.offset(10, 0, -8))) {
            placements.add(new BlockPlacement(brazier.below(), Blocks.MAGMA_BLOCK.defaultBlockState()));
            placements.add(new BlockPlacement(brazier, Blocks.CAMPFIRE.defaultBlockState()));
        }
    }

    /**
     * A 13-wide causeway from z 0 to 20 with 3-high walls along |x| = 6.
     */
    private static void buildCauseway(List<BlockPlacement> placements, BlockPos gate) {
        for (int offsetX = -6; offsetX <= 6; offsetX++) {
            for (int offsetZ = 0; offsetZ <= 20; offsetZ++) {
                BlockPos floor = gate.offset(offsetX, -1, offsetZ);
                addFoundationAndAir(placements, floor, pathState(floor));
                if (Math.abs(offsetX) == 6) {
                    for (int y = 1; y <= 3; y++) {
                        placements.add(new BlockPlacement(floor.above(y), wallState(floor.above(y))));
                    }
                }
            }
        }
    }

    /**
     * Lays an elliptical floor with radii 24 on x and 25 on z, keeping points up to 1.08 on the
     * normalised distance so the edge reaches a little past the radii. Points at 0.84 or more form
     * the wall ring except at the passages. Example: (24, 0) gives 1.0, a wall column; (0, 26)
     * gives 1.0816, outside; (12, 12) gives 0.25 + 0.2304 = 0.48, plain floor.
     */
    private static void buildArena(List<BlockPlacement> placements, BlockPos arena) {
        for (int offsetX = -26; offsetX <= 26; offsetX++) {
            for (int offsetZ = -27; offsetZ <= 27; offsetZ++) {
                double distance = square(offsetX / 24.0D) + square(offsetZ / 25.0D);
                if (distance > 1.08D) {
                    continue;
                }
                BlockPos floor = arena.offset(offsetX, -1, offsetZ);
                addFoundationAndAir(placements, floor, floorState(floor));
                // The passage gaps let the causeway and the rear open through the ring.
                if (distance >= 0.84D && !isArenaPassage(offsetX, offsetZ)) {
                    // Walls are 6 high, with some columns reaching 8, chosen by a fixed position
                    // pattern.
                    int height = 6 + (Math.floorMod(offsetX * 31 + offsetZ * 17, 13) == 0 ? 2 : 0);
                    for (int y = 1; y <= height; y++) {
                        placements.add(new BlockPlacement(floor.above(y), wallState(floor.above(y))));
                    }
                }
            }
        }
    }

    /**
     * Writes one column per floor cell: six stone blocks below, the floor block, then ten air
     * blocks above. Terrain above and below every floor cell is replaced, and walls added
     * afterwards overwrite some of that air. Each call adds 17 placements.
     */
    private static void addFoundationAndAir(List<BlockPlacement> placements, BlockPos floor, BlockState floorState) {
        for (int depth = 6; depth >= 1; depth--) {
            placements.add(new BlockPlacement(floor.below(depth), Blocks.STONE.defaultBlockState()));
        }
        placements.add(new BlockPlacement(floor, floorState));
        for (int y = 1; y <= 10; y++) {
            placements.add(new BlockPlacement(floor.above(y), Blocks.AIR.defaultBlockState()));
        }
    }

    /**
     * Pillars at x ±4 rise 9 blocks with a chiseled band at y 4, a lintel spans y 8, and a 7 by 7
     * air block is carved last so the opening stays clear.
     */
    private static void buildGateArch(List<BlockPlacement> placements, BlockPos gate) {
        for (int side : new int[] {-4, 4}) {
            for (int y = 0; y <= 8; y++) {
                placements.add(new BlockPlacement(gate.offset(side, y, 0), y == 4
                        ? Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState()
                        : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()));
            }
        }
        for (int offsetX = -4; offsetX <= 4; offsetX++) {
            placements.add(new BlockPlacement(gate.offset(offsetX, 8, 0), Blocks.RED_NETHER_BRICKS.defaultBlockState()));
        }
        for (int offsetX = -3; offsetX <= 3; offsetX++) {
            for (int y = 0; y <= 6; y++) {
                placements.add(new BlockPlacement(gate.offset(offsetX, y, 0), Blocks.AIR.defaultBlockState()));
            }
        }
    }

    /**
     * A 9 by 9 altar floor in square rings by Chebyshev distance: ring 4 is magma, ring 3 crying
     * obsidian, the rest polished blackstone. For example, (3, −4) is on ring 4.
     */
    private static void buildTransmutationAltar(List<BlockPlacement> placements, BlockPos arena,
                                                BlockState ritualPumpkin) {
        for (int offsetX = -4; offsetX <= 4; offsetX++) {
            for (int offsetZ = -4; offsetZ <= 4; offsetZ++) {
                int ring = Math.max(Math.abs(offsetX), Math.abs(offsetZ));
                BlockPos floor = arena.offset(offsetX, -1, offsetZ);
                placements.add(new BlockPlacement(floor, ring == 4
                        ? Blocks.MAGMA_BLOCK.defaultBlockState()
                        : ring == 3 ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                        : Blocks.POLISHED_BLACKSTONE.defaultBlockState()));
            }
        }
        for (BlockPos lantern : List.of(arena.offset(-4, 0, -4), arena.offset(4, 0, -4),
                arena.offset(-4, 0, 4), arena.offset(4, 0, 4))) {
            placements.add(new BlockPlacement(lantern, Blocks.SOUL_LANTERN.defaultBlockState()));
        }
        // Air is cleared above the centre before the ritual block is set, so the pumpkin placed
        // last is not overwritten.
        for (int y = 0; y <= 8; y++) {
            placements.add(new BlockPlacement(arena.above(y), Blocks.AIR.defaultBlockState()));
        }
        // A chiseled marker two blocks along z, replacing the altar floor at that cell.
        placements.add(new BlockPlacement(arena.offset(0, -1, 2), Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState()));
        placements.add(new BlockPlacement(arena, ritualPumpkin));
    }

    /**
     * A hollow 5 by 5 tower: only the 16 perimeter cells, ten blocks tall, with a chiseled band at
     * y 4 and a lantern inside at y 1.
     */
    private static void buildWatchtower(List<BlockPlacement> placements, BlockPos center) {
        for (int offsetX = -2; offsetX <= 2; offsetX++) {
            for (int offsetZ = -2; offsetZ <= 2; offsetZ++) {
                boolean shell = Math.abs(offsetX) == 2 || Math.abs(offsetZ) == 2;
                if (!shell) {
                    continue;
                }
                for (int y = 0; y <= 9; y++) {
                    placements.add(new BlockPlacement(center.offset(offsetX, y, offsetZ), y == 4
                            ? Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState()
                            : wallState(center.offset(offsetX, y, offsetZ))));
                }
            }
        }
        placements.add(new BlockPlacement(center.above(1), Blocks.SOUL_LANTERN.defaultBlockState()));
    }

    /**
     * A five-block strip along x. Each column runs from y 0 to a height of 2 to 4, chosen by (x +
     * centre x + centre z) mod 3, and is capped with iron bars at that top y.
     */
    private static void buildBrokenCover(List<BlockPlacement> placements, BlockPos center) {
        for (int offsetX = -2; offsetX <= 2; offsetX++) {
            int height = 2 + Math.floorMod(offsetX + center.getX() + center.getZ(), 3);
            for (int y = 0; y <= height; y++) {
                placements.add(new BlockPlacement(center.offset(offsetX, y, 0), y == height
                        ? Blocks.IRON_BARS.defaultBlockState()
                        : wallState(center.offset(offsetX, y, 0))));
            }
        }
    }

    /**
     * Four campfire-on-magma hazards on the arena's flanks, at x ±16 and z ±6.
     */
    private static void buildFireHazards(List<BlockPlacement> placements, BlockPos arena) {
        for (BlockPos fire : List.of(arena.offset(-16, 0, -6), arena.offset(16, 0, -6),
                arena.offset(-16, 0, 6), arena.offset(16, 0, 6))) {
            placements.add(new BlockPlacement(fire.below(), Blocks.MAGMA_BLOCK.defaultBlockState()));
            placements.add(new BlockPlacement(fire, Blocks.CAMPFIRE.defaultBlockState()));
        }
    }

    /**
     * Resolves the defender types and throws if any is missing, which applyPlacementSlice reports
     * as a failure. Four approach fixtures stand in the forecourt and on the causeway, and two
     * arena fixtures stand at the arena's x ends. Each gets a base block written directly beneath
     * it, then defenders through DungeonFixtureService.
     */
    private static void placeFixtures(ServerLevel level, BlockPos gate) {
        Optional<EntityType<?>> dunce = BuiltInRegistries.ENTITY_TYPE.getOptional(PUMPKIN_DUNCE);
        Optional<EntityType<?>> pumpkinhead = BuiltInRegistries.ENTITY_TYPE.getOptional(PUMPKINHEAD);
        Optional<EntityType<?>> bruiser = BuiltInRegistries.ENTITY_TYPE.getOptional(PUMPKIN_BRUISER);
        if (dunce.isEmpty() || pumpkinhead.isEmpty() || bruiser.isEmpty()) {
            throw new IllegalStateException("Born in Chaos Harvest Citadel defenders are unavailable");
        }
        BlockPos arena = gate.offset(0, 0, 42);
        for (SpawnerFixture fixture : List.of(
                new SpawnerFixture(gate.offset(-8, 0, -18), dunce.get()),
                new SpawnerFixture(gate.offset(8, 0, -18), pumpkinhead.get()),
                new SpawnerFixture(gate.offset(-4, 0, 10), bruiser.get()),
                new SpawnerFixture(gate.offset(4, 0, 10), pumpkinhead.get()))) {
            level.setBlock(fixture.position().below(),
                    Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            DungeonFixtureService.placeDefenders(level, fixture.position(), fixture.entityType(),
                    DungeonFixtureService.CITADEL_APPROACH_DEFENDERS);
        }
        for (BlockPos spawner : List.of(arena.offset(-18, 0, 0), arena.offset(18, 0, 0))) {
            level.setBlock(spawner.below(), Blocks.CRYING_OBSIDIAN.defaultBlockState(), Block.UPDATE_CLIENTS);
            DungeonFixtureService.placeDefenders(level, spawner, bruiser.get(),
                    DungeonFixtureService.CITADEL_ARENA_DEFENDERS);
        }
    }

    /** Places the approach and arena defender fixtures around the given gate. */
    static void placeInstanceFixtures(ServerLevel level, BlockPos gate) {
        // Delegates to the fixture placement used by the staged build.
        placeFixtures(level, gate);
    }

    /**
     * Openings at both ends of the ring: (0, −25) and (4, 25) are passages, while (5, 25) is not.
     */
    private static boolean isArenaPassage(int offsetX, int offsetZ) {
        return Math.abs(offsetX) <= 4 && (offsetZ <= -22 || offsetZ >= 22);
    }

    /**
     * Picks from a hash of the packed position, so the same spot always gets the same block and
     * rebuilds repeat the pattern. Out of 100 buckets, 18 are orange terracotta, 16 red nether
     * bricks, 18 cracked bricks, 20 polished bricks and 28 blackstone.
     */
    private static BlockState floorState(BlockPos position) {
        int variant = Math.floorMod(Long.hashCode(position.asLong() * 31L), 100);
        if (variant < 18) return Blocks.ORANGE_TERRACOTTA.defaultBlockState();
        if (variant < 34) return Blocks.RED_NETHER_BRICKS.defaultBlockState();
        if (variant < 52) return Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        if (variant < 72) return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        return Blocks.BLACKSTONE.defaultBlockState();
    }

    /**
     * Variant 0 of 7 is magma, 1 and 2 are red nether bricks, and 3 to 6 are polished blackstone
     * bricks.
     */
    private static BlockState pathState(BlockPos position) {
        int variant = Math.floorMod(Long.hashCode(position.asLong()), 7);
        if (variant == 0) return Blocks.MAGMA_BLOCK.defaultBlockState();
        return variant <= 2 ? Blocks.RED_NETHER_BRICKS.defaultBlockState()
                : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    }

    /**
     * Wall mix by bucket: 22 polished, 20 cracked, 18 red nether bricks and 40 blackstone, each
     * fixed per position.
     */
    private static BlockState wallState(BlockPos position) {
        int variant = Math.floorMod(Long.hashCode(position.asLong() * 17L), 100);
        if (variant < 22) return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        if (variant < 42) return Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        if (variant < 60) return Blocks.RED_NETHER_BRICKS.defaultBlockState();
        return Blocks.BLACKSTONE.defaultBlockState();
    }

    /**
     * Logs the reason, then takes the same removal path as a cancel.
     */
    private static void fail(MinecraftServer server, Job job, String reason) {
        MegaBornInChaos.LOGGER.warn("Authored Harvest Citadel failed for quest {}: {}",
                job.key.questId(), reason);
        cancelJob(server, job);
    }

    /**
     * A job stays wanted only while the player is online and the quest exists with this citadel as
     * its authored location. In addition, either the quest itself must be active and tracked, or
     * the boss quest must be active, tracked and not awaiting an NPC turn-in. Tracking a different
     * quest cancels the build on the next tick.
     */
    private static boolean isStillRequired(ServerPlayer player, QuestDefinition definition) {
        if (player == null || definition == null || definition.location() == null) {
            return false;
        }
        if (!HarvestCitadelLocationProvider.HARVEST_CITADEL.equals(definition.location().authoredLocation())) {
            return false;
        }
        ResourceLocation tracked = QuestProgress.trackedQuestId(player);
        return (QuestProgress.status(player, definition.id()) == QuestStatus.ACTIVE
                && definition.id().equals(tracked))
                || (QuestProgress.status(player, HarvestCitadelLocationProvider.BOSS_QUEST) == QuestStatus.ACTIVE
                && !QuestService.isAwaitingNpcTurnIn(player, HarvestCitadelLocationProvider.BOSS_QUEST)
                && HarvestCitadelLocationProvider.BOSS_QUEST.equals(tracked));
    }

    /**
     * Releases a held preload when the level is still available, then removes the entry.
     */
    private static void cancelJob(MinecraftServer server, Job job) {
        ServerLevel level = server.getLevel(job.dimension);
        if (level != null && job.preload != null) {
            AuthoredLocationChunkService.release(level, job.preload);
        }
        JOBS.remove(job.key);
    }

    private static void logServerStep(String step, ResourceLocation questId, long millis) {
        if (millis >= WARN_SERVER_STEP_MILLIS) {
            MegaBornInChaos.LOGGER.warn("Slow Harvest Citadel {} for quest {}: {} ms", step, questId, millis);
        } else {
            MegaBornInChaos.LOGGER.info("Harvest Citadel {} for quest {} took {} ms", step, questId, millis);
        }
    }

    /**
     * The target carries the dimension id along with the gate coordinates.
     */
    private static QuestTarget targetAt(ServerLevel level, BlockPos position) {
        return new QuestTarget(level.dimension().location(), position.getX(), position.getY(), position.getZ());
    }

    /**
     * Integer division truncates, so 1.9 ms reports as 1.
     */
    private static long elapsedMillis(long startedNanos) {
        return (System.nanoTime() - startedNanos) / 1_000_000L;
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Job identity; record equality lets a freshly built key find an existing map entry.
     */
    private record JobKey(UUID playerId, ResourceLocation questId) {
    }

    private record SpawnerFixture(BlockPos position, EntityType<?> entityType) {
    }

    /**
     * One block write; its index in the plan is its overwrite order.
     */
    private record BlockPlacement(BlockPos position, BlockState state) {
    }

    /**
     * The gate is the floor-level position at a chunk centre; affectedChunks are the chunks
     * preloaded and checked for it.
     */
    private record SiteCandidate(BlockPos gate, BoundingBox footprint, List<ChunkPos> affectedChunks) {
    }

    /**
     * Mutable state for one build. Which fields are set chooses the stage in tick: non-null
     * placements means building, non-null preload means waiting or inspecting, and neither means
     * the search has not run.
     */
    private static final class Job {
        private final JobKey key;
        private final ResourceKey<Level> dimension;
        private final BlockPos origin;
        private final int maximumDistance;
        private final long startAfterTick;
        /**
         * Empty until the search runs; replaced once and then only read.
         */
        private List<SiteCandidate> candidates = List.of();
        /**
         * Index of the next candidate to try.
         */
        private int candidateIndex;
        private SiteCandidate current;
        private AuthoredLocationChunkService.PreloadHandle preload;
        private long preloadStartedNanos;
        /**
         * Null until a site is accepted.
         */
        private List<BlockPlacement> placements;
        /**
         * Index of the next placement to write.
         */
        private int placementIndex;
        private long buildStartedNanos;

        private Job(JobKey key, ResourceKey<Level> dimension, BlockPos origin, int maximumDistance,
                    long startAfterTick) {
            this.key = key;
            this.dimension = dimension;
            this.origin = origin;
            this.maximumDistance = maximumDistance;
            this.startAfterTick = startAfterTick;
        }
    }
}
