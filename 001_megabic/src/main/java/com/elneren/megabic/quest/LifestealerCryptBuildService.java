/*
 * Builds a crypt for one player and quest in the live world, spread over several server ticks, and
 * then points the player's quest at it. The static JOBS map holds one mutable Job per
 * player-and-quest pair, and each tick() call moves a job forward by one stage: it samples
 * generator terrain for candidate sites, asynchronously preloads one candidate's chunks, inspects
 * the loaded site, then writes a precomputed block list in fixed-size slices. After the last slice
 * it places defender fixtures, sets the quest target or boss anchor and syncs the player. A job is
 * dropped, and its preload handle released, when the player or quest stops needing it, when every
 * candidate is rejected, or when finalizing ends. The same layout is also exposed as plain
 * placement and fixture calls for use outside the job flow.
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

/**
 * All state is static and shared, so there is no instance.
 */
public final class LifestealerCryptBuildService {
    /**
     * Registry ids resolved at build time: a missing entity type makes placeFixtures throw, and a
     * missing skull block makes createPlacements throw.
     */
    private static final ResourceLocation RESTLESS_SPIRIT = ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "restless_spirit");
    private static final ResourceLocation DECAYING_ZOMBIE = ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "decaying_zombie");
    private static final ResourceLocation LIFESTEALER_SKULL = ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "lifestealer_skull");
    /**
     * Ticks to wait after request() before the first terrain search runs.
     */
    private static final long START_DELAY_TICKS = 20L;
    /**
     * At most 180 spiral samples are taken, and sampling stops early once 16 usable sites are
     * found.
     */
    private static final int GENERATION_ATTEMPTS = 180;
    private static final int MAX_CANDIDATES = 16;
    /**
     * The inner radius is capped at 320 and the outer radius is maximumDistance minus 112. For
     * maximumDistance 600 the search ring runs from min(320, 200) = 200 to 488 blocks.
     */
    private static final int MINIMUM_TRAVEL_BLOCKS = 320;
    private static final int SITE_MARGIN_BLOCKS = 112;
    /**
     * Block writes per tick during the placement stage, so a large build is spread across many
     * ticks.
     */
    private static final int PLACEMENTS_PER_TICK = 900;
    /**
     * Any timed step or slice at or above 50 ms is logged as a warning instead of as info.
     */
    private static final long WARN_SERVER_STEP_MILLIS = 50L;
    /**
     * π(3 − √5), about 2.39996 rad (roughly 137.5°). Stepping the angle by this value keeps
     * successive samples from lining up along rays.
     */
    private static final double GOLDEN_ANGLE_RADIANS = Math.PI * (3.0D - Math.sqrt(5.0D));
    /**
     * Footprint extents relative to the gate. They cover the mausoleum, the descent, the
     * antechamber and the arena out to x ±18 and z 33..71, with some margin.
     */
    private static final int FOOTPRINT_MIN_X = -21;
    private static final int FOOTPRINT_MAX_X = 21;
    private static final int FOOTPRINT_MIN_Z = -8;
    private static final int FOOTPRINT_MAX_Z = 76;
    /**
     * Insertion-ordered map with at most one job per player-and-quest key. Callers iterate over a
     * copy so that cancelJob can remove entries during the loop.
     */
    private static final Map<JobKey, Job> JOBS = new LinkedHashMap<>();

    private LifestealerCryptBuildService() {}

    /**
     * Returns false without changes if a job already exists for this player and quest.
     * fallbackGate becomes the centre of the site search, and the first stage waits
     * START_DELAY_TICKS.
     */
    static boolean request(ServerLevel serverLevel, ServerPlayer player, QuestDefinition definition, BlockPos fallbackGate, int maximumDistance) {
        JobKey key = new JobKey(player.getUUID(), definition.id());
        if (JOBS.containsKey(key)) return false;
        JOBS.put(key, new Job(key, serverLevel.dimension(), fallbackGate.immutable(), maximumDistance, serverLevel.getGameTime() + START_DELAY_TICKS));
        MegaBornInChaos.LOGGER.info("Queued authored Lifestealer Crypt for quest {} and player {}", definition.id(), player.getGameProfile().getName());
        return true;
    }

    static boolean isPending(UUID playerId, ResourceLocation questId) {
        return JOBS.containsKey(new JobKey(playerId, questId));
    }

    /**
     * Each job does at most one stage of work per call, and only if AuthoredLocationWorkBudget
     * grants a claim. A job that gets no claim simply waits for a later tick.
     */
    public static void tick(MinecraftServer server) {
        for (Job job : new ArrayList<>(JOBS.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(job.key.playerId());
            ServerLevel level = server.getLevel(job.dimension);
            QuestDefinition definition = QuestRepository.get(job.key.questId()).orElse(null);
            // isStillRequired handles a null player or definition first, so the definition.id()
            // call below never sees null.
            if (!isStillRequired(player, definition) || level == null) {
                cancelJob(server, job);
                continue;
            }
            // If the quest already has a target, there is nothing left to build.
            Optional<QuestTarget> existingTarget = QuestProgress.target(player, definition.id());
            if (existingTarget.isPresent()) {
                cancelJob(server, job);
                continue;
            }
            // Each job advances one stage per tick: search, preload/inspect, then sliced placement.
            if (job.placements != null) {
                // Placement stage: the chunks are already loaded, so write the next slice.
                if (!AuthoredLocationWorkBudget.tryClaim(server)) continue;
                applyPlacementSlice(level, player, definition, job);
                continue;
            }
            if (job.preload != null) {
                // The preload future is polled rather than joined, so the server thread never
                // blocks on chunk loading.
                if (!job.preload.future().isDone()) continue;
                if (!AuthoredLocationWorkBudget.tryClaim(server)) continue;
                inspectPreparedCandidate(level, player, definition, job);
                continue;
            }
            // Search stage: this runs only after the start delay and once per job, because it sets
            // candidates and a preload.
            if (level.getGameTime() < job.startAfterTick || !AuthoredLocationWorkBudget.tryClaim(server)) continue;
            prepareCandidatesAndPreload(level, player, definition, job);
        }
    }

    /**
     * Cancels one pending job and releases any chunks it has preloaded.
     */
    public static void cancel(MinecraftServer server, UUID playerId, ResourceLocation questId) {
        Job job = JOBS.get(new JobKey(playerId, questId));
        if (job != null) cancelJob(server, job);
    }

    /**
     * Cancels every job for the player, whatever the quest.
     */
    public static void cancelPlayer(MinecraftServer server, UUID playerId) {
        for (Job job : new ArrayList<>(JOBS.values())) if (job.key.playerId().equals(playerId)) cancelJob(server, job);
    }

    /**
     * Empties the job map directly.
     */
    public static void reset() {
        JOBS.clear();
    }

    /**
     * The terrain search runs synchronously on the server thread and is timed. An empty result
     * ends the job at once.
     */
    private static void prepareCandidatesAndPreload(ServerLevel level, ServerPlayer player, QuestDefinition definition, Job job) {
        long startedAt = System.nanoTime();
        job.candidates = findTerrainCandidates(level, job.origin, job.maximumDistance, player.getUUID());
        logServerStep("terrain candidate preparation", definition.id(), elapsedMillis(startedAt));
        if (job.candidates.isEmpty()) {
            fail(level.getServer(), job, "no flat dry terrain candidate");
            return;
        }
        startNextPreload(level, definition, job);
    }

    /**
     * candidateIndex is post-incremented, so the log shows a 1-based count. Running out of
     * candidates ends the job as a failure.
     */
    private static void startNextPreload(ServerLevel level, QuestDefinition definition, Job job) {
        if (job.candidateIndex >= job.candidates.size()) {
            fail(level.getServer(), job, "all prepared sites intersect existing structures or builds");
            return;
        }
        job.current = job.candidates.get(job.candidateIndex++);
        job.preloadStartedNanos = System.nanoTime();
        job.preload = AuthoredLocationChunkService.preload(level, job.current.affectedChunks());
        MegaBornInChaos.LOGGER.info("Started preload of {} Lifestealer Crypt chunk(s), candidate {}/{} for quest {}", job.current.affectedChunks().size(), job.candidateIndex, job.candidates.size(), definition.id());
    }

    /**
     * Called only once the future is done, so getNow returns the loaded chunks. An exceptional
     * completion throws CompletionException; it is treated as no chunks, the size check then
     * rejects the site, and the next candidate is tried.
     */
    private static void inspectPreparedCandidate(ServerLevel level, ServerPlayer player, QuestDefinition definition, Job job) {
        List<LevelChunk> chunks;
        try {
            chunks = job.preload.future().getNow(List.of());
        } catch (CompletionException exception) {
            MegaBornInChaos.LOGGER.warn("Lifestealer Crypt chunk preload failed", exception);
            chunks = List.of();
        }
        MegaBornInChaos.LOGGER.info("Lifestealer Crypt chunk preload for quest {} completed in {} ms", definition.id(), elapsedMillis(job.preloadStartedNanos));

        long inspectionStartedAt = System.nanoTime();
        boolean safeSite = isSafePreparedSite(level, job.current, chunks);
        logServerStep("site inspection", definition.id(), elapsedMillis(inspectionStartedAt));
        // On rejection, release this candidate's chunks and start preloading the next one in the
        // same tick.
        if (!safeSite) {
            AuthoredLocationChunkService.release(level, job.preload);
            job.preload = null;
            job.current = null;
            startNextPreload(level, definition, job);
            return;
        }

        long planningStartedAt = System.nanoTime();
        // Setting a non-null placements list moves tick() into the placement stage. The preload
        // handle is kept, so the chunks stay loaded while blocks are written.
        job.placements = createPlacements(job.current.gate());
        job.placementIndex = 0;
        job.buildStartedNanos = System.nanoTime();
        logServerStep("placement plan", definition.id(), elapsedMillis(planningStartedAt));
        MegaBornInChaos.LOGGER.info("Prepared {} block placements for authored Lifestealer Crypt of {}", job.placements.size(), player.getGameProfile().getName());
    }

    private static void applyPlacementSlice(ServerLevel level, ServerPlayer player, QuestDefinition definition, Job job) {
        long startedAt = System.nanoTime();
        // For 2000 placements, successive ticks write indexes 0–899, 900–1799 and 1800–1999.
        int end = Math.min(job.placementIndex + PLACEMENTS_PER_TICK, job.placements.size());
        for (int index = job.placementIndex; index < end; index++) {
            BlockPlacement placement = job.placements.get(index);
            // Only the client-update flag is passed, so neighbouring blocks receive no update
            // notifications.
            level.setBlock(placement.position(), placement.state(), Block.UPDATE_CLIENTS);
        }
        job.placementIndex = end;
        long elapsedMillis = elapsedMillis(startedAt);
        if (elapsedMillis >= WARN_SERVER_STEP_MILLIS) MegaBornInChaos.LOGGER.warn("Slow Lifestealer Crypt placement slice for quest {}: {} ms ({} / {})", definition.id(), elapsedMillis, end, job.placements.size());
        // Return until every slice has been written. Finalizing runs once, in the tick that writes
        // the last slice.
        if (job.placementIndex < job.placements.size()) return;

        // Fixtures are placed before any quest state changes. If they throw, no target is set and
        // the catch block sends the failure message instead.
        try {
            placeFixtures(level, job.current.gate());
            QuestTarget gateTarget = targetAt(level, job.current.gate());
            // The gate target is set only if the immediate quest is still active. The boss quest
            // instead gets an anchor derived from the gate.
            if (QuestProgress.status(player, definition.id()) == QuestStatus.ACTIVE) QuestProgress.setTarget(player, definition.id(), gateTarget);
            if (QuestProgress.status(player, LifestealerCryptLocationProvider.BOSS_QUEST) == QuestStatus.ACTIVE) {
                QuestTarget bossAnchor = LifestealerCryptLocationProvider.bossAnchor(gateTarget);
                QuestProgress.setHuntAnchor(player, LifestealerCryptLocationProvider.BOSS_QUEST, bossAnchor);
                QuestProgress.updateTargetEntityPosition(player, LifestealerCryptLocationProvider.BOSS_QUEST, bossAnchor);
                QuestProgress.clearTargetEntityBinding(player, LifestealerCryptLocationProvider.BOSS_QUEST);
            }
            // Remove the job before syncing so that the next tick will not process it again.
            JOBS.remove(job.key);
            MegaBornInChaos.LOGGER.info("Completed authored Lifestealer Crypt for {} at {} {} {} in {} ms", player.getGameProfile().getName(), gateTarget.x(), gateTarget.y(), gateTarget.z(), elapsedMillis(job.buildStartedNanos));
            QuestService.syncAll(player, "@megacore.translate:message.megabic.crypt.ready");
        } catch (RuntimeException exception) {
            JOBS.remove(job.key);
            MegaBornInChaos.LOGGER.error("Could not finalize authored Lifestealer Crypt for quest {}", definition.id(), exception);
            QuestService.syncAll(player, "@megacore.translate:message.megabic.crypt.failed");
        } finally {
            // Runs on success and on failure, so the preloaded chunks are released either way.
            AuthoredLocationChunkService.release(level, job.preload);
            job.preload = null;
        }
    }

    /**
     * Distances of 176 or less yield no candidates. The seed combines the world seed, the player
     * UUID, the location id hash and the origin, so the same inputs always produce the same sample
     * order.
     */
    private static List<SiteCandidate> findTerrainCandidates(ServerLevel level, BlockPos origin, int maximumDistance, UUID playerId) {
        if (maximumDistance <= 176) return List.of();
        int innerRadius = Math.min(MINIMUM_TRAVEL_BLOCKS, maximumDistance / 3);
        int outerRadius = maximumDistance - SITE_MARGIN_BLOCKS;
        RandomSource random = RandomSource.create(level.getSeed() ^ playerId.getMostSignificantBits() ^ playerId.getLeastSignificantBits() ^ LifestealerCryptLocationProvider.LIFESTEALER_CRYPT.hashCode() ^ origin.asLong());
        double startAngle = random.nextDouble() * Math.PI * 2.0D;
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        Set<Long> testedChunks = new HashSet<>();
        List<SiteCandidate> candidates = new ArrayList<>();
        // Golden-angle spiral spreads samples evenly over the ring between the inner and outer radius.
        for (int index = 0; index < GENERATION_ATTEMPTS && candidates.size() < MAX_CANDIDATES; index++) {
            double fraction = (index + 0.5D) / GENERATION_ATTEMPTS;
            // Taking the square root of the fraction spreads samples evenly by area. With the ring
            // 200..488, index 0 gives 200 + round(0.0527 × 288) = 215, and index 179 gives 200 +
            // 288 = 488.
            int radius = innerRadius + (int) Math.round(Math.sqrt(fraction) * (outerRadius - innerRadius));
            double angle = startAngle + index * GOLDEN_ANGLE_RADIANS;
            int sampleX = origin.getX() + (int) Math.round(Math.cos(angle) * radius);
            int sampleZ = origin.getZ() + (int) Math.round(Math.sin(angle) * radius);
            ChunkPos samplePosition = new ChunkPos(BlockPos.containing(sampleX, origin.getY(), sampleZ));
            // Several samples can fall in one chunk, and each chunk is tested only once, at its
            // centre block (min + 8).
            if (!testedChunks.add(samplePosition.toLong())) continue;
            BlockPos gate = terrainCandidate(generator, randomState, level, samplePosition.getMinBlockX() + 8, samplePosition.getMinBlockZ() + 8);
            if (gate != null) candidates.add(candidateAt(gate));
        }
        return List.copyOf(candidates);
    }

    /**
     * Reads twelve heights from the chunk generator instead of from loaded chunks. The x offsets
     * ±18 and 0 and the z offsets -4, 8, 36 and 68 follow the crypt's layout, from the mausoleum
     * back to the arena.
     */
    private static BlockPos terrainCandidate(ChunkGenerator generator, RandomState randomState, ServerLevel level, int centerX, int centerZ) {
        int minimum = Integer.MAX_VALUE;
        int maximum = Integer.MIN_VALUE;
        for (int dx : new int[] {-18, 0, 18}) {
            for (int dz : new int[] {-4, 8, 36, 68}) {
                int height = generator.getFirstOccupiedHeight(centerX + dx, centerZ + dz, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, level, randomState);
                minimum = Math.min(minimum, height);
                maximum = Math.max(maximum, height);
            }
        }
        // The gate sits on the highest sample. For heights 70..73 the spread is 3, which passes,
        // and gateY is 73.
        int gateY = maximum;
        // The biome is sampled at z + 52, above the arena centre.
        Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(QuartPos.fromBlock(centerX), QuartPos.fromBlock(gateY), QuartPos.fromBlock(centerZ + 52), randomState.sampler());
        // Rejects a site when the spread exceeds 4 blocks, when the gate is at or below sea level
        // + 1, when there are not 22 blocks of depth or 8 of headroom within build limits, or when
        // the biome is ocean or river.
        if (maximum - minimum > 4 || gateY <= generator.getSeaLevel() + 1 || gateY - 22 <= level.getMinBuildHeight() || gateY + 8 >= level.getMaxBuildHeight() || biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_RIVER)) return null;
        return new BlockPos(centerX, gateY, centerZ);
    }

    /**
     * Gates from the search always sit at chunk offset 8 on x and z, so the footprint spans chunks
     * -1..+1 on x and 0..+5 on z. That makes 18 chunks; for example, gate x 8 gives minX -13 and
     * maxX 29.
     */
    private static SiteCandidate candidateAt(BlockPos gate) {
        BoundingBox footprint = new BoundingBox(gate.getX() + FOOTPRINT_MIN_X, gate.getY() - 22, gate.getZ() + FOOTPRINT_MIN_Z, gate.getX() + FOOTPRINT_MAX_X, gate.getY() + 7, gate.getZ() + FOOTPRINT_MAX_Z);
        int minimumChunkX = Math.floorDiv(footprint.minX(), 16);
        int maximumChunkX = Math.floorDiv(footprint.maxX(), 16);
        int minimumChunkZ = Math.floorDiv(footprint.minZ(), 16);
        int maximumChunkZ = Math.floorDiv(footprint.maxZ(), 16);
        List<ChunkPos> affectedChunks = new ArrayList<>();
        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) affectedChunks.add(new ChunkPos(chunkX, chunkZ));
        return new SiteCandidate(gate, footprint, List.copyOf(affectedChunks));
    }

    /**
     * Checks run in order of cost, with the full block scan last. A short chunk list, surface
     * water, an intersecting structure, any block entity inside the footprint or a missing chunk
     * position each reject the site.
     */
    private static boolean isSafePreparedSite(ServerLevel level, SiteCandidate candidate, List<LevelChunk> chunks) {
        if (chunks.size() != candidate.affectedChunks().size()) return false;
        if (AuthoredSurfaceSiteRules.hasSurfaceWater(level, candidate.footprint()) || AuthoredSurfaceSiteRules.intersectsStructure(level, chunks, candidate.footprint())) return false;
        Map<Long, LevelChunk> chunkByPosition = new HashMap<>();
        for (LevelChunk chunk : chunks) {
            chunkByPosition.put(chunk.getPos().toLong(), chunk);
            if (chunk.getBlockEntities().keySet().stream().anyMatch(candidate.footprint()::isInside)) return false;
        }
        for (ChunkPos chunkPosition : candidate.affectedChunks()) if (!chunkByPosition.containsKey(chunkPosition.toLong())) return false;
        return !containsConstructionBlocks(level, candidate.footprint());
    }

    /**
     * Scans every position in the footprint, 43 × 30 × 85 = 109,650 blocks, and stops at the first
     * block tagged or listed here.
     */
    private static boolean containsConstructionBlocks(ServerLevel level, BoundingBox footprint) {
        for (BlockPos position : BlockPos.betweenClosed(footprint.minX(), footprint.minY(), footprint.minZ(), footprint.maxX(), footprint.maxY(), footprint.maxZ())) {
            BlockState state = level.getBlockState(position);
            Block block = state.getBlock();
            if (state.is(BlockTags.PLANKS) || state.is(BlockTags.FENCES) || state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS) || state.is(BlockTags.BEDS) || state.is(BlockTags.RAILS) || state.is(BlockTags.WOOL) || block == Blocks.COBBLESTONE || block == Blocks.MOSSY_COBBLESTONE || block == Blocks.STONE_BRICKS || block == Blocks.BRICKS || block == Blocks.GLASS || block == Blocks.GLASS_PANE || block == Blocks.IRON_BARS || block == Blocks.SPAWNER || block == Blocks.CHEST) return true;
        }
        return false;
    }

    /**
     * Sections are appended in a fixed order and applied in list order, so a later entry
     * overwrites an earlier one at the same position. The altar floor replaces arena floor, and
     * the descent's air cuts through the mausoleum's back wall.
     */
    private static List<BlockPlacement> createPlacements(BlockPos gate) {
        List<BlockPlacement> placements = new ArrayList<>();
        // Both rooms have their centres at gate y - 15, so their floors are at y - 16, which is
        // the last step of the descent.
        BlockPos antechamberCenter = gate.offset(0, -15, 28);
        BlockPos arenaCenter = gate.offset(0, -15, 52);
        BlockState skullState = BuiltInRegistries.BLOCK.getOptional(LIFESTEALER_SKULL).orElseThrow(() -> new IllegalStateException("Born in Chaos Lifestealer skull is unavailable")).defaultBlockState();

        buildSurfaceMausoleum(placements, gate);
        buildDescent(placements, gate);
        buildAntechamber(placements, antechamberCenter);
        buildArena(placements, arenaCenter);
        buildRitualAltar(placements, arenaCenter, skullState);
        buildArenaTombs(placements, arenaCenter);
        return List.copyOf(placements);
    }


    /**
     * Produces the same layout as the job flow, converted to the engine's placement record.
     */
    static List<AuthoredDungeonBuildEngine.Placement> createInstancePlacements(BlockPos gate) {
        List<AuthoredDungeonBuildEngine.Placement> placements = new ArrayList<>();
        for (BlockPlacement placement : createPlacements(gate)) placements.add(new AuthoredDungeonBuildEngine.Placement(placement.position(), placement.state()));
        return List.copyOf(placements);
    }

    /**
     * A 13 × 13 room. The floor is at gate y - 1, the air and walls fill y 0..4, and the roof is
     * at y + 5. Walls are added after the air at the same positions, so the walls win, except for
     * a three-wide doorway at z = -5.
     */
    private static void buildSurfaceMausoleum(List<BlockPlacement> placements, BlockPos gate) {
        for (int x = -6; x <= 6; x++) for (int z = -5; z <= 7; z++) {
            BlockPos floor = gate.offset(x, -1, z);
            placements.add(new BlockPlacement(floor, pathState(floor)));
            for (int y = 0; y <= 4; y++) placements.add(new BlockPlacement(floor.above(y + 1), Blocks.AIR.defaultBlockState()));
            boolean wall = Math.abs(x) == 6 || z == -5 || z == 7;
            boolean doorway = z == -5 && Math.abs(x) <= 1;
            if (wall && !doorway) for (int y = 1; y <= 5; y++) placements.add(new BlockPlacement(floor.above(y), wallState(floor.above(y))));
            placements.add(new BlockPlacement(floor.above(6), Math.floorMod(x + z, 5) == 0 ? Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState() : Blocks.DEEPSLATE_TILES.defaultBlockState()));
        }
        for (BlockPos lantern : List.of(gate.offset(-4, 1, -3), gate.offset(4, 1, -3), gate.offset(-4, 1, 4), gate.offset(4, 1, 4))) placements.add(new BlockPlacement(lantern, Blocks.SOUL_LANTERN.defaultBlockState()));
        // Pillars at x ±2 flank the doorway, with a chiseled block at height 2.
        for (int x : new int[] {-2, 2}) for (int y = 0; y <= 4; y++) placements.add(new BlockPlacement(gate.offset(x, y, -5), y == 2 ? Blocks.CHISELED_DEEPSLATE.defaultBlockState() : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()));
    }

    /**
     * Sixteen steps, each one block lower and one block further in z. Each step is five wide with
     * four blocks of air and a ceiling at +5. The last step, index 15, lands at y - 16 and z + 21,
     * just outside the antechamber wall.
     */
    private static void buildDescent(List<BlockPlacement> placements, BlockPos gate) {
        for (int index = 0; index <= 15; index++) {
            BlockPos floorCenter = gate.offset(0, -1 - index, 6 + index);
            for (int x = -2; x <= 2; x++) {
                BlockPos floor = floorCenter.offset(x, 0, 0);
                placements.add(new BlockPlacement(floor, floorState(floor)));
                for (int y = 1; y <= 4; y++) placements.add(new BlockPlacement(floor.above(y), Blocks.AIR.defaultBlockState()));
                placements.add(new BlockPlacement(floor.above(5), Blocks.DEEPSLATE_TILES.defaultBlockState()));
            }
            for (int x : new int[] {-3, 3}) for (int y = 0; y <= 5; y++) {
                BlockPos wall = floorCenter.offset(x, y, 0);
                placements.add(new BlockPlacement(wall, wallState(wall)));
            }
        }
    }

    /**
     * A 17 × 13 room. Its walls at z ±6 leave a passage five blocks wide (|x| ≤ 2) at both ends,
     * in line with the descent and the arena.
     */
    private static void buildAntechamber(List<BlockPlacement> placements, BlockPos center) {
        for (int x = -8; x <= 8; x++) for (int z = -6; z <= 6; z++) {
            BlockPos floor = center.offset(x, -1, z);
            placements.add(new BlockPlacement(floor, floorState(floor)));
            for (int y = 0; y <= 5; y++) placements.add(new BlockPlacement(center.offset(x, y, z), Blocks.AIR.defaultBlockState()));
            placements.add(new BlockPlacement(center.offset(x, 6, z), Blocks.DEEPSLATE_TILES.defaultBlockState()));
            boolean wall = Math.abs(x) == 8 || Math.abs(z) == 6;
            boolean passage = Math.abs(x) <= 2 && Math.abs(z) == 6;
            if (wall && !passage) for (int y = 0; y <= 6; y++) {
                BlockPos position = center.offset(x, y, z);
                placements.add(new BlockPlacement(position, wallState(position)));
            }
        }
        for (BlockPos tomb : List.of(center.offset(-6, 0, -3), center.offset(6, 0, -3), center.offset(-6, 0, 3), center.offset(6, 0, 3))) buildSarcophagus(placements, tomb);
    }

    /**
     * An elliptical room where radial = (x/17)² + (z/18)². Cells above 1.08 are skipped and cells
     * at 0.82 or more become wall. For example (17, 0) gives 1.0, which is wall, and (0, 19) gives
     * 1.11, which is excluded.
     */
    private static void buildArena(List<BlockPlacement> placements, BlockPos center) {
        for (int x = -18; x <= 18; x++) for (int z = -19; z <= 19; z++) {
            double radial = square(x / 17.0D) + square(z / 18.0D);
            if (radial > 1.08D) continue;
            BlockPos floor = center.offset(x, -1, z);
            placements.add(new BlockPlacement(floor, floorState(floor)));
            for (int y = 0; y <= 7; y++) placements.add(new BlockPlacement(center.offset(x, y, z), Blocks.AIR.defaultBlockState()));
            placements.add(new BlockPlacement(center.offset(x, 8, z), ceilingState(floor)));
            boolean wall = radial >= 0.82D;
            boolean passage = isArenaPassage(x, z);
            if (wall && !passage) for (int y = 0; y <= 8; y++) {
                BlockPos position = center.offset(x, y, z);
                placements.add(new BlockPlacement(position, wallState(position)));
            }
        }
    }

    /**
     * ring is the Chebyshev distance from the centre: 3 gives crying obsidian, 2 gives soul soil,
     * and anything closer gives polished blackstone.
     */
    private static void buildRitualAltar(List<BlockPlacement> placements, BlockPos center, BlockState skullState) {
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            int ring = Math.max(Math.abs(x), Math.abs(z));
            BlockPos floor = center.offset(x, -1, z);
            BlockState state = ring == 3 ? Blocks.CRYING_OBSIDIAN.defaultBlockState() : ring == 2 ? Blocks.SOUL_SOIL.defaultBlockState() : Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            placements.add(new BlockPlacement(floor, state));
        }
        for (BlockPos lantern : List.of(center.offset(-3, 0, -3), center.offset(3, 0, -3), center.offset(-3, 0, 3), center.offset(3, 0, 3))) {
            placements.add(new BlockPlacement(lantern, Blocks.SOUL_LANTERN.defaultBlockState()));
        }
        // Clears the column above the centre before the skull is set there last.
        for (int y = 0; y <= 5; y++) placements.add(new BlockPlacement(center.above(y), Blocks.AIR.defaultBlockState()));
        // Replaces the ring-2 soul soil one block in front of the skull.
        placements.add(new BlockPlacement(center.offset(0, -1, 2), Blocks.CHISELED_DEEPSLATE.defaultBlockState()));
        placements.add(new BlockPlacement(center, skullState));
    }

    /**
     * Four tombs at (±9, ±8). Each gets a pillar at heights 2..5 topped by a lantern, and height 1
     * is left as arena air.
     */
    private static void buildArenaTombs(List<BlockPlacement> placements, BlockPos center) {
        for (BlockPos tomb : List.of(center.offset(-9, 0, -8), center.offset(9, 0, -8), center.offset(-9, 0, 8), center.offset(9, 0, 8))) {
            buildSarcophagus(placements, tomb);
            for (int y = 2; y <= 5; y++) placements.add(new BlockPlacement(tomb.above(y), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()));
            placements.add(new BlockPlacement(tomb.above(6), Blocks.SOUL_LANTERN.defaultBlockState()));
        }
    }

    /**
     * A 3 × 5 slab with a chiseled block only at the centre.
     */
    private static void buildSarcophagus(List<BlockPlacement> placements, BlockPos center) {
        for (int x = -1; x <= 1; x++) for (int z = -2; z <= 2; z++) placements.add(new BlockPlacement(center.offset(x, 0, z), Math.abs(x) + Math.abs(z) == 0 ? Blocks.CHISELED_DEEPSLATE.defaultBlockState() : Blocks.POLISHED_DEEPSLATE.defaultBlockState()));
    }

    /**
     * Writes blocks directly rather than through the placement list, and throws if either defender
     * type is missing. applyPlacementSlice catches that and reports failure.
     */
    private static void placeFixtures(ServerLevel level, BlockPos gate) {
        Optional<EntityType<?>> restlessType = BuiltInRegistries.ENTITY_TYPE.getOptional(RESTLESS_SPIRIT);
        Optional<EntityType<?>> zombieType = BuiltInRegistries.ENTITY_TYPE.getOptional(DECAYING_ZOMBIE);
        if (restlessType.isEmpty() || zombieType.isEmpty()) throw new IllegalStateException("Born in Chaos crypt defenders are unavailable");
        BlockPos antechamberCenter = gate.offset(0, -15, 28);
        BlockPos arenaCenter = gate.offset(0, -15, 52);
        // The antechamber's two spawners sit at x ±5, one for each defender type. The arena's two
        // sit at x ±13 and both use the restless spirit.
        List<SpawnerFixture> approachSpawners = List.of(new SpawnerFixture(antechamberCenter.offset(-5, 0, 0), restlessType.get()), new SpawnerFixture(antechamberCenter.offset(5, 0, 0), zombieType.get()));
        for (SpawnerFixture fixture : approachSpawners) {
            level.setBlock(fixture.position().below(), Blocks.CHISELED_DEEPSLATE.defaultBlockState(), Block.UPDATE_CLIENTS);
            DungeonFixtureService.placeDefenders(level, fixture.position(), fixture.entityType(), DungeonFixtureService.CRYPT_APPROACH_DEFENDERS);
        }
        for (BlockPos spawnerPosition : List.of(arenaCenter.offset(-13, 0, 0), arenaCenter.offset(13, 0, 0))) {
            level.setBlock(spawnerPosition.below(), Blocks.CRYING_OBSIDIAN.defaultBlockState(), Block.UPDATE_CLIENTS);
            DungeonFixtureService.placeDefenders(level, spawnerPosition, restlessType.get(), DungeonFixtureService.CRYPT_ARENA_DEFENDERS);
        }
    }

    /**
     * Lets the layout's fixtures be placed without a queued job.
     */
    static void placeInstanceFixtures(ServerLevel level, BlockPos gate) {
        placeFixtures(level, gate);
    }

    private static boolean isArenaPassage(int x, int z) { return Math.abs(x) <= 2 && (z <= -16 || z >= 16); }
    /**
     * Chooses a block from the position's hash mod 100: 18% cracked tiles, 16% basalt, 18%
     * blackstone bricks, 20% deepslate bricks and 28% tiles. The result depends only on position,
     * so a given gate always yields the same pattern.
     */
    private static BlockState floorState(BlockPos position) { int selector = Math.floorMod(Long.hashCode(position.asLong() * 31L), 100); return selector < 18 ? Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState() : selector < 34 ? Blocks.POLISHED_BASALT.defaultBlockState() : selector < 52 ? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState() : selector < 72 ? Blocks.DEEPSLATE_BRICKS.defaultBlockState() : Blocks.DEEPSLATE_TILES.defaultBlockState(); }
    /**
     * About one block in five is cracked, chosen by position hash.
     */
    private static BlockState pathState(BlockPos position) { return Math.floorMod(Long.hashCode(position.asLong()), 5) == 0 ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState() : Blocks.MOSSY_STONE_BRICKS.defaultBlockState(); }
    /**
     * About one ceiling block in eight is cracked.
     */
    private static BlockState ceilingState(BlockPos position) { return Math.floorMod(Long.hashCode(position.asLong() * 13L), 8) == 0 ? Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState() : Blocks.DEEPSLATE_TILES.defaultBlockState(); }
    /**
     * The shares are 18% chiseled, 22% cracked bricks, 22% blackstone bricks and 38% deepslate
     * bricks.
     */
    private static BlockState wallState(BlockPos position) { int selector = Math.floorMod(Long.hashCode(position.asLong() * 17L), 100); return selector < 18 ? Blocks.CHISELED_DEEPSLATE.defaultBlockState() : selector < 40 ? Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState() : selector < 62 ? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState() : Blocks.DEEPSLATE_BRICKS.defaultBlockState(); }
    private static double square(double value) { return value * value; }

    private record SpawnerFixture(BlockPos position, EntityType<?> entityType) {}

    /**
     * The quest must target this crypt location. The job stays alive only while the player is
     * tracking either the active immediate quest or the active boss quest, and in the boss case
     * only if it is not waiting for an NPC turn-in.
     */
    private static boolean isStillRequired(ServerPlayer player, QuestDefinition definition) {
        if (player == null || definition == null || definition.location() == null || !LifestealerCryptLocationProvider.LIFESTEALER_CRYPT.equals(definition.location().authoredLocation())) return false;
        ResourceLocation trackedQuestId = QuestProgress.trackedQuestId(player);
        boolean immediateQuestActive = QuestProgress.status(player, definition.id()) == QuestStatus.ACTIVE && definition.id().equals(trackedQuestId);
        boolean bossHuntActive = QuestProgress.status(player, LifestealerCryptLocationProvider.BOSS_QUEST) == QuestStatus.ACTIVE && !QuestService.isAwaitingNpcTurnIn(player, LifestealerCryptLocationProvider.BOSS_QUEST) && LifestealerCryptLocationProvider.BOSS_QUEST.equals(trackedQuestId);
        return immediateQuestActive || bossHuntActive;
    }

    /**
     * Releases chunks only when the dimension still exists and a preload is in flight, then drops
     * the job.
     */
    private static void cancelJob(MinecraftServer server, Job job) { ServerLevel level = server.getLevel(job.dimension); if (level != null && job.preload != null) AuthoredLocationChunkService.release(level, job.preload); JOBS.remove(job.key); }
    private static void fail(MinecraftServer server, Job job, String reason) { MegaBornInChaos.LOGGER.warn("Authored Lifestealer Crypt failed for quest {}: {}", job.key.questId(), reason); cancelJob(server, job); }
    private static void logServerStep(String step, ResourceLocation questId, long elapsedMillis) { if (elapsedMillis >= WARN_SERVER_STEP_MILLIS) MegaBornInChaos.LOGGER.warn("Slow Lifestealer Crypt {} for quest {}: {} ms", step, questId, elapsedMillis); else MegaBornInChaos.LOGGER.info("Lifestealer Crypt {} for quest {} took {} ms", step, questId, elapsedMillis); }
    private static QuestTarget targetAt(ServerLevel level, BlockPos position) { return new QuestTarget(level.dimension().location(), position.getX(), position.getY(), position.getZ()); }
    /**
     * Integer division truncates, so 1.9 ms reports as 1.
     */
    private static long elapsedMillis(long startedAt) { return (System.nanoTime() - startedAt) / 1_000_000L; }
    /**
     * Identifies a job. A player may have one job per quest at the same time.
     */
    private record JobKey(UUID playerId, ResourceLocation questId) {}
    private record SiteCandidate(BlockPos gate, BoundingBox footprint, List<ChunkPos> affectedChunks) {}
    private record BlockPlacement(BlockPos position, BlockState state) {}
    /**
     * Mutable progress for one build. A null preload means no chunks are held, and a non-null
     * placements list means the job is in the writing stage.
     */
    private static final class Job {
        private final JobKey key; private final ResourceKey<Level> dimension; private final BlockPos origin; private final int maximumDistance; private final long startAfterTick;
        /**
         * candidateIndex points at the next candidate to preload. current is the candidate whose
         * chunks are held, and placementIndex is the next entry to write.
         */
        private List<SiteCandidate> candidates = List.of(); private int candidateIndex; private SiteCandidate current; private AuthoredLocationChunkService.PreloadHandle preload; private long preloadStartedNanos; private List<BlockPlacement> placements; private int placementIndex; private long buildStartedNanos;
        private Job(JobKey key, ResourceKey<Level> dimension, BlockPos origin, int maximumDistance, long startAfterTick) { this.key=key; this.dimension=dimension; this.origin=origin; this.maximumDistance=maximumDistance; this.startAfterTick=startAfterTick; }
    }
}
