/*
 * Picks a dry, fairly flat site at a distance from a player's origin and builds a walled pumpkin
 * court, a connector path and a round arena there, spreading the work over server ticks. request
 * queues a Job in the shared static JOBS map, keyed by player and quest. tick then moves each job
 * through three phases: pick a candidate chunk and check generator heights, wait for that
 * candidate's chunks to preload and inspect the real blocks, then apply a precomputed placement
 * list in slices. Each step first needs a claim from AuthoredLocationWorkBudget. When the build
 * finishes, defenders are placed and the quest target is written. Running out of attempts records
 * a cooldown in FAILED_SEARCHES.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * Searches for the pumpkin manor site over several ticks and then builds
 * it in slices.
 *
 * <p>Candidate sites are checked one at a time: the terrain is sampled from the
 * generator, then the affected chunks are preloaded and the exact footprint is
 * inspected before any block is placed.</p>
 */
public final class PumpkinManorBuildService {
	/**
	 * Defender entity ids are looked up only in placeFixtures. If any of them is not registered,
	 * the build that has just finished ends in the failure branch of applyPlacementSlice.
	 */
	private static final ResourceLocation PUMPKIN_DUNCE =
			ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "pumpkin_dunce");
	private static final ResourceLocation PUMPKINHEAD =
			ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "pumpkinhead");
	private static final ResourceLocation PUMPKIN_BRUISER =
			ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "pumpkin_bruiser");
	/**
	 * Block id for the ritual pumpkin. createPlacements throws if it is absent, and
	 * inspectPreparedCandidate catches that and cancels the job.
	 */
	private static final ResourceLocation INFERNAL_PUMPKIN =
			ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "infernal_evil_pumpkin_s");

	/**
	 * Compared against level game time, not the server tick count used for failure cooldowns.
	 */
	private static final long START_DELAY_TICKS = 20L;
	private static final int GENERATION_ATTEMPTS_PER_PASS = 180;
	private static final int GENERATION_PASSES = 2;
	/**
	 * 180 attempts per pass over 2 passes gives 360 attempts. Pass 0 (attempts 0..179) uses the
	 * standard relief limit and pass 1 (180..359) uses the relaxed one.
	 */
	private static final int MAXIMUM_GENERATION_ATTEMPTS =
			GENERATION_ATTEMPTS_PER_PASS * GENERATION_PASSES;
	private static final int STANDARD_MAXIMUM_RELIEF = 12;
	private static final int RELAXED_MAXIMUM_RELIEF = 24;
	private static final int FOUNDATION_DEPTH = 24;
	/**
	 * Measured in server ticks: 1200 ticks, one minute at 20 ticks per second.
	 */
	private static final int FAILURE_RETRY_TICKS = 20 * 60;
	/**
	 * Capped at a third of the job's maximum distance. With a maximum of 600 the inner radius is
	 * min(320, 200) = 200.
	 */
	private static final int MINIMUM_TRAVEL_BLOCKS = 320;
	/**
	 * 112 blocks subtracted from the maximum distance to give the outer search radius. A maximum
	 * of 600 gives an outer radius of 488.
	 */
	private static final int SITE_MARGIN_BLOCKS = 24 + 88;
	private static final int PLACEMENTS_PER_TICK = 900;
	private static final long WARN_SERVER_STEP_MILLIS = 50L;
	/**
	 * About 2.39996 radians. Stepping each attempt by this angle spreads successive candidates
	 * around the origin instead of bunching them in one direction.
	 */
	private static final double GOLDEN_ANGLE_RADIANS = Math.PI * (3.0D - Math.sqrt(5.0D));
	/**
	 * Relative to the gate, the footprint spans x -23..23 and z -28..42. This covers the court (x
	 * ±9, z -22..0) and the arena (centre z +20, radius up to 19, so z 1..39), plus a margin.
	 */
	private static final int FOOTPRINT_MIN_X = -19 - 4;
	private static final int FOOTPRINT_MAX_X = 19 + 4;
	private static final int FOOTPRINT_MIN_Z = -19 - 9;
	private static final int FOOTPRINT_MAX_Z = 19 + 23;

	/**
	 * At most one job per player and quest. Insertion order makes tick handle jobs in the order
	 * they were queued.
	 */
	private static final Map<JobKey, Job> JOBS = new LinkedHashMap<>();
	/**
	 * Cooldown records from exhausted searches. They are cleared on retry, on explicit cancel, or
	 * on reset.
	 */
	private static final Map<JobKey, FailedSearch> FAILED_SEARCHES = new java.util.HashMap<>();

	private PumpkinManorBuildService() {
	}

	/**
	 * Returns false while a job for this key exists, or while a failed search is still cooling
	 * down and the player is within 128 blocks of the failed origin. Distances are compared
	 * squared, so 128 blocks means 16384. Moving farther or waiting out the cooldown drops the
	 * record and queues a fresh job.
	 */
	static boolean request(ServerLevel level, ServerPlayer player, QuestDefinition quest, BlockPos origin, int maxDistance) {
		JobKey key = new JobKey(player.getUUID(), quest.id());
		if (JOBS.containsKey(key)) {
			return false;
		}
		FailedSearch failed = FAILED_SEARCHES.get(key);
		if (failed != null) {
			boolean playerMoved = failed.origin().distSqr(origin) > 128.0D * 128.0D;
			if (!playerMoved && level.getServer().getTickCount() < failed.retryAfterTick()) {
				return false;
			}
			FAILED_SEARCHES.remove(key);
		}

		JOBS.put(key, new Job(key, level.dimension(), origin.immutable(), maxDistance, level.getGameTime() + START_DELAY_TICKS));
		MegaBornInChaos.LOGGER.info("Queued authored Pumpkin Manor for quest {} and player {}",
				quest.id(), player.getGameProfile().getName());
		return true;
	}

	/**
	 * True only while a job is queued. A cooldown record alone does not count.
	 */
	static boolean isPending(java.util.UUID playerId, ResourceLocation questId) {
		return JOBS.containsKey(new JobKey(playerId, questId));
	}

	/**
	 * Iterates over a copy because cancelJob and completion remove entries from JOBS during the
	 * loop. The phase is chosen by which job fields are set: placements means building, preload
	 * means inspecting once the future is done, and neither means searching. A job advances at
	 * most one phase per tick. If the budget claim is refused, the job simply waits for a later
	 * tick.
	 */
	public static void tick(MinecraftServer server) {
		for (Job job : new ArrayList<>(JOBS.values())) {
			ServerPlayer player = server.getPlayerList().getPlayer(job.key.playerId());
			ServerLevel level = server.getLevel(job.dimension);
			QuestDefinition quest = QuestRepository.get(job.key.questId()).orElse(null);
			// Cancels without recording a failure when the player is offline, the quest is unknown
			// or no longer needs this location, or the dimension is gone. A later request can then
			// queue at once.
			if (!isStillRequired(player, quest) || level == null) {
				cancelJob(server, job);
				continue;
			}
			// A target already stored for the quest means the site is no longer needed, so the job
			// is dropped.
			if (QuestProgress.target(player, quest.id()).isPresent()) {
				cancelJob(server, job);
				continue;
			}

			if (job.placements != null) {
				if (AuthoredLocationWorkBudget.tryClaim(server)) {
					applyPlacementSlice(level, player, quest, job);
				}
				continue;
			}

			if (job.preload != null) {
				if (!job.preload.future().isDone() || !AuthoredLocationWorkBudget.tryClaim(server)) {
					continue;
				}
				inspectPreparedCandidate(level, player, quest, job);
				continue;
			}

			if (level.getGameTime() < job.startAfterTick || !AuthoredLocationWorkBudget.tryClaim(server)) {
				continue;
			}
			prepareNextCandidateAndPreload(level, player, quest, job);
		}
	}

	/**
	 * Also clears the cooldown, so the next request is not blocked by an earlier failed search.
	 */
	public static void cancel(MinecraftServer server, java.util.UUID playerId, ResourceLocation questId) {
		JobKey key = new JobKey(playerId, questId);
		FAILED_SEARCHES.remove(key);
		Job job = JOBS.get(key);
		if (job != null) {
			cancelJob(server, job);
		}
	}

	public static void cancelPlayer(MinecraftServer server, java.util.UUID playerId) {
		for (Job job : new ArrayList<>(JOBS.values())) {
			if (job.key.playerId().equals(playerId)) {
				cancelJob(server, job);
			}
		}
		// Cooldowns are removed by player id alone, covering every quest of that player.
		FAILED_SEARCHES.keySet().removeIf(key -> key.playerId().equals(playerId));
	}

	public static void reset() {
		JOBS.clear();
		FAILED_SEARCHES.clear();
	}

	/**
	 * Does one search attempt per call. candidateAttempt is incremented before the duplicate
	 * check, so a repeated chunk or a rejected terrain sample still uses up one of the 360
	 * attempts. Either case ends this tick's work, and the next tick tries the following attempt.
	 */
	private static void prepareNextCandidateAndPreload(ServerLevel level, ServerPlayer player, QuestDefinition quest, Job job) {
		if (job.candidateAttempt >= MAXIMUM_GENERATION_ATTEMPTS) {
			fail(level.getServer(), job, "no safe dry terrain after incremental standard and relaxed passes");
			return;
		}

		long candidateStarted = System.nanoTime();
		int attempt = job.candidateAttempt++;
		ChunkPos chunk = candidateChunk(level, job, attempt);
		// Chunks are stored as packed longs. A chunk already tried in this job is skipped without
		// sampling terrain again.
		if (!job.visitedCandidateChunks.add(chunk.toLong())) {
			return;
		}
		int generationPass = attempt / GENERATION_ATTEMPTS_PER_PASS;
		int maximumRelief = generationPass == 0
				? STANDARD_MAXIMUM_RELIEF
				: RELAXED_MAXIMUM_RELIEF;
		// Samples around the chunk centre (+8 on x and z) using the generator rather than loaded
		// chunks. This lets many candidates be tested cheaply before any chunk load.
		BlockPos gate = terrainCandidate(
				level.getChunkSource().getGenerator(),
				level.getChunkSource().randomState(),
				level,
				chunk.getMinBlockX() + 8,
				chunk.getMinBlockZ() + 8,
				maximumRelief
		);
		logServerStep("incremental terrain candidate " + (attempt + 1), quest.id(),
				elapsedMillis(candidateStarted));
		if (gate == null) {
			return;
		}

		// From here the job holds a site and a preload handle. tick now waits on the future
		// instead of searching.
		job.acceptedCandidateCount++;
		job.current = candidateAt(gate);
		job.preloadStartedNanos = System.nanoTime();
		job.preload = AuthoredLocationChunkService.preload(level, job.current.affectedChunks());
		MegaBornInChaos.LOGGER.info(
				"Started preload of {} Pumpkin Manor chunk(s), terrain attempt {}, accepted candidate {} for quest {}",
				job.current.affectedChunks().size(),
				attempt + 1,
				job.acceptedCandidateCount,
				quest.id()
		);
	}

	/**
	 * Runs only after the preload future is done, so getNow returns the real result. Exceptional
	 * completion surfaces as CompletionException and is treated as an empty list, which then fails
	 * the chunk-count check in isSafePreparedSite.
	 */
	private static void inspectPreparedCandidate(ServerLevel level, ServerPlayer player, QuestDefinition quest, Job job) {
		List<LevelChunk> chunks;
		try {
			chunks = job.preload.future().getNow(List.of());
		} catch (CompletionException exception) {
			MegaBornInChaos.LOGGER.warn("Pumpkin Manor chunk preload failed", exception);
			chunks = List.of();
		}
		MegaBornInChaos.LOGGER.info("Pumpkin Manor chunk preload for quest {} completed in {} ms",
				quest.id(), elapsedMillis(job.preloadStartedNanos));
		long inspectionStarted = System.nanoTime();
		boolean safe = isSafePreparedSite(level, job.current, chunks);
		logServerStep("site inspection", quest.id(), elapsedMillis(inspectionStarted));
		// Releases the chunks and clears current so the job returns to the search phase on the
		// next tick. candidateAttempt is kept, so the search continues where it left off.
		if (!safe) {
			AuthoredLocationChunkService.release(level, job.preload);
			job.preload = null;
			job.current = null;
			MegaBornInChaos.LOGGER.info("Rejected Pumpkin Manor candidate {} because its exact footprint is wet or intersects authored blocks or a structure",
					job.acceptedCandidateCount);
			return;
		}

		long planStarted = System.nanoTime();
		// A planning error cancels the job without a cooldown, so the player can request again at
		// once.
		try {
			job.placements = createPlacements(job.current.gate());
		} catch (RuntimeException exception) {
			MegaBornInChaos.LOGGER.error("Could not plan authored Pumpkin Manor for quest {}", quest.id(), exception);
			cancelJob(level.getServer(), job);
			QuestService.syncAll(player, "@megacore.translate:message.megabic.manor.failed");
			return;
		}
		// The preload is deliberately kept through building. It is released only after the last
		// slice.
		job.placementIndex = 0;
		job.buildStartedNanos = System.nanoTime();
		logServerStep("placement plan", quest.id(), elapsedMillis(planStarted));
		MegaBornInChaos.LOGGER.info("Prepared {} block placements for authored Pumpkin Manor of {}",
				job.placements.size(), player.getGameProfile().getName());
	}

	/**
	 * Applies up to 900 placements per call. A 4000-entry plan takes 5 ticks: four slices of 900,
	 * then 400. Placements are written in list order, so a later entry for the same position
	 * overwrites an earlier one. Block.UPDATE_CLIENTS sends changes to clients without neighbour
	 * updates.
	 */
	private static void applyPlacementSlice(ServerLevel level, ServerPlayer player, QuestDefinition quest, Job job) {
		long sliceStarted = System.nanoTime();
		int end = Math.min(job.placementIndex + PLACEMENTS_PER_TICK, job.placements.size());
		for (int index = job.placementIndex; index < end; index++) {
			BlockPlacement placement = job.placements.get(index);
			level.setBlock(placement.position(), placement.state(), Block.UPDATE_CLIENTS);
		}
		job.placementIndex = end;
		long sliceMillis = elapsedMillis(sliceStarted);
		if (sliceMillis >= WARN_SERVER_STEP_MILLIS) {
			MegaBornInChaos.LOGGER.warn("Slow Pumpkin Manor placement slice for quest {}: {} ms ({} / {})",
					quest.id(), sliceMillis, end, job.placements.size());
		}
		if (job.placementIndex < job.placements.size()) {
			return;
		}

		// Runs once, after the last slice.
		try {
			placeFixtures(level, job.current.gate());
			QuestTarget target = targetAt(level, job.current.gate());
			// The target is stored only if the quest is still active.
			if (QuestProgress.status(player, quest.id()) == QuestStatus.ACTIVE) {
				QuestProgress.setTarget(player, quest.id(), target);
			}
			// The boss quest gets its hunt anchor derived from the same target. Any previously
			// bound entity is then cleared.
			if (QuestProgress.status(player, PumpkinManorLocationProvider.BOSS_QUEST) == QuestStatus.ACTIVE) {
				QuestTarget bossAnchor = PumpkinManorLocationProvider.bossAnchor(target);
				QuestProgress.setHuntAnchor(player, PumpkinManorLocationProvider.BOSS_QUEST, bossAnchor);
				QuestProgress.updateTargetEntityPosition(player, PumpkinManorLocationProvider.BOSS_QUEST, bossAnchor);
				QuestProgress.clearTargetEntityBinding(player, PumpkinManorLocationProvider.BOSS_QUEST);
			}
			JOBS.remove(job.key);
			MegaBornInChaos.LOGGER.info("Completed authored Pumpkin Manor for {} at {} {} {} in {} ms",
					player.getGameProfile().getName(), target.x(), target.y(), target.z(),
					elapsedMillis(job.buildStartedNanos));
			QuestService.syncAll(player, "@megacore.translate:message.megabic.manor.ready");
		} catch (RuntimeException exception) {
			// The job is removed without a cooldown, so a new request can start immediately.
			JOBS.remove(job.key);
			MegaBornInChaos.LOGGER.error("Could not finalize authored Pumpkin Manor for quest {}", quest.id(), exception);
			QuestService.syncAll(player, "@megacore.translate:message.megabic.manor.failed");
		} finally {
			// Runs on both success and failure, so the preloaded chunks are always handed back
			// once building ends.
			AuthoredLocationChunkService.release(level, job.preload);
			job.preload = null;
		}
	}

	/**
	 * Builds a Vogel-style spiral. The random source is rebuilt from the world seed, player UUID,
	 * location id hash and origin on every call, so baseAngle stays fixed for a job and attempt
	 * numbers map to the same chunks each time. Taking the square root of the distance fraction
	 * spreads points evenly by area. With a maximum of 600 (inner radius 200, outer radius 488):
	 * attempt 0 gives 200 + round(sqrt(0.5/180) * 288) = 215, and attempt 179 gives 200 +
	 * round(0.9986 * 288) = 488.
	 */
	private static ChunkPos candidateChunk(ServerLevel level, Job job, int attempt) {
		int minimumDistance = Math.min(MINIMUM_TRAVEL_BLOCKS, job.maximumDistance / 3);
		int maximumDistance = job.maximumDistance - SITE_MARGIN_BLOCKS;
		RandomSource random = RandomSource.create(level.getSeed()
				^ job.key.playerId().getMostSignificantBits()
				^ job.key.playerId().getLeastSignificantBits()
				^ PumpkinManorLocationProvider.PUMPKIN_MANOR.hashCode()
				^ job.origin.asLong());
		int pass = attempt / GENERATION_ATTEMPTS_PER_PASS;
		int localAttempt = attempt % GENERATION_ATTEMPTS_PER_PASS;
		// The second pass rotates the start by 0.5 radians, so its spiral lands on different
		// chunks from the first.
		double baseAngle = random.nextDouble() * Math.PI * 2.0D + pass * 0.5D;
		double unitDistance = (localAttempt + 0.5D) / GENERATION_ATTEMPTS_PER_PASS;
		int distance = minimumDistance + (int) Math.round(
				Math.sqrt(unitDistance) * (maximumDistance - minimumDistance)
		);
		double angle = baseAngle + localAttempt * GOLDEN_ANGLE_RADIANS;
		int x = job.origin.getX() + (int) Math.round(Math.cos(angle) * distance);
		int z = job.origin.getZ() + (int) Math.round(Math.sin(angle) * distance);
		// Only x and z matter here. ChunkPos ignores the origin's y.
		return new ChunkPos(BlockPos.containing(x, job.origin.getY(), z));
	}

	/**
	 * Samples 12 columns (3 x offsets by 4 z offsets) spread over the court and arena. The offsets
	 * are relative to the gate, which sits at the chunk centre. Returns the gate position, or null
	 * if the terrain is unsuitable.
	 */
	private static BlockPos terrainCandidate(
			ChunkGenerator generator,
			RandomState randomState,
			ServerLevel level,
			int centerX,
			int centerZ,
			int maximumRelief
	) {
		// Sample a grid of generator heights across the footprint; the relief is
		// the difference between the highest and lowest sample.
		int minimum = Integer.MAX_VALUE;
		int maximum = Integer.MIN_VALUE;
		for (int dx : new int[]{-20, 0, 20}) {
			for (int dz : new int[]{-24, 0, 18, 38}) {
				int height = generator.getFirstOccupiedHeight(
						centerX + dx,
						centerZ + dz,
						Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
						level,
						randomState
				);
				minimum = Math.min(minimum, height);
				maximum = Math.max(maximum, height);
			}
		}
		// The gate is set at the highest sample. Lower ground is filled later by the 24-block
		// stone foundation under every floor column.
		int floorY = maximum;
		// Biome is read at the arena centre (z + 20) in quart coordinates, which are block
		// coordinates divided by 4.
		Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(
				QuartPos.fromBlock(centerX),
				QuartPos.fromBlock(floorY),
				QuartPos.fromBlock(centerZ + 20),
				randomState.sampler()
		);
		// Example: samples from 64 to 80 have relief 16, which is rejected in pass 0 (limit 12)
		// and accepted in pass 1 (limit 24). Floors at sea level + 1 or lower are also refused, as
		// are floors within 9 blocks of the build limit and ocean or river biomes.
		if (maximum - minimum > maximumRelief
				|| floorY <= generator.getSeaLevel() + 1
				|| floorY + 9 >= level.getMaxBuildHeight()
				|| biome.is(BiomeTags.IS_OCEAN)
				|| biome.is(BiomeTags.IS_RIVER)) {
			return null;
		}
		return new BlockPos(centerX, floorY, centerZ);
	}

	private static SiteCandidate candidateAt(BlockPos gate) {
		// Vertically the footprint runs from 6 below to 8 above the gate.
		BoundingBox footprint = new BoundingBox(
				gate.getX() + FOOTPRINT_MIN_X,
				gate.getY() - 6,
				gate.getZ() + FOOTPRINT_MIN_Z,
				gate.getX() + FOOTPRINT_MAX_X,
				gate.getY() + 8,
				gate.getZ() + FOOTPRINT_MAX_Z
		);
		// floorDiv keeps negative coordinates in the right chunk. A minimum z of -28 maps to chunk
		// -2, not -1. For a gate at x 100, z 0 the chunks are x 4..7 and z -2..2, which makes 20
		// chunks.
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
	 * Rejects the site on any of these: a partial or failed preload, surface water, a structure,
	 * any block entity inside the footprint, a required chunk that did not load, or existing
	 * building blocks.
	 */
	private static boolean isSafePreparedSite(
			ServerLevel level,
			SiteCandidate site,
			List<LevelChunk> chunks
	) {
		// An empty list from a failed preload always fails here, because every candidate needs at
		// least one chunk.
		if (chunks.size() != site.affectedChunks().size()) {
			return false;
		}
		if (AuthoredSurfaceSiteRules.hasSurfaceWater(level, site.footprint())
				|| AuthoredSurfaceSiteRules.intersectsStructure(level, chunks, site.footprint())) {
			return false;
		}
		Map<Long, LevelChunk> byPosition = new java.util.HashMap<>();
		for (LevelChunk chunk : chunks) {
			byPosition.put(chunk.getPos().toLong(), chunk);
			for (BlockPos position : chunk.getBlockEntities().keySet()) {
				if (site.footprint().isInside(position)) {
					return false;
				}
			}
		}
		for (ChunkPos position : site.affectedChunks()) {
			if (!byPosition.containsKey(position.toLong())) {
				return false;
			}
		}
		return !containsConstructionBlocks(level, site.footprint());
	}

	/**
	 * Scans every block of the footprint: 47 × 15 × 71 = 50,055 positions. It stops at the first
	 * hit.
	 */
	private static boolean containsConstructionBlocks(ServerLevel level, BoundingBox footprint) {
		for (BlockPos position : BlockPos.betweenClosed(
				footprint.minX(), footprint.minY(), footprint.minZ(),
				footprint.maxX(), footprint.maxY(), footprint.maxZ())) {
			var state = level.getBlockState(position);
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
	 * The arena centre is 20 blocks past the gate along z. Build order matters because later
	 * placements overwrite earlier ones. The arch comes after the connector so the connector's air
	 * does not erase the arch posts at z 0. The altar, pads, cover and fires come after the arena
	 * so they replace its floor and walls.
	 */
	private static List<BlockPlacement> createPlacements(BlockPos gate) {
		List<BlockPlacement> placements = new ArrayList<>();
		BlockPos arena = gate.offset(0, 0, 20);
		BlockState ritualPumpkin = BuiltInRegistries.BLOCK.getOptional(INFERNAL_PUMPKIN)
				.orElseThrow(() -> new IllegalStateException("Born in Chaos infernal pumpkin is unavailable"))
				.defaultBlockState();

		buildApproachCourt(placements, gate);
		buildArena(placements, arena);
		buildArenaConnector(placements, gate);
		buildGateArch(placements, gate);
		buildInfernalPumpkinAltar(placements, arena, ritualPumpkin);
		for (BlockPos pad : List.of(arena.offset(8, 0, 0), arena.offset(-8, 0, 0),
				arena.offset(0, 0, 8), arena.offset(0, 0, -8))) {
			buildTeleportPad(placements, pad);
		}
		for (BlockPos cover : List.of(arena.offset(7, 0, 7), arena.offset(-7, 0, 7),
				arena.offset(7, 0, -7), arena.offset(-7, 0, -7))) {
			buildBrokenCover(placements, cover);
		}
		buildFireHazards(placements, arena);
		// Returns an immutable list, indexed by applyPlacementSlice across ticks.
		return List.copyOf(placements);
	}

	/**
	 * Uses the same plan as the world build, converted to the build engine's placement type.
	 */
	static List<AuthoredDungeonBuildEngine.Placement> createInstancePlacements(BlockPos gate) {
		List<AuthoredDungeonBuildEngine.Placement> result = new ArrayList<>();
		for (BlockPlacement placement : createPlacements(gate)) {
			result.add(new AuthoredDungeonBuildEngine.Placement(placement.position(), placement.state()));
		}
		return List.copyOf(result);
	}

	/**
	 * The court covers x -9..9 and z -22..0. Walls run along both sides and the far end, leaving a
	 * 5-wide opening where |x| <= 2 at z -22. Walls are 3 high, or 4 where |x + z| is a multiple
	 * of 7; for example x 9, z -16 gives 7, so that column is 4 high.
	 */
	private static void buildApproachCourt(List<BlockPlacement> placements, BlockPos gate) {
		for (int x = -9; x <= 9; x++) {
			for (int z = -22; z <= 0; z++) {
				BlockPos floor = gate.offset(x, -1, z);
				addFoundationAndAir(placements, floor, pathState(floor));
				boolean border = Math.abs(x) == 9 || z == -22;
				boolean gap = z == -22 && Math.abs(x) <= 2;
				// Each wall is added right after its own column's air, so the air does not erase
				// it.
				if (border && !gap) {
					int height = 3 + (Math.abs(x + z) % 7 == 0 ? 1 : 0);
					for (int y = 1; y <= height; y++) {
						placements.add(new BlockPlacement(floor.above(y), wallState(floor.above(y))));
					}
				}
			}
		}
		// Braziers stand at walking level (gate y). They are added after the whole court, so the
		// court's air does not clear them.
		for (BlockPos brazier : List.of(gate.offset(-7, 0, -18), gate.offset(7, 0, -18),
				gate.offset(-7, 0, -5), gate.offset(7, 0, -5))) {
			placements.add(new BlockPlacement(brazier, Blocks.CAMPFIRE.defaultBlockState()));
		}
	}

	/**
	 * The shape is a circle of radius 18 with a threshold of 1.08, giving a floor out to about
	 * 18.7 blocks. Walls fill the ring from about 16.3 to 18.7 blocks. For example, x 17, z 0
	 * gives 0.892, which is a wall; x 16, z 0 gives 0.790, which is floor only. Wall height is 6
	 * where (31x + 17z) mod 9 is 0, and 4 otherwise.
	 */
	private static void buildArena(List<BlockPlacement> placements, BlockPos arena) {
		for (int x = -19; x <= 19; x++) {
			for (int z = -19; z <= 19; z++) {
				double ellipse = square(x / 18.0D) + square(z / 18.0D);
				if (ellipse > 1.08D) {
					continue;
				}
				BlockPos floor = arena.offset(x, -1, z);
				addFoundationAndAir(placements, floor, floorState(floor));
				if (ellipse < 0.82D || isArenaEntranceGap(x, z)) {
					continue;
				}
				int height = 4;
				if (Math.floorMod(x * 31 + z * 17, 9) == 0) {
					height = 6;
				}
				for (int y = 1; y <= height; y++) {
					placements.add(new BlockPlacement(floor.above(y), wallState(floor.above(y))));
				}
			}
		}
	}

	/**
	 * Adds 33 placements per column: 24 stone below the floor, the floor block, and 8 air above.
	 * The stone is written whatever the terrain already holds there.
	 */
	private static void addFoundationAndAir(
			List<BlockPlacement> placements,
			BlockPos floor,
			BlockState state
	) {
		for (int depth = FOUNDATION_DEPTH; depth >= 1; depth--) {
			placements.add(new BlockPlacement(floor.below(depth), Blocks.STONE.defaultBlockState()));
		}
		placements.add(new BlockPlacement(floor, state));
		for (int y = 1; y <= 8; y++) {
			placements.add(new BlockPlacement(floor.above(y), Blocks.AIR.defaultBlockState()));
		}
	}

	private static void buildGateArch(List<BlockPlacement> placements, BlockPos gate) {
		for (int side : new int[]{-3, 3}) {
			for (int y = 0; y <= 6; y++) {
				placements.add(new BlockPlacement(gate.offset(side, y, 0),
						y == 3 ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState()
								: Blocks.DARK_OAK_LOG.defaultBlockState()));
			}
		}
		for (int x = -3; x <= 3; x++) {
			placements.add(new BlockPlacement(gate.offset(x, 5, 0), Blocks.DARK_OAK_LOG.defaultBlockState()));
		}
		// Clear the three-wide passage through the arch.
		for (int x = -1; x <= 1; x++) {
			for (int y = 0; y <= 3; y++) {
				placements.add(new BlockPlacement(gate.offset(x, y, 0), Blocks.AIR.defaultBlockState()));
			}
		}
	}

	/**
	 * Covers x -3..3 and z 0..6 from the gate, reaching the arena's entrance gap at arena z
	 * -20..-14.
	 */
	private static void buildArenaConnector(List<BlockPlacement> placements, BlockPos gate) {
		for (int z = 0; z <= 6; z++) {
			for (int x = -3; x <= 3; x++) {
				BlockPos floor = gate.offset(x, -1, z);
				addFoundationAndAir(placements, floor, pathState(floor));
			}
		}
	}

	/**
	 * Writes directly to the level instead of adding to a plan, and reads the world first. Unlike
	 * addFoundationAndAir, it places no air above the floor. It starts at z 1, so the gate row is
	 * left alone.
	 */
	static void repairArenaConnector(ServerLevel level, BlockPos gate) {
		for (int z = 1; z <= 6; z++) {
			for (int x = -3; x <= 3; x++) {
				BlockPos floor = gate.offset(x, -1, z);
				// Extend a stone foundation downward, stopping as soon as the
				// column reaches solid, dry terrain.
				for (int depth = 1; depth <= FOUNDATION_DEPTH; depth++) {
					BlockPos below = floor.below(depth);
					BlockState state = level.getBlockState(below);
					if (!state.isAir() && !state.canBeReplaced() && state.getFluidState().isEmpty()) {
						break;
					}
					level.setBlock(below, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
				}
				// Overwrite whatever occupies the connector floor.
				level.setBlock(floor, pathState(floor), Block.UPDATE_CLIENTS);
			}
		}
	}

	/**
	 * The floor is a 7×7 grid in rings by the larger of |x| and |z|: magma on the outer ring,
	 * orange terracotta on ring 2, and brown terracotta inside.
	 */
	private static void buildInfernalPumpkinAltar(
			List<BlockPlacement> placements,
			BlockPos arena,
			BlockState ritualPumpkin
	) {
		for (int x = -3; x <= 3; x++) {
			for (int z = -3; z <= 3; z++) {
				int ring = Math.max(Math.abs(x), Math.abs(z));
				BlockPos floor = arena.offset(x, -1, z);
				BlockState state = ring == 3 ? Blocks.MAGMA_BLOCK.defaultBlockState()
						: ring == 2 ? Blocks.ORANGE_TERRACOTTA.defaultBlockState()
						: Blocks.BROWN_TERRACOTTA.defaultBlockState();
				placements.add(new BlockPlacement(floor, state));
			}
		}
		for (BlockPos fire : List.of(arena.offset(-3, 0, -3), arena.offset(3, 0, -3),
				arena.offset(-3, 0, 3), arena.offset(3, 0, 3))) {
			placements.add(new BlockPlacement(fire, Blocks.CAMPFIRE.defaultBlockState()));
		}
		// Air clears the column above the centre first. The ritual pumpkin placed next overwrites
		// the lowest air block.
		for (int y = 0; y <= 5; y++) {
			placements.add(new BlockPlacement(arena.above(y), Blocks.AIR.defaultBlockState()));
		}
		// Chiseled marker in the altar floor beside the ritual pumpkin.
		placements.add(new BlockPlacement(arena.offset(0, -1, 2), Blocks.CHISELED_STONE_BRICKS.defaultBlockState()));
		placements.add(new BlockPlacement(arena, ritualPumpkin));
	}

	/**
	 * A 3×3 floor with a glazed centre, cleared 4 blocks high so a player can stand on it.
	 */
	private static void buildTeleportPad(List<BlockPlacement> placements, BlockPos center) {
		for (int x = -1; x <= 1; x++) {
			for (int z = -1; z <= 1; z++) {
				BlockPos floor = center.offset(x, -1, z);
				placements.add(new BlockPlacement(floor, x == 0 && z == 0
						? Blocks.ORANGE_GLAZED_TERRACOTTA.defaultBlockState()
						: Blocks.BROWN_TERRACOTTA.defaultBlockState()));
				for (int y = 1; y <= 4; y++) {
					placements.add(new BlockPlacement(floor.above(y), Blocks.AIR.defaultBlockState()));
				}
			}
		}
	}

	/**
	 * Three columns in a row along x, each 2 to 4 high depending on position, with a carved
	 * pumpkin on top.
	 */
	private static void buildBrokenCover(List<BlockPlacement> placements, BlockPos center) {
		for (int x = -1; x <= 1; x++) {
			int height = 2 + Math.floorMod(x + center.getX() + center.getZ(), 3);
			for (int y = 0; y <= height; y++) {
				placements.add(new BlockPlacement(center.offset(x, y, 0), y == height
						? Blocks.CARVED_PUMPKIN.defaultBlockState()
						: wallState(center.offset(x, y, 0))));
			}
		}
	}

	/**
	 * Each campfire's magma block replaces the arena floor beneath it. Each post is five logs
	 * topped by a jack o'lantern.
	 */
	private static void buildFireHazards(List<BlockPlacement> placements, BlockPos arena) {
		for (BlockPos fire : List.of(arena.offset(-13, 0, -5), arena.offset(13, 0, -5),
				arena.offset(-13, 0, 5), arena.offset(13, 0, 5))) {
			placements.add(new BlockPlacement(fire.below(), Blocks.MAGMA_BLOCK.defaultBlockState()));
			placements.add(new BlockPlacement(fire, Blocks.CAMPFIRE.defaultBlockState()));
		}
		for (BlockPos rod : List.of(arena.offset(-15, 0, -9), arena.offset(15, 0, -9),
				arena.offset(-15, 0, 9), arena.offset(15, 0, 9))) {
			for (int y = 0; y <= 4; y++) {
				placements.add(new BlockPlacement(rod.above(y), Blocks.DARK_OAK_LOG.defaultBlockState()));
			}
			placements.add(new BlockPlacement(rod.above(5), Blocks.JACK_O_LANTERN.defaultBlockState()));
		}
	}

	/**
	 * All three defender types are checked before any block changes, so a missing type throws
	 * before this method alters the world. Each defender spot gets a marker block under it, and
	 * DungeonFixtureService places the defenders using its manor counts.
	 */
	private static void placeFixtures(ServerLevel level, BlockPos gate) {
		var dunce = BuiltInRegistries.ENTITY_TYPE.getOptional(PUMPKIN_DUNCE);
		var head = BuiltInRegistries.ENTITY_TYPE.getOptional(PUMPKINHEAD);
		var bruiser = BuiltInRegistries.ENTITY_TYPE.getOptional(PUMPKIN_BRUISER);
		if (dunce.isEmpty() || head.isEmpty() || bruiser.isEmpty()) {
			throw new IllegalStateException("Born in Chaos pumpkin defenders are unavailable");
		}
		BlockPos arena = gate.offset(0, 0, 20);
		BlockPos approachDunce = gate.offset(-6, 0, -12);
		level.setBlock(approachDunce.below(), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(),
				Block.UPDATE_CLIENTS);
		DungeonFixtureService.placeDefenders(
				level,
				approachDunce,
				dunce.get(),
				DungeonFixtureService.MANOR_APPROACH_DEFENDERS
		);
		BlockPos approachHead = gate.offset(6, 0, -12);
		level.setBlock(approachHead.below(), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(),
				Block.UPDATE_CLIENTS);
		DungeonFixtureService.placeDefenders(
				level,
				approachHead,
				head.get(),
				DungeonFixtureService.MANOR_APPROACH_DEFENDERS
		);
		for (BlockPos spawner : List.of(arena.offset(-13, 0, 0), arena.offset(13, 0, 0))) {
			level.setBlock(spawner.below(), Blocks.ORANGE_GLAZED_TERRACOTTA.defaultBlockState(),
					Block.UPDATE_CLIENTS);
			DungeonFixtureService.placeDefenders(
					level,
					spawner,
					bruiser.get(),
					DungeonFixtureService.MANOR_ARENA_DEFENDERS
			);
		}
	}

	/**
	 * Lets other builders reuse the same defender setup for a given gate.
	 */
	static void placeInstanceFixtures(ServerLevel level, BlockPos gate) {
		placeFixtures(level, gate);
	}

	/**
	 * Arena-relative coordinates. The gap faces the gate side (the gate is at arena z -20),
	 * matching the connector's width of |x| <= 3.
	 */
	private static boolean isArenaEntranceGap(int x, int z) {
		return z <= -16 && Math.abs(x) <= 3;
	}

	/**
	 * Deterministic per position, so the same gate always produces the same pattern. By bucket of
	 * 100: 18 orange, 16 brown, 18 packed mud, 20 mud bricks and 28 mossy stone bricks.
	 */
	private static BlockState floorState(BlockPos position) {
		int value = Math.floorMod(Long.hashCode(position.asLong() * 31L), 100);
		if (value < 18) {
			return Blocks.ORANGE_TERRACOTTA.defaultBlockState();
		}
		if (value < 34) {
			return Blocks.BROWN_TERRACOTTA.defaultBlockState();
		}
		if (value < 52) {
			return Blocks.PACKED_MUD.defaultBlockState();
		}
		if (value < 72) {
			return Blocks.MUD_BRICKS.defaultBlockState();
		}
		return Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
	}

	/**
	 * Out of 7 values: 1 gives coarse dirt, 2 give packed mud, and 4 give mud bricks.
	 */
	private static BlockState pathState(BlockPos position) {
		int value = Math.floorMod(Long.hashCode(position.asLong()), 7);
		return value == 0 ? Blocks.COARSE_DIRT.defaultBlockState()
				: value <= 2 ? Blocks.PACKED_MUD.defaultBlockState()
				: Blocks.MUD_BRICKS.defaultBlockState();
	}

	/**
	 * By bucket of 100: 22 dark oak logs, 20 planks, 16 mossy stone bricks and 42 mud bricks.
	 */
	private static BlockState wallState(BlockPos position) {
		int value = Math.floorMod(Long.hashCode(position.asLong() * 17L), 100);
		if (value < 22) {
			return Blocks.DARK_OAK_LOG.defaultBlockState();
		}
		if (value < 42) {
			return Blocks.DARK_OAK_PLANKS.defaultBlockState();
		}
		if (value < 58) {
			return Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
		}
		return Blocks.MUD_BRICKS.defaultBlockState();
	}

	/**
	 * The job continues only while the player's tracked quest is either this quest or the boss
	 * quest, and that quest is active. The quest must also point at the pumpkin manor location.
	 */
	private static boolean isStillRequired(ServerPlayer player, QuestDefinition quest) {
		if (player == null || quest == null || quest.location() == null) {
			return false;
		}
		if (!PumpkinManorLocationProvider.PUMPKIN_MANOR.equals(quest.location().authoredLocation())) {
			return false;
		}
		ResourceLocation tracked = QuestProgress.trackedQuestId(player);
		return (QuestProgress.status(player, quest.id()) == QuestStatus.ACTIVE
				&& quest.id().equals(tracked))
				|| (QuestProgress.status(player, PumpkinManorLocationProvider.BOSS_QUEST) == QuestStatus.ACTIVE
				&& PumpkinManorLocationProvider.BOSS_QUEST.equals(tracked));
	}

	/**
	 * Releases the preload only if the dimension still exists. No cooldown is recorded here.
	 */
	private static void cancelJob(MinecraftServer server, Job job) {
		ServerLevel level = server.getLevel(job.dimension);
		if (level != null && job.preload != null) {
			AuthoredLocationChunkService.release(level, job.preload);
		}
		JOBS.remove(job.key);
	}

	/**
	 * The player is looked up before cancelJob, though cancelling does not depend on it. The
	 * no-space message is sent only if the player is online.
	 */
	private static void fail(MinecraftServer server, Job job, String reason) {
		MegaBornInChaos.LOGGER.warn("Authored Pumpkin Manor failed for quest {}: {}", job.key.questId(), reason);
		// The cooldown stores the search origin, so request can tell whether the player has moved
		// 128 blocks away since.
		FAILED_SEARCHES.put(job.key, new FailedSearch(job.origin, server.getTickCount() + FAILURE_RETRY_TICKS));
		ServerPlayer player = server.getPlayerList().getPlayer(job.key.playerId());
		cancelJob(server, job);
		if (player != null) {
			QuestService.syncAll(player, "@megacore.translate:message.megabic.manor.no_space");
		}
	}

	/**
	 * Steps of 50 ms or more, about one full tick at 20 ticks per second, log at warn level.
	 * Faster steps log at info.
	 */
	private static void logServerStep(String step, ResourceLocation questId, long elapsedMillis) {
		if (elapsedMillis >= WARN_SERVER_STEP_MILLIS) {
			MegaBornInChaos.LOGGER.warn("Slow Pumpkin Manor {} for quest {}: {} ms",
					step, questId, elapsedMillis);
		} else {
			MegaBornInChaos.LOGGER.info("Pumpkin Manor {} for quest {} took {} ms",
					step, questId, elapsedMillis);
		}
	}

	/**
	 * The quest target is the gate position itself, in the level's dimension.
	 */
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

	private record JobKey(java.util.UUID playerId, ResourceLocation questId) {
	}

	/**
	 * retryAfterTick counts server ticks, not level game time.
	 */
	private record FailedSearch(BlockPos origin, int retryAfterTick) {
	}

	private record SiteCandidate(BlockPos gate, BoundingBox footprint, List<ChunkPos> affectedChunks) {
	}

	private record BlockPlacement(BlockPos position, BlockState state) {
	}

	/**
	 * Mutable per-job state, touched only from tick and the methods it calls.
	 */
	private static final class Job {
		private final JobKey key;
		private final ResourceKey<Level> dimension;
		private final BlockPos origin;
		private final int maximumDistance;
		private final long startAfterTick;
		/**
		 * Packed chunk positions already tried in this job.
		 */
		private final Set<Long> visitedCandidateChunks = new HashSet<>();
		/**
		 * Counts every attempt, including duplicates and rejected terrain.
		 */
		private int candidateAttempt;
		/**
		 * Used only in log messages.
		 */
		private int acceptedCandidateCount;
		/**
		 * Set from candidate acceptance until rejection or the end of the build.
		 */
		private SiteCandidate current;
		private AuthoredLocationChunkService.PreloadHandle preload;
		private long preloadStartedNanos;
		/**
		 * Non-null marks the build phase. placementIndex is the next entry to apply.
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
