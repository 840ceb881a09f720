/*
 * Resolves quest locations in deferred, budgeted steps driven by the server tick. A request queues
 * a job keyed by dimension, quest and owner, and each tick moves jobs through search, chunk
 * preload, asynchronous road validation, optional structure placement, durable publication and
 * finally pushing the target to players. Shared jobs (quests searched from world spawn) use one
 * fixed owner id so many players wait on one job, and persistent shared jobs live on without any
 * player. All state is in the static insertion-ordered JOBS map. Futures and preload handles are
 * polled each tick rather than awaited, and at most one budgeted work step runs per tick. Failures
 * are either safe, consuming a persisted retry budget, or terminal, which fails closed every quest
 * tied to the same authored location.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.location.AuthoredLocationPlanningContext;
import com.elneren.megacore.location.AuthoredLocationQuestReferences;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.quest.api.AuthoredLocationWorkBudget;
import com.elneren.megacore.quest.api.LocationPlanningFailureBoundary;
import com.elneren.megacore.world.CampaignDifficultyData;
import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.AuthoredLocationSeedPolicy;
import com.elneren.megacore.world.road.OwnedRoadPlanning;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

final class QuestLocationWorkQueue {
	/**
	 * Ticks a new job waits before its first step; also multiplied by 10 to throttle the
	 * missing-anchor warning to once per 200 ticks.
	 */
	private static final long START_DELAY_TICKS = 20L;
	/**
	 * Retry delay shared by missing separation anchors, owner waits, publication waits and
	 * projection retries.
	 */
	private static final long MISSING_ANCHOR_RETRY_TICKS = 20L;
	/**
	 * Pause after one fallback candidate batch is exhausted and the next batch begins.
	 */
	private static final long FALLBACK_BATCH_RETRY_TICKS = 40L;
	/**
	 * Steps lasting this many milliseconds or more are logged as warnings instead of info.
	 */
	private static final long WARN_SERVER_STEP_MILLIS = 50L;
	/**
	 * Upper bound on the natural search radius for world-spawn quests, applied after the
	 * distance-derived clamp.
	 */
	private static final int MAX_WORLD_ROUTE_NATURAL_SEARCH_RADIUS_CHUNKS = 80;
	/**
	 * Ring of extra chunks added around each base chunk; with 1, a single base chunk grows to a
	 * 3x3 block of 9 chunks.
	 */
	private static final int PLANNING_CHUNK_BORDER = 1;
	/**
	 * Owner id placed in the key of every shared job, so all players of a world-spawn quest map to
	 * one job per dimension.
	 */
	private static final UUID SHARED_OWNER_ID = new UUID(0L, 0L);
	/**
	 * Owner name passed to the work budget on every claim made by this queue.
	 */
	private static final String WORK_BUDGET_OWNER = "megacore:quest_location";
	/**
	 * Live jobs in insertion order; tick visits them in this order, so older jobs get the single
	 * per-tick work step first.
	 */
	private static final Map<JobKey, Job> JOBS = new LinkedHashMap<>();

	private QuestLocationWorkQueue() {
	}

	/**
	 * Returns true only when a new job was created; returns false when placement is blocked or a
	 * job with the same key already exists.
	 */
	static boolean request(ServerPlayer player, QuestDefinition definition, ServerLevel level, BlockPos origin) {
		boolean shared = definition.location().searchFromWorldSpawn();
		// For world-spawn quests the player's own id is ignored, so every player's request lands
		// on the same shared key.
		JobKey key = new JobKey(level.dimension(), definition.id(), shared ? SHARED_OWNER_ID : player.getUUID());
		WorldQuestTargetData targetData = WorldQuestTargetData.get(level);
		// Checked before looking for an existing job, so a blocked quest never gains new
		// interested players.
		if (isPlacementBlocked(level, targetData, definition, key)) {
			return false;
		}
		Job existing = JOBS.get(key);
		if (existing != null) {
			// A later requester joins the existing job; for personal keys this just re-adds the
			// owner.
			existing.interestedPlayers.add(player.getUUID());
			return false;
		}
		Job job = new Job(
				key,
				origin.immutable(),
				level.getGameTime() + START_DELAY_TICKS,
				shared,
				false,
				initialFallbackBatch(level, definition));
		job.interestedPlayers.add(player.getUUID());
		JOBS.put(key, job);
		MegaCore.LOGGER.info(
				"Queued {} deferred location resolution for quest {} and player {}",
				shared ? "shared" : "personal",
				definition.id(),
				player.getGameProfile().getName());
		return true;
	}

	/**
	 * Queues a persistent shared job from the world spawn with no player attached, only for valid
	 * shared routes that have no recorded target yet.
	 */
	static boolean requestShared(ServerLevel level, ResourceLocation questId) {
		QuestDefinition definition = QuestRepository.get(questId).orElse(null);
		if (!isValidSharedRoute(level, definition)) {
			return false;
		}
		// A recorded world target means there is nothing left to plan.
		if (WorldQuestLocationPlanning.target(level, questId).isPresent()) {
			return false;
		}
		WorldQuestTargetData targetData = WorldQuestTargetData.get(level);
		JobKey key = new JobKey(level.dimension(), questId, SHARED_OWNER_ID);
		if (isPlacementBlocked(level, targetData, definition, key)) {
			return false;
		}
		Job existing = JOBS.get(key);
		if (existing != null) {
			// Upgrades a player-driven shared job instead of queuing a duplicate, so it survives
			// after its players leave.
			existing.persistent = true;
			return false;
		}
		Job job = new Job(
				key,
				level.getSharedSpawnPos().immutable(),
				level.getGameTime() + START_DELAY_TICKS,
				true,
				true,
				initialFallbackBatch(level, definition));
		JOBS.put(key, job);
		MegaCore.LOGGER.info("Queued persistent world location planning for quest {}", questId);
		return true;
	}

	/**
	 * Scans every job in every dimension and matches either the key owner or an interested player.
	 */
	static boolean isPending(UUID playerId, ResourceLocation questId) {
		return JOBS.values().stream()
				.anyMatch(job -> job.key.questId().equals(questId) && (job.key.ownerId().equals(playerId)
						|| job.interestedPlayers.contains(playerId)));
	}

	/**
	 * Only the shared key for this dimension is checked; personal jobs for the quest are not seen
	 * here.
	 */
	static boolean isSharedPending(ServerLevel level, ResourceLocation questId) {
		return JOBS.containsKey(new JobKey(level.dimension(), questId, SHARED_OWNER_ID));
	}

	/**
	 * Builds the same key request would build and reports what isPlacementBlocked reports for it.
	 */
	static boolean hasTerminalFailure(ServerLevel level, QuestDefinition definition, UUID ownerId) {
		boolean shared = definition.location().searchFromWorldSpawn();
		JobKey key = new JobKey(level.dimension(), definition.id(), shared ? SHARED_OWNER_ID : ownerId);
		return isPlacementBlocked(level, WorldQuestTargetData.get(level), definition, key);
	}

	/**
	 * Per job the checks run in a fixed order: removal and validity, blocking, the three
	 * post-resolution phases (which need no budget), requirement checks, the persistent wait for
	 * difficulty confirmation, then polling of outstanding futures, and only then a new search
	 * step.
	 */
	static void tick(MinecraftServer server) {
		// At most one budgeted server-thread work step is taken per tick across all jobs.
		boolean usedServerWorkStep = false;
		// Iterates a copy because cancel, finish and projection remove entries from JOBS during
		// the loop.
		for (Job job : new ArrayList<>(JOBS.values())) {
			// Skips jobs that an earlier job in this pass removed or replaced, for example through
			// cancelJobsForPhysicalLocation.
			if (JOBS.get(job.key) != job) {
				continue;
			}
			ServerLevel level = server.getLevel(job.key.dimension());
			QuestDefinition definition = QuestRepository.get(job.key.questId()).orElse(null);
			if (level == null || definition == null) {
				cancel(server, job);
				continue;
			}
			// Runs before every phase, publication included, so a location that failed elsewhere
			// stops this job too.
			if (cancelIfPlacementBlocked(server, level, definition, job)) {
				continue;
			}
			// Projection only retries pushing an already durable target to players; it never
			// consumes the work budget.
			if (job.phase == JobPhase.PROJECTION) {
				if (level.getGameTime() >= job.startAfterTick) {
					projectCompletion(server, definition, job);
				}
				continue;
			}
			// Publication re-runs finish with the stored completion values, which happens when
			// recording the plan had to wait for an owner.
			if (job.phase == JobPhase.PUBLICATION && job.completedTarget != null) {
				if (level.getGameTime() >= job.startAfterTick) {
					runPhaseBoundary(server, level, definition, job, "durable target publication",
							() -> finish(server, level, definition, job, job.completedTarget,
									job.completedWithGeneratedFallback, job.completedPlacementPlan));
				}
				continue;
			}
			if (job.phase == JobPhase.OWNER_WAIT && job.conflictingPlacementPlan != null) {
				if (level.getGameTime() >= job.startAfterTick) {
					runPhaseBoundary(server, level, definition, job, "authored placement owner wait",
							() -> completeOwnerWait(server, level, definition, job));
				}
				continue;
			}
			// Requirement checks come before the budget claim so stale jobs are dropped even on
			// ticks when the budget is spent.
			if (!isStillRequired(server, job, definition)) {
				cancel(server, job);
				continue;
			}
			ServerPlayer owner = job.shared ? null : server.getPlayerList().getPlayer(job.key.ownerId());
			// A personal job whose owner already holds a target for the quest has nothing left to
			// do.
			if (!job.shared && QuestProgress.target(owner, definition.id()).isPresent()) {
				cancel(server, job);
				continue;
			}
			if (job.persistent && !CampaignDifficultyData.get(level).selectionConfirmed()) {
				// Persistent world planning is held until campaign difficulty selection is
				// confirmed, and rechecked no earlier than the next tick.
				job.startAfterTick = Math.max(job.startAfterTick, level.getGameTime() + 1L);
				continue;
			}
			if (job.candidateValidation != null) {
				// Short-circuit order matters: the budget is claimed only when the future is done
				// and no step was used yet, so a busy tick never wastes a claim.
				if (job.candidateValidation.isDone() && !usedServerWorkStep
						&& AuthoredLocationWorkBudget.tryClaim(server, WORK_BUDGET_OWNER)) {
					usedServerWorkStep = true;
					runPhaseBoundary(server, level, definition, job, "candidate validation",
							() -> completeCandidateValidation(server, level, definition, job));
				}
				// While any future or preload is outstanding the job never starts a new search
				// step, even when it is not done.
				continue;
			}
			if (job.seedSitePreflight != null) {
				if (job.seedSitePreflight.isDone() && !usedServerWorkStep
						&& AuthoredLocationWorkBudget.tryClaim(server, WORK_BUDGET_OWNER)) {
					usedServerWorkStep = true;
					runPhaseBoundary(server, level, definition, job, "seed-site preflight",
							() -> completeSeedSitePreflight(server, level, definition, job));
				}
				continue;
			}
			if (job.preload != null) {
				if (job.preload.future().isDone() && !usedServerWorkStep
						&& AuthoredLocationWorkBudget.tryClaim(server, WORK_BUDGET_OWNER)) {
					usedServerWorkStep = true;
					runPhaseBoundary(server, level, definition, job, "preload/placement",
							() -> completePreload(server, level, definition, job));
				}
				continue;
			}
			// startAfterTick and the used-step flag are checked before claiming budget, so jobs
			// that are not ready leave the budget for others.
			if (usedServerWorkStep || level.getGameTime() < job.startAfterTick) {
				continue;
			}
			if (!AuthoredLocationWorkBudget.tryClaim(server, WORK_BUDGET_OWNER)) {
				continue;
			}
			usedServerWorkStep = true;
			runPhaseBoundary(server, level, definition, job, "search/preparation",
					() -> searchAndPrepare(server, level, definition, job));
		}
	}

	/**
	 * Classifies a RuntimeException from a step: if the world may be partly changed or the job is
	 * in publication it is a terminal placement failure; if the cause chain holds a planning
	 * failure it is a terminal planning failure; otherwise it is a safe failure that spends retry
	 * budget. Errors are not caught.
	 */
	private static void runPhaseBoundary(
			MinecraftServer server,
			ServerLevel level,
			QuestDefinition definition,
			Job job,
			String phase,
			Runnable action) {
		try {
			action.run();
		} catch (RuntimeException failure) {
			AuthoredLocationSeedPlan.PlanningFailure planningFailure = planningFailure(failure);
			if (job.possiblyPartialPlacement || job.phase == JobPhase.PUBLICATION) {
				terminalPlacementFailure(level, definition, job,
						"unexpected " + phase + " failure after state mutation was contained", failure);
			} else if (planningFailure != null) {
				terminalPlanningFailure(level, definition, job,
						"deterministic authored road planning failed during " + phase, planningFailure);
			} else {
				safePlacementFailure(server, level, definition, job,
						"unexpected " + phase + " failure was contained", failure);
			}
		}
	}

	/**
	 * Shared jobs just lose the player, and only non-persistent ones left empty are suspended;
	 * personal jobs owned by the player are suspended outright.
	 */
	static void cancelPlayer(MinecraftServer server, UUID playerId) {
		for (Job job : new ArrayList<>(JOBS.values())) {
			if (job.shared) {
				job.interestedPlayers.remove(playerId);
				if (!job.persistent && job.interestedPlayers.isEmpty()) {
					suspend(server, job);
				}
			} else if (job.key.ownerId().equals(playerId)) {
				suspend(server, job);
			}
		}
	}

	/**
	 * Drops every job without recording any failure: futures are cancelled without interrupting,
	 * preloads in loaded dimensions are released, and the search service and session claims are
	 * reset first.
	 */
	static void reset(MinecraftServer server) {
		NaturalStructureSearchService.reset();
		WorldQuestLocationPlanning.resetSessionClaims();
		JOBS.values().forEach(job -> {
			if (job.seedSitePreflight != null) {
				job.seedSitePreflight.cancel(false);
			}
			if (job.candidateValidation != null) {
				job.candidateValidation.cancel(false);
			}
			ServerLevel level = server.getLevel(job.key.dimension());
			if (level != null) {
				releasePreload(level, job);
			}
		});
		JOBS.clear();
	}

	/**
	 * One budgeted step, tried in this order: a prepared native worldgen plan, resuming a
	 * validated fallback placement, an existing canonical target, then the seed-owned site, the
	 * natural search, incremental fallback preparation, and finally a safe failure when nothing
	 * applies.
	 */
	private static void searchAndPrepare(MinecraftServer server, ServerLevel level, QuestDefinition definition,
			Job job) {
		Optional<PreparedLocationWorldgen.Plan> plannedNative = AuthoredLocationQuestReferences.definitionId(definition)
				.flatMap(id -> PreparedLocationWorldgen.plan(level, id));
		// With a native worldgen plan the job re-requests generation and polls each tick until a
		// world target appears, without ever entering SEARCH.
		if (plannedNative.isPresent()) {
			PreparedLocationWorldgen.request(level, plannedNative.orElseThrow().id());
			QuestTarget target = WorldQuestLocationPlanning.target(level, definition.id()).orElse(null);
			if (target != null) {
				finish(server, level, definition, job, target, false, null);
			} else {
				job.startAfterTick = level.getGameTime() + 1L;
			}
			return;
		}
		job.phase = JobPhase.SEARCH;
		QuestLocationDefinition location = definition.location();
		// A validated fallback whose preload was released, as after RETRY_CANDIDATE, resumes at
		// its placement preload instead of searching again.
		if (job.current != null && job.validatedPlacement != null) {
			beginPlacementPreload(level, definition, job);
			return;
		}
		if (usesCanonicalResolvedTarget(location)) {
			QuestTarget sharedTarget = WorldQuestLocationPlanning.target(level, definition.id()).orElse(null);
			if (sharedTarget != null) {
				finish(server, level, definition, job, sharedTarget, false, null);
				return;
			}
		}
		// With a positive maximum distance the radius is clamped to ceil(max/16) chunks, at least
		// 1 and at most the configured radius; for example max 500 blocks and radius 64 gives
		// ceilDiv(500,16)=32 chunks, while max 10 gives 1.
		int searchRadiusChunks = location.maxDistanceFromOriginBlocks() > 0
				? Math.max(1, Math.min(location.searchRadiusChunks(),
						Math.ceilDiv(location.maxDistanceFromOriginBlocks(), 16)))
				: location.searchRadiusChunks();
		if (location.searchFromWorldSpawn()) {
			searchRadiusChunks = Math.min(searchRadiusChunks, MAX_WORLD_ROUTE_NATURAL_SEARCH_RADIUS_CHUNKS);
		}
		BlockPos separationAnchor = separationAnchor(server, level, definition, job);
		// Without its separation anchor the job retries after 20 ticks; the warning tick starts at
		// 0, so the first postponement warns at once and later ones wait 200 ticks.
		if (requiresSeparation(definition) && separationAnchor == null) {
			job.startAfterTick = level.getGameTime() + MISSING_ANCHOR_RETRY_TICKS;
			if (level.getGameTime() >= job.nextMissingAnchorWarningTick) {
				MegaCore.LOGGER.warn("Postponing quest {} location planning because separation target {} is unavailable",
						definition.id(), definition.location().minimumSeparationFromQuest());
				job.nextMissingAnchorWarningTick = level.getGameTime() + START_DELAY_TICKS * 10L;
			}
			return;
		}
		ResourceLocation authoredId = AuthoredLocationQuestReferences.definitionId(definition).orElse(null);
		// Seed-owned sites take two steps: the first starts the asynchronous site preflight and
		// returns, and once completeSeedSitePreflight stores the site, later steps use its primary
		// position.
		if (usesSeedOwnedFallback(definition)) {
			if (job.seedSite == null) {
				job.seedSitePreflight = OwnedRoadPlanning.prepareSiteAsync(level, authoredId);
				job.startAfterTick = level.getGameTime() + 1L;
				return;
			}
			// authoredId is non-null here because usesSeedOwnedFallback requires an authored
			// reference.
			if (!authoredId.equals(job.seedSite.locationId())) {
				throw new IllegalStateException("Seed-site preflight belongs to another authored location");
			}
			BlockPos planned = job.seedSite.primary();
			boolean nativeGeometry = AuthoredLocationSeedPolicy.requiresPreparedGeometry(authoredId);
			// Native geometry tries successive candidate chunks from the attempt counter, up to
			// 128 attempts; other sites get one try at the planned chunk, so a null preparation is
			// terminal for them but only a next-tick retry for native geometry.
			if (nativeGeometry && job.nativeCandidateAttempt >= 128) {
				terminalPlanningFailure(level, definition, job,
						"native structure exhausted its bounded unique candidate chunks", null);
				return;
			}
			ChunkPos requestedChunk = nativeGeometry
					? AuthoredLocationPlanningContext.candidateChunk(planned, job.nativeCandidateAttempt++)
					: new ChunkPos(planned);
			StarterStructureService.PreparedStructurePlacement prepared = StarterStructureService.prepareFallbackAt(
					level,
					job.origin,
					location.minimumDistanceFromOriginBlocks(),
					location.maxDistanceFromOriginBlocks(),
					location.fallbackStructure(),
					separationAnchor,
					location.minimumSeparationBlocks(),
					requestedChunk);
			if (prepared == null) {
				if (nativeGeometry) {
					job.startAfterTick = level.getGameTime() + 1L;
					return;
				}
				terminalPlanningFailure(level, definition, job,
						"seed-owned fallback site could not generate its structure", null);
				return;
			}
			QuestTarget candidate = StarterStructureService.targetForPrepared(level, prepared);
			startCandidateValidation(level, definition, job, candidate, prepared);
			return;
		}
		// The search runs in steps under a request id tied to the shared quest or to quest and
		// owner; PENDING polls again next tick.
		NaturalStructureSearchService.SearchResult search = NaturalStructureSearchService.request(
				level,
				naturalSearchRequestId(job),
				location.structureTag(),
				job.origin,
				searchRadiusChunks);
		if (search.state() == NaturalStructureSearchService.SearchState.PENDING) {
			job.startAfterTick = level.getGameTime() + 1L;
			return;
		}
		BlockPos found = search.position();
		QuestTarget naturalTarget = found == null ? null
				: new QuestTarget(
						level.dimension().location(),
						found.getX(),
						found.getY(),
						found.getZ());
		// A found structure is accepted only within the horizontal distance window from the origin
		// and, when an anchor exists, at least the minimum separation away from it.
		boolean naturalTargetInRange = naturalTarget != null
				&& StarterStructureService.isWithinHorizontalDistanceRange(
						job.origin,
						found,
						location.minimumDistanceFromOriginBlocks(),
						location.maxDistanceFromOriginBlocks())
				&& (separationAnchor == null
						|| StarterStructureService.meetsMinimumHorizontalDistance(
								found,
								separationAnchor,
								location.minimumSeparationBlocks()));
		if (naturalTargetInRange) {
			startCandidateValidation(level, definition, job, naturalTarget, null);
			return;
		}
		// An out-of-range structure asks the search to continue past it; only if it cannot
		// continue does the code fall through to the fallback.
		if (naturalTarget != null && !naturalTargetInRange
				&& continueNaturalSearch(level, definition, job, "distance or separation policy")) {
			return;
		}
		// Fallback preparation starts once per batch and advances one slice per budgeted step; a
		// null preparation means a new batch or a reset, and the slice is timed for logging.
		if (location.fallbackStructure() != null && location.maxDistanceFromOriginBlocks() > 0) {
			long preparationStarted = System.nanoTime();
			if (job.fallbackPreparation == null) {
				job.fallbackPreparation = StarterStructureService.beginFallbackPreparation(
						level,
						job.origin,
						location.minimumDistanceFromOriginBlocks(),
						location.maxDistanceFromOriginBlocks(),
						location.fallbackStructure(),
						separationAnchor,
						location.minimumSeparationBlocks(),
						job.fallbackCandidateBatch);
			}
			StarterStructureService.FallbackPreparationStep preparation = StarterStructureService
					.advanceFallbackPreparation(job.fallbackPreparation);
			long preparationMillis = elapsedMillis(preparationStarted);
			if (preparationMillis >= WARN_SERVER_STEP_MILLIS) {
				logServerStep("fallback preparation", definition.id(), preparationMillis);
			}
			if (preparation.candidate() != null) {
				QuestTarget candidate = StarterStructureService.targetForPrepared(level,
						preparation.candidate());
				startCandidateValidation(level, definition, job, candidate, preparation.candidate());
				return;
			}
			// An exhausted batch spends one unit of the persisted safe-failure budget and moves on
			// to the next batch.
			if (preparation.exhausted()) {
				advanceFallbackBatch(level, definition, job, "no valid fallback candidate");
				return;
			}
			job.startAfterTick = level.getGameTime() + 1L;
			return;
		}
		// Reached when the search found nothing usable and no fallback with a positive maximum
		// distance is configured.
		safePlacementFailure(server, level, definition, job,
				"bounded natural search found no structure and no fallback is configured", null);
	}

	/**
	 * True only when a fallback structure is set and the quest's authored location lies in the
	 * overworld and has an initial overland approach; quests with no authored reference give
	 * false.
	 */
	static boolean usesSeedOwnedFallback(QuestDefinition definition) {
		return definition.location() != null
				&& definition.location().fallbackStructure() != null
				&& AuthoredLocationQuestReferences.definitionId(definition)
						.map(AuthoredLocationCatalog::require)
						.filter(site -> site.dimension()
								.equals(Level.OVERWORLD.location()))
						.map(AuthoredLocationDefinition::hasInitialOverlandApproach)
						.orElse(false);
	}

	/**
	 * Records the candidate and builds its planning context: an existing-world context for natural
	 * finds, or the prepared structure's bounding box and start chunk for fallbacks. Any earlier
	 * validated plan is cleared so it cannot be reused.
	 */
	private static void startCandidateValidation(
			ServerLevel level,
			QuestDefinition definition,
			Job job,
			QuestTarget target,
			StarterStructureService.PreparedStructurePlacement prepared) {
		job.validationTarget = target;
		job.current = prepared;
		job.validatedPlacement = null;
		BlockPos primary = new BlockPos(target.x(), target.y(), target.z());
		job.planningContext = prepared == null
				? AuthoredLocationPlanningContext.existingWorld(primary)
				: AuthoredLocationPlanningContext.preparedStructure(
						primary,
						prepared.start().getBoundingBox(),
						prepared.startChunk());
		job.planningChunks = planningChunks(primary, prepared);
		if (prepared != null) {
			// Counts prepared fallback candidates for placement logging; advanceFallbackBatch
			// resets it with each new batch.
			job.fallbackCandidateIndex++;
		}
		beginPlanningPreload(level, definition, job);
	}

	/**
	 * Expands the base chunks by PLANNING_CHUNK_BORDER on every side, keeping first-seen order;
	 * for base chunk (3,5) the result is x 2..4 by z 4..6, 9 chunks, and two side-by-side base
	 * chunks share borders and give 12, not 18.
	 */
	private static List<ChunkPos> planningChunks(
			BlockPos primary,
			StarterStructureService.PreparedStructurePlacement prepared) {
		LinkedHashSet<ChunkPos> base = new LinkedHashSet<>();
		if (prepared == null) {
			base.add(new ChunkPos(primary));
		} else {
			base.addAll(prepared.affectedChunks());
		}
		LinkedHashSet<ChunkPos> expanded = new LinkedHashSet<>();
		for (ChunkPos chunk : base) {
			for (int dx = -PLANNING_CHUNK_BORDER; dx <= PLANNING_CHUNK_BORDER; dx++) {
				for (int dz = -PLANNING_CHUNK_BORDER; dz <= PLANNING_CHUNK_BORDER; dz++) {
					expanded.add(new ChunkPos(chunk.x + dx, chunk.z + dz));
				}
			}
		}
		return List.copyOf(expanded);
	}

	/**
	 * Sets the phase before the preload is requested and records its start time for the completion
	 * log.
	 */
	private static void beginPlanningPreload(ServerLevel level, QuestDefinition definition, Job job) {
		job.preloadStartedNanos = System.nanoTime();
		job.phase = JobPhase.PLANNING_PRELOAD;
		job.preloadPhase = PreloadPhase.PLANNING;
		job.preload = AuthoredLocationChunkService.preload(level, job.planningChunks);
		MegaCore.LOGGER.info("Started planning preload of {} chunk(s) for quest {} candidate at {} {} {}",
				job.planningChunks.size(), definition.id(), job.validationTarget.x(), job.validationTarget.y(),
				job.validationTarget.z());
	}

	/**
	 * A false flag stores an already-failed future, so the next poll routes it through
	 * completeCandidateValidation as a safe failure.
	 */
	private static void startPlanningAfterPreload(ServerLevel level, QuestDefinition definition, Job job,
			boolean preloadSucceeded) {
		if (!preloadSucceeded) {
			job.candidateValidation = CompletableFuture.failedFuture(
					new IllegalStateException("Candidate planning chunks did not finish preloading"));
			return;
		}
		job.phase = JobPhase.PLANNING_VALIDATION;
		job.candidateValidation = LocationPlanningFailureBoundary.protect(() -> WorldQuestLocationPlanning
				.planPlacementAsync(level, definition, job.validationTarget, job.planningContext));
		MegaCore.LOGGER.info("Started asynchronous road validation for {} quest {} candidate at {} {} {}",
				job.current == null ? "natural" : "fallback", definition.id(),
				job.validationTarget.x(), job.validationTarget.y(), job.validationTarget.z());
	}

	/**
	 * getNow on a finished future either returns the typed result or throws CompletionException,
	 * which is split into terminal planning failures and safe failures.
	 */
	private static void completeCandidateValidation(MinecraftServer server, ServerLevel level,
			QuestDefinition definition, Job job) {
		WorldQuestLocationPlanning.PlacementPlanningResult result;
		try {
			result = job.candidateValidation.getNow(null);
		} catch (CompletionException exception) {
			job.candidateValidation = null;
			AuthoredLocationSeedPlan.PlanningFailure planningFailure = planningFailure(exception);
			if (planningFailure != null) {
				terminalPlanningFailure(level, definition, job,
						"deterministic authored road planning failed during candidate validation", planningFailure);
			} else {
				safePlacementFailure(server, level, definition, job,
						"candidate geometry or asynchronous road planning failed", exception);
			}
			return;
		}
		job.candidateValidation = null;
		QuestTarget target = job.validationTarget;
		job.validationTarget = null;
		if (result == null) {
			safePlacementFailure(server, level, definition, job,
					"candidate validation completed without a typed result", null);
			return;
		}
		// Anchor conflicts keep the plan and hand off to the owner-resolution path instead of
		// accepting or rejecting the candidate.
		if (result.outcome() == WorldQuestLocationPlanning.PlacementPlanningOutcome.PERSISTED_ANCHOR_CONFLICT) {
			handlePersistedAnchorConflict(server, level, definition, job, result.plan());
			return;
		}
		if (result.outcome() == WorldQuestLocationPlanning.PlacementPlanningOutcome.SEED_ROAD_REJECT) {
			terminalPlanningFailure(level, definition, job,
					"seed-owned authored site has no complete bounded road branch", null);
			return;
		}
		// Every outcome other than ACCEPT, conflict or seed-road rejection counts as a plain
		// rejection of this candidate.
		job.validatedPlacement = result.outcome() == WorldQuestLocationPlanning.PlacementPlanningOutcome.ACCEPT
				? result.plan()
				: null;
		if (job.validatedPlacement == null) {
			releasePreload(level, job);
			job.planningContext = null;
			job.planningChunks = List.of();
			MegaCore.LOGGER.info("Rejected world interest point candidate for quest {} at {} {} {}: {}",
					definition.id(), target.x(), target.y(), target.z(), result.outcome());
			// A rejected natural candidate continues the search; a rejected fallback clears the
			// candidate and retries next tick, where the kept fallbackPreparation or native
			// attempt counter yields the next candidate.
			if (job.current == null) {
				if (!continueNaturalSearch(level, definition, job, "road connectivity policy")) {
					safePlacementFailure(server, level, definition, job,
							"bounded natural search had no continuation after a rejected candidate", null);
				}
				return;
			}
			job.current = null;
			job.validatedPlacement = null;
			job.startAfterTick = level.getGameTime() + 1L;
			return;
		}
		// Natural structures already exist in the world, so an accepted natural candidate goes
		// straight to publication with no placement.
		if (job.current == null) {
			releasePreload(level, job);
			job.phase = JobPhase.PUBLICATION;
			finish(server, level, definition, job, target, false, job.validatedPlacement);
			return;
		}
		// The planning preload stays held and its phase flips to PLACEMENT, so the next budgeted
		// poll of the same finished handle runs placement over the same chunks without loading
		// them again.
		job.phase = JobPhase.PLACEMENT_PRELOAD;
		job.preloadPhase = PreloadPhase.PLACEMENT;
	}

	/**
	 * Every outcome except a thrown exception first releases the preload; only a fallback retried
	 * through RETRY_CANDIDATE must then preload again through searchAndPrepare.
	 */
	private static void handlePersistedAnchorConflict(MinecraftServer server, ServerLevel level,
			QuestDefinition definition, Job job, WorldQuestLocationPlanning.PlacementPlan plan) {
		WorldQuestLocationPlanning.PersistedAnchorConflictOutcome outcome;
		try {
			outcome = WorldQuestLocationPlanning.resolvePersistedAnchorConflict(level, definition, plan);
		} catch (RuntimeException failure) {
			terminalPlacementFailure(level, definition, job,
					"persisted authored anchors conflict with the planned candidate", failure);
			return;
		}
		releasePreload(level, job);
		switch (outcome) {
			// The plan is kept so completeOwnerWait can retry the conflict after the delay.
			case WAITING_FOR_OWNER -> {
				job.conflictingPlacementPlan = plan;
				job.phase = JobPhase.OWNER_WAIT;
				job.startAfterTick = level.getGameTime() + MISSING_ANCHOR_RETRY_TICKS;
			}
			case RESOLVED_BY_OWNER -> {
				QuestTarget canonical = WorldQuestLocationPlanning.target(level, definition.id()).orElseThrow(
						() -> new IllegalStateException("Committed authored owner has no canonical quest target"));
				finish(server, level, definition, job, canonical, false, null);
			}
			case RETRY_CANDIDATE -> {
				job.validatedPlacement = plan;
				job.conflictingPlacementPlan = null;
				// For a fallback this phase is only a label: with the preload released, the next
				// search step sees current and validatedPlacement and calls beginPlacementPreload.
				job.phase = job.current == null ? JobPhase.PUBLICATION : JobPhase.PLACEMENT_PRELOAD;
				if (job.current == null) {
					finish(server, level, definition, job, plan.target(), false, plan);
				}
			}
			case TERMINAL -> terminalPlacementFailure(level, definition, job,
					"persisted authored anchors conflict with the planned candidate", null);
		}
	}

	/**
	 * If the conflicting owner has meanwhile published a canonical target it is used; otherwise
	 * the conflict is resolved again, which may re-arm the wait.
	 */
	private static void completeOwnerWait(MinecraftServer server, ServerLevel level, QuestDefinition definition,
			Job job) {
		QuestTarget canonical = WorldQuestLocationPlanning.target(level, definition.id()).orElse(null);
		if (canonical != null) {
			job.conflictingPlacementPlan = null;
			finish(server, level, definition, job, canonical, false, null);
			return;
		}
		handlePersistedAnchorConflict(server, level, definition, job, job.conflictingPlacementPlan);
	}

	/**
	 * Recomputes the same bordered chunk set used for planning, from the stored context's primary
	 * position and the prepared structure.
	 */
	private static void beginPlacementPreload(ServerLevel level, QuestDefinition definition, Job job) {
		job.preloadStartedNanos = System.nanoTime();
		job.phase = JobPhase.PLACEMENT_PRELOAD;
		job.preloadPhase = PreloadPhase.PLACEMENT;
		job.planningChunks = planningChunks(job.planningContext.primary(), job.current);
		job.preload = AuthoredLocationChunkService.preload(level, job.planningChunks);
		MegaCore.LOGGER.info("Started placement preload of {} chunk(s) for quest {} fallback batch {} candidate {}",
				job.planningChunks.size(), definition.id(), job.fallbackCandidateBatch, job.fallbackCandidateIndex);
	}

	/**
	 * On continuation the fallback candidate is cleared and the next search step runs the next
	 * tick; on false the caller decides between the fallback and failure.
	 */
	private static boolean continueNaturalSearch(ServerLevel level, QuestDefinition definition, Job job,
			String rejectionPolicy) {
		boolean continued = NaturalStructureSearchService.continueAfterRejectedResult(level,
				naturalSearchRequestId(job));
		if (continued) {
			job.current = null;
			job.startAfterTick = level.getGameTime() + 1L;
			MegaCore.LOGGER.info("Continuing bounded natural search for quest {} after candidate failed {}",
					definition.id(), rejectionPolicy);
		}
		return continued;
	}

	private static void completePreload(MinecraftServer server, ServerLevel level, QuestDefinition definition,
			Job job) {
		if (job.preloadPhase == PreloadPhase.PLANNING) {
			completePlanningPreload(server, level, definition, job);
		} else {
			completePlacementPreload(server, level, definition, job);
		}
	}

	/**
	 * A failed preload is treated as an empty list, so any missing chunk shows up as a count
	 * mismatch and ends in a safe failure.
	 */
	private static void completePlanningPreload(MinecraftServer server, ServerLevel level,
			QuestDefinition definition, Job job) {
		List<LevelChunk> chunks;
		try {
			chunks = job.preload.future().getNow(List.of());
		} catch (CompletionException exception) {
			MegaCore.LOGGER.warn("Planning chunk preload failed for quest {}", definition.id(), exception);
			chunks = List.of();
		}
		MegaCore.LOGGER.info("Planning chunk preload for quest {} completed in {} ms", definition.id(),
				elapsedMillis(job.preloadStartedNanos));
		if (chunks.size() != job.planningChunks.size()) {
			safePlacementFailure(server, level, definition, job,
					"candidate planning chunks did not finish preloading", null);
			return;
		}
		startPlanningAfterPreload(level, definition, job, true);
	}

	/**
	 * Placement runs only over the structure's own affected chunks; border chunks are loaded for
	 * planning but filtered out here.
	 */
	private static void completePlacementPreload(MinecraftServer server, ServerLevel level,
			QuestDefinition definition, Job job) {
		List<LevelChunk> chunks;
		try {
			chunks = job.preload.future().getNow(List.of());
		} catch (CompletionException exception) {
			safePlacementFailure(server, level, definition, job, "placement chunks failed to preload", exception);
			return;
		}
		MegaCore.LOGGER.info("Placement chunk preload for quest {} completed in {} ms", definition.id(),
				elapsedMillis(job.preloadStartedNanos));
		if (chunks.size() != job.planningChunks.size()) {
			safePlacementFailure(server, level, definition, job,
					"placement chunks did not finish preloading", null);
			return;
		}
		Set<Long> affectedChunks = job.current.affectedChunks().stream().map(ChunkPos::toLong)
				.collect(Collectors.toUnmodifiableSet());
		List<LevelChunk> placementChunks = chunks.stream()
				.filter(chunk -> affectedChunks.contains(chunk.getPos().toLong()))
				.toList();
		long placementStarted = System.nanoTime();
		WorldQuestLocationPlanning.PlacementReservation reservation = null;
		QuestTarget target;
		try {
			WorldQuestLocationPlanning.PlacementPlan placementPlan = job.validatedPlacement;
			if (placementPlan == null) {
				throw new IllegalStateException("Fallback preload completed without a validated placement plan");
			}
			// Checked again right before the world changes, since the location may have failed
			// while the preload ran.
			if (cancelIfPlacementBlocked(server, level, definition, job)) {
				return;
			}
			QuestTarget plannedTarget = placementPlan.target();
			// The validated plan must still point at the prepared structure's target; if it moved,
			// the validation no longer applies.
			if (!plannedTarget.equals(StarterStructureService.targetForPrepared(level, job.current))) {
				throw new IllegalStateException("Prepared fallback target drifted after candidate validation");
			}
			if (!StarterStructureService.canPlacePreparedStructure(level, job.current, placementChunks)) {
				// Space that is already occupied may belong to an earlier unfinished reservation
				// for this same plan; that reservation is adopted and, unless it is waiting for
				// its owner, failed as terminal.
				if (WorldQuestLocationPlanning.matchesUnfinishedPlacement(level, placementPlan)) {
					job.phase = JobPhase.RESERVATION;
					reservation = WorldQuestLocationPlanning.beginPlacement(level, definition, placementPlan);
					if (reservation.awaitingOwner()) {
						job.conflictingPlacementPlan = placementPlan;
						job.phase = JobPhase.OWNER_WAIT;
						job.startAfterTick = level.getGameTime() + MISSING_ANCHOR_RETRY_TICKS;
						return;
					}
					if (reservation.locationKey() != null) {
						WorldQuestLocationPlanning.failPlacement(level, definition, reservation);
					}
					terminalPlacementFailure(level, definition, job,
							"adopted PREPARING reservation has occupied or partial chunks", null);
					return;
				}
				// Otherwise the occupied candidate is dropped and the next tick prepares another,
				// without spending failure budget.
				job.current = null;
				job.validatedPlacement = null;
				job.planningContext = null;
				job.planningChunks = List.of();
				job.startAfterTick = level.getGameTime() + 1L;
				return;
			}
			job.phase = JobPhase.RESERVATION;
			reservation = WorldQuestLocationPlanning.beginPlacement(level, definition, placementPlan);
			// When the reservation needs no physical placement, the location is finished (or
			// awaiting its owner) elsewhere, so the job publishes the planned target without the
			// generated-fallback flag.
			if (!reservation.placementRequired()) {
				if (reservation.awaitingOwner()) {
					job.conflictingPlacementPlan = placementPlan;
					job.phase = JobPhase.OWNER_WAIT;
					job.startAfterTick = level.getGameTime() + MISSING_ANCHOR_RETRY_TICKS;
					return;
				}
				job.current = null;
				job.validatedPlacement = null;
				finish(server, level, definition, job, plannedTarget, false, placementPlan);
				return;
			}
			// Set before any block changes, so from here on every failure is terminal instead of a
			// retryable safe failure.
			job.possiblyPartialPlacement = true;
			job.phase = JobPhase.PHYSICAL_MUTATION;
			target = StarterStructureService.placePreparedStructure(level, job.current, placementChunks);
			if (target == null) {
				throw new IllegalStateException("Placement failed after authored location reservation");
			}
			if (reservation.locationKey() != null) {
				WorldQuestLocationPlanning.commitPlacement(level, definition, reservation);
			}
			job.phase = JobPhase.PUBLICATION;
		} catch (RuntimeException failure) {
			if (reservation != null && reservation.locationKey() != null) {
				try {
					WorldQuestLocationPlanning.abortPlacement(level, definition, reservation);
				} catch (RuntimeException transitionFailure) {
					failure.addSuppressed(transitionFailure);
				}
			}
			if (job.possiblyPartialPlacement) {
				terminalPlacementFailure(level, definition, job,
						"possibly-partial physical placement failed closed", failure);
				return;
			}
			safePlacementFailure(server, level, definition, job,
					"pre-mutation reservation or invariant failure", failure);
			return;
		} catch (Error failure) {
			if (reservation != null && reservation.locationKey() != null) {
				try {
					WorldQuestLocationPlanning.abortPlacement(level, definition, reservation);
				} catch (RuntimeException transitionFailure) {
					failure.addSuppressed(transitionFailure);
				}
			}
			throw failure;
		} finally {
			releasePreload(level, job);
		}
		long placementMillis = elapsedMillis(placementStarted);
		logServerStep("prepared structure placement", definition.id(), placementMillis);
		// Reached only after a successful placement, so the completion is flagged as a generated
		// fallback.
		finish(server, level, definition, job, target, true, job.validatedPlacement);
	}

	/**
	 * Records a possibly partial failure under the terminal key. Affected quests are gathered
	 * before cancelling, because cancelling removes the jobs that the scan reads; then every job
	 * on the same authored location is cancelled and their quests are failed closed.
	 */
	private static void terminalPlacementFailure(
			ServerLevel level,
			QuestDefinition definition,
			Job job,
			String reason,
			RuntimeException failure) {
		PlacementFailureLedger.FailureStatus status = WorldQuestTargetData.get(level)
				.recordPossiblyPartialPlacementFailure(terminalFailureKey(definition, job.key));
		Map<ResourceLocation, Set<UUID>> affectedQuests = affectedQuestsForTerminalFailure(job, definition);
		ResourceLocation definitionId = AuthoredLocationQuestReferences.definitionId(definition).orElse(null);
		if (definitionId == null) {
			cancel(level.getServer(), job);
		} else {
			cancelJobsForPhysicalLocation(level.getServer(), definitionId);
		}
		job.current = null;
		job.validatedPlacement = null;
		job.planningContext = null;
		job.planningChunks = List.of();
		if (failure == null) {
			MegaCore.LOGGER.error(
					"Prepared placement for quest {} entered terminal fail-closed state after {} safe failure(s): {}",
					definition.id(), status.safeFailures(), reason);
		} else {
			MegaCore.LOGGER.error(
					"Prepared placement for quest {} entered terminal fail-closed state after {} safe failure(s): {}",
					definition.id(), status.safeFailures(), reason, failure);
		}
		failClosedAffectedQuests(level.getServer(), definition, affectedQuests, reason);
	}

	/**
	 * On success the site is stored and startAfterTick set to now, so the next budgeted step
	 * continues the seed-owned path without waiting.
	 */
	private static void completeSeedSitePreflight(MinecraftServer server, ServerLevel level,
			QuestDefinition definition, Job job) {
		OwnedRoadPlanning.SitePreflight site;
		try {
			site = job.seedSitePreflight.getNow(null);
		} catch (CompletionException failure) {
			job.seedSitePreflight = null;
			AuthoredLocationSeedPlan.PlanningFailure planningFailure = planningFailure(failure);
			if (planningFailure != null) {
				terminalPlanningFailure(level, definition, job,
						"seed-owned authored site has no complete bounded plan",
						planningFailure);
			} else {
				safePlacementFailure(server, level, definition, job,
						"asynchronous seed-site preflight failed", failure);
			}
			return;
		}
		job.seedSitePreflight = null;
		if (site == null) {
			safePlacementFailure(server, level, definition, job,
					"seed-site preflight completed without a typed result", null);
			return;
		}
		job.seedSite = site;
		job.startAfterTick = level.getGameTime();
	}

	/**
	 * Walks the cause chain and returns the first planning failure; for example a
	 * CompletionException wrapping one returns the inner failure, and a self-referencing cause
	 * ends the walk with null.
	 */
	static AuthoredLocationSeedPlan.PlanningFailure planningFailure(Throwable failure) {
		for (Throwable current = failure; current != null; current = current.getCause()) {
			if (current instanceof AuthoredLocationSeedPlan.PlanningFailure planningFailure) {
				return planningFailure;
			}
			if (current.getCause() == current) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Same flow as terminalPlacementFailure but recorded as a planning failure, for deterministic
	 * results that would not change on retry.
	 */
	private static void terminalPlanningFailure(
			ServerLevel level,
			QuestDefinition definition,
			Job job,
			String reason,
			RuntimeException failure) {
		PlacementFailureLedger.FailureStatus status = WorldQuestTargetData.get(level)
				.recordTerminalPlanningFailure(terminalFailureKey(definition, job.key));
		Map<ResourceLocation, Set<UUID>> affectedQuests = affectedQuestsForTerminalFailure(job, definition);
		ResourceLocation definitionId = AuthoredLocationQuestReferences.definitionId(definition).orElse(null);
		if (definitionId == null) {
			cancel(level.getServer(), job);
		} else {
			cancelJobsForPhysicalLocation(level.getServer(), definitionId);
		}
		job.current = null;
		job.validatedPlacement = null;
		job.planningContext = null;
		job.planningChunks = List.of();
		if (failure == null) {
			MegaCore.LOGGER.error(
					"Planning for quest {} entered terminal fail-closed state after {} safe failure(s): {}",
					definition.id(), status.safeFailures(), reason);
		} else {
			MegaCore.LOGGER.error(
					"Planning for quest {} entered terminal fail-closed state after {} safe failure(s): {}",
					definition.id(), status.safeFailures(), reason, failure);
		}
		failClosedAffectedQuests(level.getServer(), definition, affectedQuests, reason);
	}

	private static void safePlacementFailure(MinecraftServer server, ServerLevel level, QuestDefinition definition,
			Job job, String reason, RuntimeException failure) {
		// Players are captured before cancel removes the job. The failure is counted under the
		// per-job safe key, and the players are failed closed only when the ledger reports the
		// budget as terminal.
		Set<UUID> affectedPlayers = affectedPlayers(job);
		PlacementFailureLedger.FailureStatus status = WorldQuestTargetData.get(level)
				.recordSafePlacementFailure(safeFailureKey(job.key));
		cancel(server, job);
		if (status.terminal()) {
			MegaCore.LOGGER.error(
					"Deferred placement for quest {} exhausted its persisted {}/{} safe-failure budget: {}",
					definition.id(), status.safeFailures(), 3, reason,
					failure);
			QuestService.failClosedLocationTarget(server, definition, affectedPlayers, reason);
		} else if (failure == null) {
			MegaCore.LOGGER.warn(
					"Deferred placement for quest {} stopped safely at attempt {}/{} and may be retried with backoff: {}",
					definition.id(), status.safeFailures(), 3, reason);
		} else {
			MegaCore.LOGGER.warn(
					"Deferred placement for quest {} stopped safely at attempt {}/{} and may be retried with backoff: {}",
					definition.id(), status.safeFailures(), 3, reason,
					failure);
		}
	}

	/**
	 * Interested players plus the owner of a personal job, returned as an immutable copy.
	 */
	private static Set<UUID> affectedPlayers(Job job) {
		LinkedHashSet<UUID> affected = new LinkedHashSet<>(job.interestedPlayers);
		if (!job.shared && !SHARED_OWNER_ID.equals(job.key.ownerId())) {
			affected.add(job.key.ownerId());
		}
		return Set.copyOf(affected);
	}

	/**
	 * Quests with no authored reference affect only their own players; otherwise every queued job
	 * is handed to the work scope with the physical-location resolver to gather all quests and
	 * players on that location.
	 */
	private static Map<ResourceLocation, Set<UUID>> affectedQuestsForTerminalFailure(
			Job job,
			QuestDefinition definition) {
		ResourceLocation definitionId = AuthoredLocationQuestReferences.definitionId(definition).orElse(null);
		if (definitionId == null) {
			return Map.of(job.key.questId(), affectedPlayers(job));
		}
		return LocationPlacementWorkScope.affectedByPhysicalLocation(
				new ArrayList<>(JOBS.values()),
				QuestLocationWorkQueue::physicalLocationId,
				definitionId,
				queued -> queued.key.questId(),
				QuestLocationWorkQueue::affectedPlayers);
	}

	private static void failClosedAffectedQuests(
			MinecraftServer server,
			QuestDefinition failedDefinition,
			Map<ResourceLocation, Set<UUID>> affectedQuests,
			String reason) {
		affectedQuests.forEach((questId, players) -> {
			// Uses the failing definition for its own quest and looks up the others, skipping
			// quests that are no longer defined.
			QuestDefinition affectedDefinition = failedDefinition.id().equals(questId)
					? failedDefinition
					: QuestRepository.get(questId).orElse(null);
			if (affectedDefinition != null) {
				QuestService.failClosedLocationTarget(server, affectedDefinition, players, reason);
			}
		});
	}

	/**
	 * Completion values are stored before recording the plan so that a WAITING_FOR_OWNER outcome
	 * can be replayed from PUBLICATION. On success both failure keys are cleared, resetting the
	 * retry budgets, then the job enters PROJECTION and projects at once.
	 */
	private static void finish(MinecraftServer server, ServerLevel level, QuestDefinition definition, Job job,
			QuestTarget target, boolean generatedFallback,
			WorldQuestLocationPlanning.PlacementPlan placementPlan) {
		// The block check runs only when a durable plan is about to be recorded; already-canonical
		// targets skip it.
		if (usesCanonicalResolvedTarget(definition.location()) && placementPlan != null
				&& cancelIfPlacementBlocked(server, level, definition, job)) {
			return;
		}
		job.completedTarget = target;
		job.completedWithGeneratedFallback = generatedFallback;
		job.completedPlacementPlan = placementPlan;
		if (usesCanonicalResolvedTarget(definition.location()) && placementPlan != null) {
			WorldQuestLocationPlanning.RecordOutcome outcome = WorldQuestLocationPlanning.record(
					level, definition, placementPlan);
			if (outcome == WorldQuestLocationPlanning.RecordOutcome.WAITING_FOR_OWNER) {
				job.phase = JobPhase.PUBLICATION;
				job.startAfterTick = level.getGameTime() + MISSING_ANCHOR_RETRY_TICKS;
				return;
			}
		}
		if (usesCanonicalResolvedTarget(definition.location())) {
			WorldQuestTargetData.get(level).clearFallbackSearchBatch(definition.id());
		}
		WorldQuestTargetData targetData = WorldQuestTargetData.get(level);
		targetData.clearPlacementFailures(safeFailureKey(job.key));
		targetData.clearPlacementFailures(terminalFailureKey(definition, job.key));
		job.current = null;
		job.validatedPlacement = null;
		job.planningContext = null;
		job.planningChunks = List.of();
		job.possiblyPartialPlacement = false;
		job.phase = JobPhase.PROJECTION;
		MegaCore.LOGGER.info(
				"Deferred location resolution completed for quest {} at {} {} {} for {} interested player(s)",
				definition.id(), target.x(), target.y(), target.z(), job.interestedPlayers.size());
		projectCompletion(server, definition, job);
	}

	/**
	 * Pushes the durable target to each interested player who still needs it. Players who no
	 * longer need it are dropped, and only players whose push threw are kept, retried every 20
	 * ticks until the retry policy is exhausted, after which the job is removed.
	 */
	private static void projectCompletion(MinecraftServer server, QuestDefinition definition, Job job) {
		QuestTarget target = job.completedTarget;
		if (target == null) {
			throw new IllegalStateException("Projection phase requires a completed durable target");
		}
		// Snapshot, so changing the live set below does not affect this round.
		Set<UUID> attempted = Set.copyOf(job.interestedPlayers);
		LinkedHashSet<UUID> failed = new LinkedHashSet<>();
		for (UUID playerId : attempted) {
			ServerPlayer player = server.getPlayerList().getPlayer(playerId);
			if (!isStillRequiredForPlayer(player, definition)) {
				continue;
			}
			try {
				QuestProgress.setTarget(player, definition.id(), target);
				QuestService.syncAll(
						player,
						QuestMarkerText.compose(
								job.completedWithGeneratedFallback
										? "notice.megacore.quest.location_created"
										: "notice.megacore.quest.route_mapped",
								definition.location().name()));
			} catch (RuntimeException failure) {
				failed.add(playerId);
				MegaCore.LOGGER.error(
						"Quest target projection failed after durable location completion for quest {} and player {}; physical placement will not replay",
						definition.id(), playerId, failure);
			}
		}
		job.interestedPlayers.clear();
		// The retry set is rebuilt from what the policy keeps out of the attempted and failed
		// players.
		job.interestedPlayers.addAll(LocationProjectionRetryPolicy.remainingFailures(attempted, failed));
		if (!job.interestedPlayers.isEmpty()) {
			job.projectionFailureRounds = LocationProjectionRetryPolicy.afterFailedRound(
					job.projectionFailureRounds);
			if (LocationProjectionRetryPolicy.exhausted(job.projectionFailureRounds)) {
				MegaCore.LOGGER.error(
						"Quest target projection exhausted its bounded retry budget for quest {} and {} player(s); durable target remains available through pull/reconcile",
						definition.id(), job.interestedPlayers.size());
				JOBS.remove(job.key);
				return;
			}
			job.startAfterTick = server.overworld().getGameTime() + MISSING_ANCHOR_RETRY_TICKS;
		} else {
			JOBS.remove(job.key);
		}
	}

	/**
	 * World-spawn quests resume from the persisted batch, so a restart does not repeat batches
	 * already exhausted; other quests start at 0.
	 */
	private static long initialFallbackBatch(ServerLevel level, QuestDefinition definition) {
		if (definition.location().searchFromWorldSpawn()) {
			return WorldQuestTargetData.get(level).fallbackSearchBatch(definition.id());
		}
		return 0L;
	}

	/**
	 * Each exhausted batch spends one unit of the persisted safe-failure budget under the job's
	 * safe key; if the ledger reports terminal, the quest is failed closed, otherwise the next
	 * batch is saved (for world-spawn quests) and preparation restarts after 40 ticks.
	 */
	private static void advanceFallbackBatch(ServerLevel level, QuestDefinition definition, Job job,
			String reason) {
		PlacementFailureLedger.FailureStatus rejectionBudget = WorldQuestTargetData.get(level)
				.recordSafePlacementFailure(safeFailureKey(job.key));
		if (rejectionBudget.terminal()) {
			Set<UUID> affectedPlayers = affectedPlayers(job);
			cancel(level.getServer(), job);
			MegaCore.LOGGER.error(
					"Deferred location resolution for quest {} exhausted its persisted {}/{} semantic rejection budget after fallback batch {}: {}",
					definition.id(), rejectionBudget.safeFailures(),
					3, job.fallbackCandidateBatch, reason);
			QuestService.failClosedLocationTarget(level.getServer(), definition, affectedPlayers, reason);
			return;
		}
		long exhaustedBatch = job.fallbackCandidateBatch;
		job.fallbackCandidateBatch = FallbackCandidateBatchPolicy.next(exhaustedBatch);
		if (definition.location().searchFromWorldSpawn()) {
			WorldQuestTargetData.get(level).setFallbackSearchBatch(definition.id(), job.fallbackCandidateBatch);
		}
		job.fallbackPreparation = null;
		job.fallbackCandidateIndex = 0;
		job.current = null;
		job.validatedPlacement = null;
		job.startAfterTick = level.getGameTime() + FALLBACK_BATCH_RETRY_TICKS;
		MegaCore.LOGGER.warn(
				"Deferred location resolution for quest {} exhausted fallback batch {} ({}) at persisted rejection {}/{}; continuing with batch {}",
				definition.id(), exhaustedBatch, reason, rejectionBudget.safeFailures(),
				3, job.fallbackCandidateBatch);
	}

	/**
	 * Persistent jobs need only a valid shared route; shared jobs first drop players who no longer
	 * qualify and stay required while any remain; personal jobs follow their owner.
	 */
	private static boolean isStillRequired(MinecraftServer server, Job job, QuestDefinition definition) {
		if (definition == null || definition.location() == null || definition.location().structureTag() == null) {
			return false;
		}
		if (job.persistent) {
			return isValidSharedRoute(server.getLevel(job.key.dimension()), definition);
		}
		if (job.shared) {
			job.interestedPlayers.removeIf(
					playerId -> !isStillRequiredForPlayer(server.getPlayerList().getPlayer(playerId), definition));
			return !job.interestedPlayers.isEmpty();
		}
		return isStillRequiredForPlayer(server.getPlayerList().getPlayer(job.key.ownerId()), definition);
	}

	/**
	 * Requires an online player for whom this quest is active and is also the tracked quest.
	 */
	private static boolean isStillRequiredForPlayer(ServerPlayer player, QuestDefinition definition) {
		return player != null
				&& definition != null
				&& definition.location() != null
				&& definition.location().structureTag() != null
				&& QuestProgress.status(player, definition.id()) == QuestStatus.ACTIVE
				&& definition.id().equals(QuestProgress.trackedQuestId(player));
	}

	/**
	 * A shared route must be required, searched from world spawn, have a structure tag and belong
	 * to this level's dimension.
	 */
	private static boolean isValidSharedRoute(ServerLevel level, QuestDefinition definition) {
		return level != null
				&& definition != null
				&& definition.location() != null
				&& definition.location().structureTag() != null
				&& definition.location().requiredRoute()
				&& definition.location().searchFromWorldSpawn()
				&& level.dimension().location().equals(definition.location().dimension());
	}

	private static boolean requiresSeparation(QuestDefinition definition) {
		QuestLocationDefinition location = definition.location();
		return location.minimumSeparationFromQuest() != null && location.minimumSeparationBlocks() > 0;
	}

	/**
	 * Canonical targets are recorded once per world instead of per player.
	 */
	private static boolean usesCanonicalResolvedTarget(QuestLocationDefinition location) {
		return location.searchFromWorldSpawn() || location.interestPoint() != null;
	}

	/**
	 * Prefers the reference quest's world-level target; personal jobs fall back to their online
	 * owner's own target. A reference in another dimension gives null, which postpones the job
	 * when separation is required.
	 */
	private static BlockPos separationAnchor(MinecraftServer server, ServerLevel level, QuestDefinition definition,
			Job job) {
		QuestLocationDefinition location = definition.location();
		ResourceLocation referenceQuest = location.minimumSeparationFromQuest();
		if (referenceQuest == null || location.minimumSeparationBlocks() <= 0) {
			return null;
		}
		QuestTarget reference = WorldQuestLocationPlanning.target(level, referenceQuest).orElse(null);
		if (reference == null && !job.shared) {
			ServerPlayer owner = server.getPlayerList().getPlayer(job.key.ownerId());
			reference = owner == null ? null : QuestProgress.target(owner, referenceQuest).orElse(null);
		}
		if (reference == null || !level.dimension().location().equals(reference.dimension())) {
			return null;
		}
		return new BlockPos(reference.x(), reference.y(), reference.z());
	}

	/**
	 * Stops futures without interrupting them, releases the preload and cancels the search in
	 * loaded dimensions, then drops the job; no failure is recorded.
	 */
	private static void cancel(MinecraftServer server, Job job) {
		if (job.seedSitePreflight != null) {
			job.seedSitePreflight.cancel(false);
		}
		if (job.candidateValidation != null) {
			job.candidateValidation.cancel(false);
		}
		ServerLevel level = server.getLevel(job.key.dimension());
		if (level != null && job.preload != null) {
			AuthoredLocationChunkService.release(level, job.preload);
		}
		if (level != null) {
			NaturalStructureSearchService.cancel(level, naturalSearchRequestId(job));
		}
		JOBS.remove(job.key);
	}

	private static void cancelJobsForPhysicalLocation(MinecraftServer server, ResourceLocation definitionId) {
		for (Job matching : LocationPlacementWorkScope.matching(
				new ArrayList<>(JOBS.values()), QuestLocationWorkQueue::physicalLocationId, definitionId)) {
			cancel(server, matching);
		}
	}

	/**
	 * Null when the quest is no longer defined or has no authored reference, so such jobs match no
	 * physical location.
	 */
	private static ResourceLocation physicalLocationId(Job job) {
		QuestDefinition candidate = QuestRepository.get(job.key.questId()).orElse(null);
		return candidate == null ? null
				: AuthoredLocationQuestReferences.definitionId(candidate).orElse(null);
	}

	/**
	 * Returns true when the job was cancelled. A blockage belonging to the physical location,
	 * shown by a FAILED authority record or a terminal authored key, cancels every job on that
	 * location; any other blockage cancels only this job.
	 */
	private static boolean cancelIfPlacementBlocked(MinecraftServer server, ServerLevel level,
			QuestDefinition definition, Job job) {
		WorldQuestTargetData targetData = WorldQuestTargetData.get(level);
		if (!isPlacementBlocked(level, targetData, definition, job.key)) {
			return false;
		}
		ResourceLocation definitionId = AuthoredLocationQuestReferences.definitionId(definition).orElse(null);
		boolean physicalTerminal = definitionId != null
				&& (AuthoredLocationAuthority.unfinished(level.getServer(), definitionId)
						.filter(record -> record.lifecycle() == LocationLifecycle.FAILED)
						.isPresent()
						|| targetData.placementFailureStatus(authoredPlacementFailureKey(definitionId)).terminal());
		if (physicalTerminal) {
			cancelJobsForPhysicalLocation(server, definitionId);
		} else {
			cancel(server, job);
		}
		return true;
	}

	/**
	 * Like cancel, except the search is suspended by request id rather than cancelled, which also
	 * works when the dimension is not loaded.
	 */
	private static void suspend(MinecraftServer server, Job job) {
		if (job.seedSitePreflight != null) {
			job.seedSitePreflight.cancel(false);
		}
		if (job.candidateValidation != null) {
			job.candidateValidation.cancel(false);
		}
		ServerLevel level = server.getLevel(job.key.dimension());
		if (level != null && job.preload != null) {
			AuthoredLocationChunkService.release(level, job.preload);
		}
		NaturalStructureSearchService.suspend(naturalSearchRequestId(job));
		JOBS.remove(job.key);
	}

	private static String naturalSearchRequestId(Job job) {
		return job.shared
				? NaturalStructureSearchService.sharedQuestRouteRequestId(job.key.questId())
				: NaturalStructureSearchService.questRouteRequestId(job.key.questId(), job.key.ownerId());
	}

	/**
	 * Always logs, at warning level at or above WARN_SERVER_STEP_MILLIS.
	 */
	private static void logServerStep(String step, ResourceLocation questId, long elapsedMillis) {
		if (elapsedMillis >= WARN_SERVER_STEP_MILLIS) {
			MegaCore.LOGGER.warn("Slow deferred {} for quest {}: {} ms", step, questId, elapsedMillis);
		} else {
			MegaCore.LOGGER.info("Deferred {} for quest {} took {} ms", step, questId, elapsedMillis);
		}
	}

	/**
	 * Integer division truncates; 49.9 ms of elapsed nanoseconds reports 49, below the warning
	 * threshold.
	 */
	private static long elapsedMillis(long startedNanos) {
		return (System.nanoTime() - startedNanos) / 1_000_000L;
	}

	/**
	 * Record equality gives one job per dimension, quest and owner.
	 */
	private record JobKey(ResourceKey<Level> dimension, ResourceLocation questId, UUID ownerId) {
	}

	static String placementFailureKey(ResourceKey<Level> dimension, ResourceLocation questId, UUID ownerId) {
		return safeFailureKey(new JobKey(dimension, questId, ownerId));
	}

	/**
	 * Keyed by the authored location's world-singleton key, so every quest referencing the same
	 * location shares one terminal status.
	 */
	static String authoredPlacementFailureKey(ResourceLocation definitionId) {
		return "authored|" + LocationKey.worldSingleton(definitionId).serialized();
	}

	/**
	 * Quests with an authored reference share the location's terminal key; others fall back to
	 * their own safe key.
	 */
	private static String terminalFailureKey(QuestDefinition definition, JobKey key) {
		ResourceLocation definitionId = AuthoredLocationQuestReferences.definitionId(definition).orElse(null);
		return definitionId == null ? safeFailureKey(key) : authoredPlacementFailureKey(definitionId);
	}

	/**
	 * Joins dimension, quest and owner, for example "safe|minecraft:overworld|<quest id>|<owner
	 * id>", so each player's personal job keeps its own budget.
	 */
	private static String safeFailureKey(JobKey key) {
		return "safe|" + key.dimension().location() + "|" + key.questId() + "|" + key.ownerId();
	}

	/**
	 * Combines four facts for the policy: a world target already exists, the authored location's
	 * unfinished record is FAILED, the job's safe budget is terminal, and the terminal key is
	 * terminal.
	 */
	private static boolean isPlacementBlocked(ServerLevel level, WorldQuestTargetData targetData,
			QuestDefinition definition, JobKey key) {
		boolean ready = WorldQuestLocationPlanning.target(level, definition.id()).isPresent();
		ResourceLocation definitionId = AuthoredLocationQuestReferences.definitionId(definition).orElse(null);
		boolean authorityFailed = definitionId != null
				&& AuthoredLocationAuthority.unfinished(level.getServer(), definitionId)
						.filter(record -> record.lifecycle() == LocationLifecycle.FAILED)
						.isPresent();
		return PlacementBlockPolicy.blocked(
				ready,
				authorityFailed,
				targetData.placementFailureStatus(safeFailureKey(key)).terminal(),
				targetData.placementFailureStatus(terminalFailureKey(definition, key)).terminal());
	}

	/**
	 * tick dispatches only on PROJECTION, PUBLICATION and OWNER_WAIT; PUBLICATION also makes
	 * runPhaseBoundary treat failures as terminal, while the other phases mark progress.
	 */
	private enum JobPhase {
		SEARCH,
		PLANNING_PRELOAD,
		PLANNING_VALIDATION,
		PLACEMENT_PRELOAD,
		RESERVATION,
		PHYSICAL_MUTATION,
		PUBLICATION,
		OWNER_WAIT,
		PROJECTION
	}

	private static final class Job {
		private final JobKey key;
		private final BlockPos origin;
		private final boolean shared;
		/**
		 * Players waiting for the result; for shared jobs, pruned by isStillRequired and
		 * cancelPlayer.
		 */
		private final Set<UUID> interestedPlayers = new LinkedHashSet<>();
		private boolean persistent;
		/**
		 * Earliest game tick of the job's own dimension at which the next step may start.
		 */
		private long startAfterTick;
		private long nextMissingAnchorWarningTick;
		private StarterStructureService.FallbackPreparation fallbackPreparation;
		private int fallbackCandidateIndex;
		/**
		 * Next candidate index for native geometry; incremented on each attempt and capped at 128.
		 */
		private int nativeCandidateAttempt;
		private QuestTarget validationTarget;
		private CompletableFuture<OwnedRoadPlanning.SitePreflight> seedSitePreflight;
		private OwnedRoadPlanning.SitePreflight seedSite;
		private CompletableFuture<WorldQuestLocationPlanning.PlacementPlanningResult> candidateValidation;
		private WorldQuestLocationPlanning.PlacementPlan validatedPlacement;
		private WorldQuestLocationPlanning.PlacementPlan conflictingPlacementPlan;
		/**
		 * The prepared fallback structure for the candidate; null for natural candidates, which is
		 * how later steps tell the two apart.
		 */
		private StarterStructureService.PreparedStructurePlacement current;
		/**
		 * Held chunk preload; non-null means tick polls it instead of searching.
		 */
		private AuthoredLocationChunkService.PreloadHandle preload;
		private PreloadPhase preloadPhase;
		private AuthoredLocationPlanningContext planningContext;
		private List<ChunkPos> planningChunks = List.of();
		/**
		 * Once true, failures are terminal; only finish clears it.
		 */
		private boolean possiblyPartialPlacement;
		private JobPhase phase = JobPhase.SEARCH;
		/**
		 * Completion values replayed by the PUBLICATION and PROJECTION phases.
		 */
		private QuestTarget completedTarget;
		private boolean completedWithGeneratedFallback;
		private WorldQuestLocationPlanning.PlacementPlan completedPlacementPlan;
		private int projectionFailureRounds;
		private long preloadStartedNanos;
		/**
		 * Current fallback candidate batch, normalized by the batch policy at construction.
		 */
		private long fallbackCandidateBatch;

		private Job(JobKey key, BlockPos origin, long startAfterTick, boolean shared, boolean persistent,
				long fallbackCandidateBatch) {
			this.key = key;
			this.origin = origin;
			this.startAfterTick = startAfterTick;
			this.shared = shared;
			this.persistent = persistent;
			this.fallbackCandidateBatch = FallbackCandidateBatchPolicy.normalize(fallbackCandidateBatch);
		}
	}

	/**
	 * Nulls the handle and its phase, so a second call does nothing and tick stops polling a
	 * released handle.
	 */
	private static void releasePreload(ServerLevel level, Job job) {
		if (job.preload != null) {
			AuthoredLocationChunkService.release(level, job.preload);
			job.preload = null;
			job.preloadPhase = null;
		}
	}

	/**
	 * Tells completePreload whether a finished preload feeds road planning or physical placement.
	 */
	private enum PreloadPhase {
		PLANNING,
		PLACEMENT
	}
}
