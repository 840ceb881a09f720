/*
 * Builds authored dungeon locations on the server in small timed slices, running at most one slice
 * per tick across all queued jobs. request queues a Job for a blueprint, player and quest. tick
 * picks jobs in rotating order, drops those no longer wanted, and runs one slice of the chosen
 * job's current phase. A job moves from an optional road preflight through candidate search, chunk
 * preload, surface and block inspection, planning, placement and finalize. The static job map,
 * per-dimension footprint reservations and per-session seed failure set are shared by every job,
 * and reset clears all three. A blueprint that needs seed road admission has exactly one
 * candidate, and any rejection of it stops that location for the rest of the server session.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationBeginResult;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.world.road.OwnedRoadPlanning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/** Time-sliced server build engine for authored dungeon locations. */
final class AuthoredDungeonBuildEngine {
    /**
     * Time budget for one slice. inspectSurface, inspectBlocks and placeSlice compare elapsed time
     * against it and return early, leaving their scan or placement index to resume on a later
     * tick.
     */
    static final long WORK_SLICE_NANOS = 8_000_000L;
    /**
     * The finally block in runOneSlice logs a warning for any slice at or above this, which is 12
     * ms.
     */
    private static final long WARN_STEP_NANOS = 12_000_000L;
    /**
     * The clock is read only after every 32 units of work, so a slice can run past its budget by
     * up to 31 columns, blocks or placements.
     */
    private static final int TIME_CHECK_INTERVAL = 32;
    /**
     * Delay before a failed finalize is tried again; isReady holds a FINALIZE job until the game
     * time reaches the retry tick.
     */
    private static final long FINALIZE_RETRY_TICKS = 100L;
    /**
     * Insertion order keeps the snapshot in tick stable between ticks, so rotating the start index
     * by tick count gives each job a turn.
     */
    private static final Map<JobKey, Job> JOBS = new LinkedHashMap<>();
    /**
     * Footprints claimed by jobs, per dimension and keyed by job. An entry is added in search and
     * removed when the candidate is rejected or the job releases its resources. Empty
     * per-dimension maps are removed.
     */
    private static final Map<ResourceKey<Level>, Map<JobKey, BoundingBox>> RESERVATIONS = new HashMap<>();
    /**
     * Locations whose seed-owned build failed terminally, scoped to the server object. For
     * seed-road blueprints, request refuses new jobs for these locations until reset runs.
     */
    private static final Set<SessionLocationKey> TERMINAL_SEED_FAILURES = ConcurrentHashMap.newKeySet();

    private AuthoredDungeonBuildEngine() {}

    /**
     * Returns true only when a new job was queued. It returns false if the location already has a
     * current record, if a seed failure blocks it, if any job for the same location is pending, if
     * the exact key is queued, or if the seed preflight cannot start.
     */
    static boolean request(
        Blueprint blueprint,
        ServerLevel level,
        ServerPlayer player,
        QuestDefinition definition,
        BlockPos origin,
        int maximumDistance
    ) {
        if (AuthoredLocationAuthority.current(level.getServer(), blueprint.locationDefinitionId()).isPresent()) {
            return false;
        }
        SessionLocationKey sessionLocation =
            new SessionLocationKey(level.getServer(), blueprint.locationDefinitionId());
        if (blueprint.requiresSeedRoadAdmission() && TERMINAL_SEED_FAILURES.contains(sessionLocation)) {
            return false;
        }
        // Only one pending job per location definition is allowed, even for a different player,
        // quest or blueprint key.
        boolean siteAlreadyPending = JOBS.values().stream().anyMatch(job ->
            job.blueprint.locationDefinitionId().equals(blueprint.locationDefinitionId()));
        if (siteAlreadyPending) return false;
        JobKey key = new JobKey(blueprint.id(), player.getUUID(), definition.id());
        if (JOBS.containsKey(key)) return false;

        // The job starts in SEARCH from its field default, with the search delayed by
        // startDelayTicks. For example, at game time 1000 with the default 20, search cannot run
        // before tick 1020.
        Job job = new Job(
            key,
            blueprint,
            level.dimension(),
            origin.immutable(),
            maximumDistance,
            level.getGameTime() + blueprint.startDelayTicks()
        );
        // Seed-road blueprints first wait for the asynchronous preflight; the start delay still
        // applies when the job later reaches SEARCH.
        if (blueprint.requiresSeedRoadAdmission()) {
            try {
                job.roadPreflight = OwnedRoadPlanning.prepareSiteAsync(
                    level, blueprint.locationDefinitionId());
                job.phase = Phase.ROAD_PREFLIGHT;
            } catch (RuntimeException exception) {
                // The job is not in JOBS yet, so the cancel inside markTerminalSeedFailure only
                // releases resources. Passing false leaves any unfinished record untouched.
                markTerminalSeedFailure(level, job,
                    "seed-owned road preflight could not be started", exception, false);
                return false;
            }
        } else {
            // Legacy blueprints with an unfinished record resume at PLAN, skipping search,
            // reservation, preload and inspection.
            prepareLegacyRecovery(level, job);
        }
        JOBS.put(key, job);
        MegaBornInChaos.LOGGER.info("Queued authored {} for quest {} and player {}",
            blueprint.logName(), definition.id(), player.getGameProfile().getName());
        return true;
    }

    /**
     * Looks up the exact key only, so a pending job for the same location under another player or
     * quest is not reported.
     */
    static boolean isPending(ResourceLocation blueprintId, UUID playerId, ResourceLocation questId) {
        return JOBS.containsKey(new JobKey(blueprintId, playerId, questId));
    }

    static void tick(MinecraftServer server) {
        // The job list is copied because slices and cancellations remove entries from JOBS during
        // the loop.
        List<Job> jobs = new ArrayList<>(JOBS.values());
        if (jobs.isEmpty()) return;
        // floorMod keeps the start non-negative. For example, with 3 jobs at tick 7 the start is
        // 1, so jobs 1, 2 and 0 are visited in that order.
        int start = Math.floorMod(server.getTickCount(), jobs.size());
        for (int offset = 0; offset < jobs.size(); offset++) {
            Job candidate = jobs.get((start + offset) % jobs.size());
            if (!JOBS.containsKey(candidate.key)) continue;
            ServerLevel level = server.getLevel(candidate.dimension);
            // The job's dimension is no longer loaded, so the job is dropped and its reservation
            // released.
            if (level == null) {
                cancelImmediately(server, candidate);
                continue;
            }
            QuestDefinition definition = QuestRepository.get(candidate.key.questId()).orElse(null);
            if (definition == null) {
                cancelImmediately(server, candidate);
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(candidate.key.playerId());
            // Until the first block is placed, a job needs its player online. An offline player
            // only skips the job, which stays queued. After placement starts, the job keeps
            // running with a null player.
            if (!candidate.hasPlacedBlocks()) {
                if (player == null) continue;
                // The job is cancelled once the blueprint no longer needs it or the player already
                // has a target for this quest.
                if (!candidate.blueprint.isStillRequired(player, definition)
                    || QuestProgress.target(player, definition.id()).isPresent()) {
                    cancelImmediately(server, candidate);
                    continue;
                }
            }
            // A job that is not ready uses no budget, and the loop moves on to the next one.
            if (!isReady(level, candidate)) continue;
            // If the shared work budget refuses this tick, no job runs.
            if (!AuthoredLocationWorkBudget.tryClaim(server)) return;
            // After one slice the tick ends, so at most one job does work per tick.
            runOneSlice(level, player, definition, candidate);
            return;
        }
    }

    static void cancel(
        MinecraftServer server,
        ResourceLocation blueprintId,
        UUID playerId,
        ResourceLocation questId
    ) {
        Job job = JOBS.get(new JobKey(blueprintId, playerId, questId));
        if (job == null) return;
        // Once any block is placed, a cancel only sets the discard flag; only jobs with nothing
        // placed are removed at once.
        if (job.hasPlacedBlocks()) {
            // Let the partial build finish; finalize then skips the commit and quest completion.
            job.discardResult = true;
            MegaBornInChaos.LOGGER.info(
                "Finishing partially placed {} before discarding its quest target for {}",
                job.blueprint.logName(), playerId);
        } else {
            cancelImmediately(server, job);
        }
    }

    static void reset() {
        // Pending preflight futures are cancelled without interrupting their threads before all
        // shared state is cleared.
        JOBS.values().forEach(job -> {
            if (job.roadPreflight != null) job.roadPreflight.cancel(false);
        });
        JOBS.clear();
        RESERVATIONS.clear();
        TERMINAL_SEED_FAILURES.clear();
    }

    private static boolean isReady(ServerLevel level, Job job) {
        // The switch's default covers INSPECT_SURFACE, INSPECT_BLOCKS, PLAN and PLACE, which can
        // run on any tick.
        return switch (job.phase) {
            case ROAD_PREFLIGHT -> job.roadPreflight != null && job.roadPreflight.isDone();
            case SEARCH -> level.getGameTime() >= job.startAfterTick;
            case PRELOAD -> job.preload != null && job.preload.future().isDone();
            // placeSlice sets the retry tick to the current game time, so the first finalize
            // attempt is not delayed.
            case FINALIZE -> level.getGameTime() >= job.retryAfterTick;
            default -> true;
        };
    }

    private static void runOneSlice(
        ServerLevel level,
        @Nullable ServerPlayer player,
        QuestDefinition definition,
        Job job
    ) {
        // The phase is captured before the slice runs, so the slow-slice warning names the phase
        // that ran even if the slice advanced it.
        Phase phase = job.phase;
        long started = System.nanoTime();
        try {
            switch (phase) {
                case ROAD_PREFLIGHT -> acceptRoadPreflight(level, job);
                case SEARCH -> search(level, definition, job);
                case PRELOAD -> acceptPreload(level, definition, job);
                case INSPECT_SURFACE -> inspectSurface(level, definition, job, started);
                case INSPECT_BLOCKS -> inspectBlocks(level, definition, job, started);
                case PLAN -> preparePlan(level, definition, job);
                case PLACE -> placeSlice(level, definition, job, started);
                case FINALIZE -> finalizeBuild(level, player, definition, job);
            }
        } catch (RuntimeException | Error exception) {
            if (job.locationKey != null
                && AuthoredLocationAuthority.record(level.getServer(), job.locationKey)
                .filter(record -> record.lifecycle() == LocationLifecycle.PREPARING).isPresent()) {
                AuthoredLocationAuthority.fail(level, job.blueprint.locationDefinitionId(), job.locationKey);
            }
            cancelImmediately(level.getServer(), job);
            throw exception;
        } finally {
            // Timings are recorded even when the slice throws, and feed the completion log in
            // finalizeBuild.
            long elapsed = System.nanoTime() - started;
            job.maximumStepNanos = Math.max(job.maximumStepNanos, elapsed);
            job.totalWorkNanos += elapsed;
            if (elapsed >= WARN_STEP_NANOS) {
                MegaBornInChaos.LOGGER.warn("Slow authored {} {} slice for quest {}: {} ms",
                    job.blueprint.logName(), phase.name().toLowerCase(), definition.id(), nanosToMillis(elapsed));
            }
        }
    }

    /**
     * Resumes an unfinished location for blueprints without seed road admission. A FAILED record
     * is repaired first, and the candidate is rebuilt from the record's ENTRANCE anchor.
     */
    private static void prepareLegacyRecovery(ServerLevel level, Job job) {
        AuthoredLocationRecord recovery = AuthoredLocationAuthority.unfinished(
            level.getServer(), job.blueprint.locationDefinitionId()).orElse(null);
        if (recovery == null) return;
        if (recovery.lifecycle() == LocationLifecycle.FAILED) {
            recovery = AuthoredLocationAuthority.repair(
                level, job.blueprint.locationDefinitionId(), recovery.key());
        }
        BlockPos anchor = recovery.requireAnchor(LocationAnchorRole.ENTRANCE);
        job.current = job.blueprint.candidateAt(anchor);
        job.locationKey = recovery.key();
        job.recovery = true;
        job.phase = Phase.PLAN;
    }

    private static void acceptRoadPreflight(ServerLevel level, Job job) {
        OwnedRoadPlanning.SitePreflight preflight;
        try {
            // join does not block here because isReady runs this phase only after the future is
            // done.
            preflight = job.roadPreflight.join();
        } catch (CompletionException exception) {
            markTerminalSeedFailure(level, job, "seed-owned road preflight raised an exception",
                exception.getCause() == null ? exception : exception.getCause(), true);
            return;
        }
        job.roadPreflight = null;
        try {
            // The standing anchor is the block above the preflight's primary position.
            BlockPos standingAnchor = preflight.primary().above();
            Candidate candidate = job.blueprint.candidateAt(standingAnchor);
            // Map.copyOf rejects null keys and values, so an incomplete anchor map throws and ends
            // in the terminal failure below.
            Map<ResourceLocation, BlockPos> planned = Map.copyOf(job.blueprint.plannedAnchors(
                standingAnchor, preflight));
            requireSeedCandidate(standingAnchor, candidate, planned);
            job.seedCandidate = candidate;
            job.plannedAnchors = planned;
            AuthoredLocationRecord unfinished = AuthoredLocationAuthority.unfinished(
                level.getServer(), job.blueprint.locationDefinitionId()).orElse(null);
            if (unfinished != null) {
                // An unfinished record is resumed only when its anchors equal the seed plan
                // exactly; any difference stops the location for the session.
                if (!seedRecoveryAnchorsMatch(planned, unfinished.anchors())) {
                    markTerminalSeedFailure(level, job,
                        "unfinished authored anchors conflict with the exact seed-owned gateway", null, true);
                    return;
                }
                // Resume the unfinished record; its anchors match the seed-owned plan.
                job.locationKey = unfinished.key();
                job.recovery = true;
            }
            // From SEARCH the job waits for its start tick before search runs.
            job.phase = Phase.SEARCH;
        } catch (RuntimeException exception) {
            markTerminalSeedFailure(level, job,
                "exact seed-owned gateway could not be prepared", exception, true);
        }
    }

    private static void requireSeedCandidate(
        BlockPos standingAnchor,
        Candidate candidate,
        Map<ResourceLocation, BlockPos> anchors
    ) {
        // The candidate anchor and the PRIMARY and ENTRANCE anchors must all equal the standing
        // anchor; a missing anchor reads as null and fails the check.
        if (candidate == null
            || !standingAnchor.equals(candidate.anchor())
            || !standingAnchor.equals(anchors.get(LocationAnchorRole.PRIMARY))
            || !standingAnchor.equals(anchors.get(LocationAnchorRole.ENTRANCE))) {
            throw new IllegalStateException("Seed-owned gateway must publish its exact standing anchor");
        }
    }

    static boolean seedRecoveryAnchorsMatch(
        Map<ResourceLocation, BlockPos> planned,
        Map<ResourceLocation, BlockPos> recovered
    ) {
        // Returns false if either side is null. Map.equals needs the same keys with equal
        // positions, and ignores order.
        return planned != null && recovered != null && planned.equals(recovered);
    }

    private static void search(ServerLevel level, QuestDefinition definition, Job job) {
        // For legacy blueprints every call to sample uses an attempt, even one that yields no
        // candidate. With a limit of 3, attempts 0, 1 and 2 run, and the fourth call fails the
        // job.
        if (job.candidateAttempt >= job.blueprint.maximumCandidateAttempts()) {
            if (job.blueprint.requiresSeedRoadAdmission()) {
                markTerminalSeedFailure(level, job,
                    "the only seed-owned physical candidate was rejected", null, true);
            } else {
                fail(level.getServer(), job, "no safe dry terrain candidate");
            }
            return;
        }
        int attempt = job.candidateAttempt;
        Candidate candidate;
        if (job.blueprint.requiresSeedRoadAdmission()) {
            candidate = job.seedCandidate;
            if (candidate == null) {
                markTerminalSeedFailure(level, job,
                    "accepted road preflight published no seed candidate", null, true);
                return;
            }
        } else {
            job.candidateAttempt++;
            candidate = job.blueprint.sampleCandidate(level, job.origin,
                job.maximumDistance, job.key.playerId(), attempt);
            // A null sample just ends this slice; the next slice tries the next attempt number.
            if (candidate == null) return;
        }
        // If another job's reserved footprint overlaps, a legacy job retries with a new sample on
        // a later tick. A seed job has no alternative candidate and stops.
        if (!reserve(job, candidate.footprint())) {
            if (job.blueprint.requiresSeedRoadAdmission()) {
                markTerminalSeedFailure(level, job,
                    "the exact seed-owned footprint conflicts with another active build", null, true);
            }
            return;
        }
        if (job.blueprint.requiresSeedRoadAdmission()) {
            // The seed path never increments the counter before this point, so setting it to 1
            // records its single attempt for the limit check and the logs.
            job.candidateAttempt = 1;
        }

        job.current = candidate;
        job.preloadStartedNanos = System.nanoTime();
        // isReady holds PRELOAD until this future completes.
        job.preload = AuthoredLocationChunkService.preload(level, candidate.affectedChunks());
        job.phase = Phase.PRELOAD;
        MegaBornInChaos.LOGGER.info(
            "Started preload of {} {} chunk(s), terrain attempt {} for quest {}",
            candidate.affectedChunks().size(), job.blueprint.logName(), attempt + 1, definition.id());
    }

    private static void acceptPreload(ServerLevel level, QuestDefinition definition, Job job) {
        List<LevelChunk> chunks;
        try {
            // The future is already done, so getNow returns its value. An exceptional completion
            // is caught and becomes an empty list, which then fails the chunk-count check and
            // rejects the candidate.
            chunks = job.preload.future().getNow(List.of());
        } catch (CompletionException exception) {
            MegaBornInChaos.LOGGER.warn("{} chunk preload failed for quest {}",
                job.blueprint.logName(), definition.id(), exception);
            chunks = List.of();
        }
        MegaBornInChaos.LOGGER.info("{} chunk preload for quest {} completed in {} ms",
            job.blueprint.logName(), definition.id(), nanosToMillis(System.nanoTime() - job.preloadStartedNanos));
        if (!preparedChunksAreSafe(level, job.current, chunks)) {
            rejectCurrentCandidate(level, job, "the exact seed-owned footprint failed loaded-chunk safety");
            return;
        }
        // Scan indices are reset so inspection starts at the first column and block of this
        // footprint.
        job.surfaceScanIndex = 0L;
        job.blockScanIndex = 0L;
        job.phase = Phase.INSPECT_SURFACE;
    }

    /**
     * The loaded chunks are safe only if every affected chunk is present, no block entity lies
     * inside the footprint, and no structure intersects the footprint.
     */
    private static boolean preparedChunksAreSafe(
        ServerLevel level,
        Candidate candidate,
        List<LevelChunk> chunks
    ) {
        // For example, an empty list from a failed preload fails here whenever the candidate has
        // affected chunks.
        if (chunks.size() != candidate.affectedChunks().size()) return false;
        Map<Long, LevelChunk> loaded = new HashMap<>();
        for (LevelChunk chunk : chunks) {
            loaded.put(chunk.getPos().toLong(), chunk);
            if (chunk.getBlockEntities().keySet().stream()
                .anyMatch(candidate.footprint()::isInside)) {
                return false;
            }
        }
        for (ChunkPos pos : candidate.affectedChunks()) {
            if (!loaded.containsKey(pos.toLong())) return false;
        }
        // Structures are checked against the exact footprint, not the whole affected chunks.
        return !AuthoredSurfaceSiteRules.intersectsStructure(level, chunks, candidate.footprint());
    }

    /**
     * Scans every column of the footprint for surface fluid, resuming from surfaceScanIndex across
     * slices. Index i maps to x = minX + i % width and z = minZ + i / width. With width 5, index
     * 12 is column (minX+2, minZ+2).
     */
    private static void inspectSurface(ServerLevel level, QuestDefinition definition, Job job, long started) {
        BoundingBox box = job.current.footprint();
        int width = box.maxX() - box.minX() + 1;
        int depth = box.maxZ() - box.minZ() + 1;
        long total = (long) width * depth;
        int work = 0;
        while (job.surfaceScanIndex < total) {
            long index = job.surfaceScanIndex;
            // The index advances before the column is checked, so a budget return resumes at the
            // next unchecked column.
            job.surfaceScanIndex++;
            int x = box.minX() + (int) (index % width);
            int z = box.minZ() + (int) (index / width);
            if (AuthoredSurfaceSiteRules.hasSurfaceFluidAt(level, x, z)) {
                MegaBornInChaos.LOGGER.info(
                    "Rejected {} terrain attempt {} for quest {} because its surface contains fluid",
                    job.blueprint.logName(), job.candidateAttempt, definition.id());
                rejectCurrentCandidate(level, job, "the exact seed-owned footprint contains surface fluid");
                return;
            }
            // Returning here keeps the phase, and the scan continues on a later tick.
            if (++work % TIME_CHECK_INTERVAL == 0 && System.nanoTime() - started >= WORK_SLICE_NANOS) return;
        }
        job.phase = Phase.INSPECT_BLOCKS;
    }

    /**
     * Scans every block of the footprint with x varying fastest, then y, then z. With width 4 and
     * height 3, one layer holds 12 blocks, and index 17 maps to (minX+1, minY+1, minZ+1).
     */
    private static void inspectBlocks(ServerLevel level, QuestDefinition definition, Job job, long started) {
        BoundingBox box = job.current.footprint();
        int width = box.maxX() - box.minX() + 1;
        int height = box.maxY() - box.minY() + 1;
        int depth = box.maxZ() - box.minZ() + 1;
        // The products are computed as long so that the scan count of a large footprint does not
        // overflow int.
        long layer = (long) width * height;
        long total = layer * depth;
        int work = 0;
        while (job.blockScanIndex < total) {
            long index = job.blockScanIndex;
            job.blockScanIndex++;
            int x = box.minX() + (int) (index % width);
            int y = box.minY() + (int) ((index / width) % height);
            int z = box.minZ() + (int) (index / layer);
            BlockState state = level.getBlockState(new BlockPos(x, y, z));
            if (AuthoredSurfaceSiteRules.looksPlayerBuilt(state)) {
                MegaBornInChaos.LOGGER.info(
                    "Rejected {} terrain attempt {} for quest {} because its footprint contains {}",
                    job.blueprint.logName(), job.candidateAttempt, definition.id(), state.getBlock());
                rejectCurrentCandidate(level, job, "the exact seed-owned footprint contains player-built blocks");
                return;
            }
            if (++work % TIME_CHECK_INTERVAL == 0 && System.nanoTime() - started >= WORK_SLICE_NANOS) return;
        }
        job.phase = Phase.PLAN;
    }

    private static void preparePlan(ServerLevel level, QuestDefinition definition, Job job) {
        // The plan is copied once, and placementIndex walks it across PLACE slices.
        job.placements = List.copyOf(job.blueprint.createPlacements(job.current.anchor()));
        job.placementIndex = 0;
        job.buildStartedNanos = System.nanoTime();
        MegaBornInChaos.LOGGER.info(
            "Prepared {} block placements for authored {} quest {} after {} terrain attempt(s)",
            job.placements.size(), job.blueprint.logName(), definition.id(), job.candidateAttempt);
        if (job.placements.isEmpty()) {
            if (job.blueprint.requiresSeedRoadAdmission()) {
                markTerminalSeedFailure(level, job,
                    "the exact seed-owned gateway produced an empty placement plan", null, true);
            } else {
                fail(level.getServer(), job, "empty placement plan");
            }
            return;
        }
        // Seed jobs reuse the anchors fixed at preflight; other jobs derive anchors from the
        // current candidate's anchor.
        Map<ResourceLocation, BlockPos> anchors = job.plannedAnchors == null
            ? Map.copyOf(job.blueprint.plannedAnchors(job.current.anchor())) : job.plannedAnchors;
        // A recovered record must still exist with unchanged anchors. FAILED records are repaired,
        // PREPARING records are kept, and any other lifecycle throws, which runOneSlice turns into
        // a cancel.
        if (job.recovery) {
            AuthoredLocationRecord recovery = AuthoredLocationAuthority.record(
                    level.getServer(), job.locationKey)
                .orElseThrow(() -> new IllegalStateException(
                    "Recovered authored gateway lost its authority record"));
            if (!seedRecoveryAnchorsMatch(anchors, recovery.anchors())) {
                markTerminalSeedFailure(level, job,
                    "recovered authored anchors changed after loaded-footprint inspection", null, true);
                return;
            }
            if (recovery.lifecycle() == LocationLifecycle.FAILED) {
                recovery = AuthoredLocationAuthority.repair(
                    level, job.blueprint.locationDefinitionId(), recovery.key());
                job.locationKey = recovery.key();
            } else if (recovery.lifecycle() != LocationLifecycle.PREPARING) {
                throw new IllegalStateException(
                    "Recovered authored gateway is not mutable: " + recovery.lifecycle());
            }
        }
        AuthoredLocationBeginResult reservation = AuthoredLocationAuthority.beginWorldSingleton(
            level, job.blueprint.locationDefinitionId(),
            job.blueprint.locationDefinitionId(), anchors);
        // When another owner holds the placement, a fresh job stops without placing anything. A
        // recovering job continues regardless.
        if (!reservation.placementOwnedByCaller() && !job.recovery) {
            cancelImmediately(level.getServer(), job);
            return;
        }
        job.locationKey = reservation.record().key();
        job.phase = Phase.PLACE;
    }

    private static void placeSlice(ServerLevel level, QuestDefinition definition, Job job, long started) {
        int work = 0;
        while (job.placementIndex < job.placements.size()) {
            Placement placement = job.placements.get(job.placementIndex);
            job.placementIndex++;
            // Uses only the client-update flag, so changes are sent to clients without the
            // neighbour-update flag. The index was advanced first, so hasPlacedBlocks is already
            // true when a placement throws.
            level.setBlock(placement.position(), placement.state(), Block.UPDATE_CLIENTS);
            if (++work % TIME_CHECK_INTERVAL == 0 && System.nanoTime() - started >= WORK_SLICE_NANOS) return;
        }
        job.phase = Phase.FINALIZE;
        // Setting the retry tick to now lets the first finalize run as soon as the job is picked
        // again.
        job.retryAfterTick = level.getGameTime();
    }

    private static void finalizeBuild(ServerLevel level, @Nullable ServerPlayer player, QuestDefinition definition, Job job) {
        try {
            // A discarded job skips fixtures, commit and quest completion, but is still removed
            // and releases its resources.
            if (!job.discardResult) {
                // Fixtures are placed before the commit, and completion runs only after a
                // successful commit.
                job.blueprint.placeFixtures(level, job.current.anchor());
                AuthoredLocationAuthority.commit(level, job.blueprint.locationDefinitionId(), job.locationKey,
                    job.plannedAnchors == null
                        ? job.blueprint.plannedAnchors(job.current.anchor()) : job.plannedAnchors);
                job.blueprint.complete(
                    level, job.key.playerId(), player, definition, job.current.anchor());
            }
            JOBS.remove(job.key);
            releaseResources(level.getServer(), job);
            MegaBornInChaos.LOGGER.info(
                "Completed authored {} for {} at {} in {} ms of wall time; {} ms measured work; max server slice {} ms",
                job.blueprint.logName(),
                job.key.playerId(), job.current.anchor().toShortString(),
                nanosToMillis(System.nanoTime() - job.buildStartedNanos),
                nanosToMillis(job.totalWorkNanos), nanosToMillis(job.maximumStepNanos));
        } catch (RuntimeException exception) {
            // On failure the job stays in JOBS, and FINALIZE waits 100 ticks before the next try.
            // The attempt count only feeds the log.
            job.finalizeAttempts++;
            job.retryAfterTick = level.getGameTime() + FINALIZE_RETRY_TICKS;
            MegaBornInChaos.LOGGER.error(
                "Could not finalize authored {} for quest {}; retry {} scheduled in {} ticks",
                job.blueprint.logName(), definition.id(),
                job.finalizeAttempts, FINALIZE_RETRY_TICKS, exception);
            // The retry callback runs only for a player who is online.
            if (player != null) job.blueprint.onFinalizeRetry(player);
        }
    }

    /**
     * The preload and reservation are released first, so the next candidate cannot collide with
     * this job's own footprint. Seed jobs then stop, while legacy jobs return to SEARCH with fresh
     * scan indices.
     */
    private static void rejectCurrentCandidate(ServerLevel level, Job job, String reason) {
        releasePreload(level, job);
        releaseReservation(job);
        if (job.blueprint.requiresSeedRoadAdmission()) {
            job.current = null;
            markTerminalSeedFailure(level, job, reason, null, true);
            return;
        }
        job.current = null;
        job.surfaceScanIndex = 0L;
        job.blockScanIndex = 0L;
        job.phase = Phase.SEARCH;
    }

    private static boolean reserve(Job job, BoundingBox footprint) {
        // Creates the dimension's map on first use. A refusal cannot leave an empty map, because a
        // refusal needs at least one other entry.
        Map<JobKey, BoundingBox> active = RESERVATIONS.computeIfAbsent(job.dimension, ignored -> new LinkedHashMap<>());
        for (Map.Entry<JobKey, BoundingBox> reservation : active.entrySet()) {
            // The job's own entry is skipped, so reserving again replaces its earlier footprint.
            if (reservation.getKey().equals(job.key)) continue;
            if (footprintsIntersect(reservation.getValue(), footprint)) return false;
        }
        active.put(job.key, footprint);
        return true;
    }

    private static void releaseReservation(Job job) {
        Map<JobKey, BoundingBox> active = RESERVATIONS.get(job.dimension);
        if (active == null) return;
        active.remove(job.key);
        if (active.isEmpty()) RESERVATIONS.remove(job.dimension);
    }

    /**
     * Converts both boxes to the policy's integer boxes and lets the policy decide the overlap.
     */
    static boolean footprintsIntersect(BoundingBox left, BoundingBox right) {
        return AuthoredDungeonBuildPolicy.footprintsIntersect(
            new AuthoredDungeonBuildPolicy.IntBox(
                left.minX(), left.minY(), left.minZ(),
                left.maxX(), left.maxY(), left.maxZ()),
            new AuthoredDungeonBuildPolicy.IntBox(
                right.minX(), right.minY(), right.minZ(),
                right.maxX(), right.maxY(), right.maxZ()));
    }

    /**
     * Also works for a job that was never queued, as in request, because removing an absent key
     * does nothing.
     */
    private static void cancelImmediately(MinecraftServer server, Job job) {
        releaseResources(server, job);
        JOBS.remove(job.key);
    }

    private static void releaseResources(MinecraftServer server, Job job) {
        // The preflight future is cancelled without interrupting its thread, and the field is
        // cleared so it is not cancelled twice.
        if (job.roadPreflight != null) {
            job.roadPreflight.cancel(false);
            job.roadPreflight = null;
        }
        ServerLevel level = server.getLevel(job.dimension);
        // Chunk preloads are released only while the dimension is loaded; the reservation is
        // released in either case.
        if (level != null) releasePreload(level, job);
        releaseReservation(job);
    }

    private static void releasePreload(ServerLevel level, Job job) {
        if (job.preload != null) {
            AuthoredLocationChunkService.release(level, job.preload);
            job.preload = null;
        }
    }

    private static void fail(MinecraftServer server, Job job, String reason) {
        MegaBornInChaos.LOGGER.warn("Authored {} failed for quest {}: {}",
            job.blueprint.logName(), job.key.questId(), reason);
        ServerLevel level = server.getLevel(job.dimension);
        // A location is marked failed only when this job began or resumed a record, which is when
        // locationKey is set.
        if (level != null && job.locationKey != null) {
            AuthoredLocationAuthority.fail(level, job.blueprint.locationDefinitionId(), job.locationKey);
        }
        cancelImmediately(server, job);
    }

    private static void markTerminalSeedFailure(
        ServerLevel level,
        Job job,
        String reason,
        @Nullable Throwable cause,
        boolean failPreparingAnchors
    ) {
        SessionLocationKey key =
            new SessionLocationKey(level.getServer(), job.blueprint.locationDefinitionId());
        // The error is logged only when the location is first added to the set, so repeated
        // failures stay quiet.
        if (TERMINAL_SEED_FAILURES.add(key)) {
            if (cause == null) {
                MegaBornInChaos.LOGGER.error("Authored {} stopped for this server session: {}",
                    job.blueprint.logName(), reason);
            } else {
                MegaBornInChaos.LOGGER.error("Authored {} stopped for this server session: {}",
                    job.blueprint.logName(), reason, cause);
            }
        }
        // Any unfinished record still in PREPARING is failed, whether or not this job created it.
        if (failPreparingAnchors) {
            AuthoredLocationAuthority.unfinished(
                    level.getServer(), job.blueprint.locationDefinitionId())
                .filter(record -> record.lifecycle() == LocationLifecycle.PREPARING)
                .ifPresent(record -> AuthoredLocationAuthority.fail(
                    level, job.blueprint.locationDefinitionId(), record.key()));
        }
        cancelImmediately(level.getServer(), job);
    }

    private static long nanosToMillis(long nanos) {
        // Integer division truncates, so 12,999,999 ns logs as 12 ms.
        return nanos / 1_000_000L;
    }

    /**
     * The per-location behaviour the engine calls. By default there is no seed road admission, the
     * start delay is 20 ticks, and the two-argument plannedAnchors ignores the preflight.
     */
    interface Blueprint {
        ResourceLocation id();
        ResourceLocation locationDefinitionId();
        String logName();
        int maximumCandidateAttempts();
        default boolean requiresSeedRoadAdmission() { return false; }
        default long startDelayTicks() { return 20L; }
        @Nullable Candidate sampleCandidate(
            ServerLevel level, BlockPos origin, int maximumDistance, UUID playerId, int attempt);
        Candidate candidateAt(BlockPos anchor);
        Map<ResourceLocation, BlockPos> plannedAnchors(BlockPos anchor);
        default Map<ResourceLocation, BlockPos> plannedAnchors(
            BlockPos anchor, OwnedRoadPlanning.SitePreflight preflight
        ) {
            return plannedAnchors(anchor);
        }
        boolean isStillRequired(ServerPlayer player, QuestDefinition definition);
        List<Placement> createPlacements(BlockPos anchor);
        void placeFixtures(ServerLevel level, BlockPos anchor);
        void complete(
            ServerLevel level,
            UUID questOwnerId,
            @Nullable ServerPlayer landingPlayer,
            QuestDefinition definition,
            BlockPos anchor
        );
        default void onFinalizeRetry(ServerPlayer player) {}
    }

    /**
     * The anchor is made immutable and the chunk list is copied, so later changes by the caller do
     * not affect the candidate.
     */
    record Candidate(BlockPos anchor, BoundingBox footprint, List<ChunkPos> affectedChunks) {
        Candidate {
            anchor = anchor.immutable();
            affectedChunks = List.copyOf(affectedChunks);
        }
    }

    record Placement(BlockPos position, BlockState state) {
        Placement { position = position.immutable(); }
    }

    /**
     * Normal progression follows declaration order. ROAD_PREFLIGHT runs only for seed-road
     * blueprints, and legacy recovery enters at PLAN.
     */
    private enum Phase {
        ROAD_PREFLIGHT,
        SEARCH,
        PRELOAD,
        INSPECT_SURFACE,
        INSPECT_BLOCKS,
        PLAN,
        PLACE,
        FINALIZE
    }

    /**
     * Identifies a queued job; request allows only one job per key.
     */
    private record JobKey(ResourceLocation blueprintId, UUID playerId, ResourceLocation questId) {}
    /**
     * Holds the server object itself, so recorded failures belong to that server instance.
     */
    private record SessionLocationKey(MinecraftServer server, ResourceLocation locationId) {}

    /**
     * Mutable state of one build, read and changed only through the static methods above.
     */
    private static final class Job {
        private final JobKey key;
        private final Blueprint blueprint;
        private final ResourceKey<Level> dimension;
        private final BlockPos origin;
        private final int maximumDistance;
        private final long startAfterTick;
        /**
         * Starts in SEARCH; request switches seed jobs to ROAD_PREFLIGHT and recovered legacy jobs
         * to PLAN.
         */
        private Phase phase = Phase.SEARCH;
        private int candidateAttempt;
        /**
         * The candidate being inspected or built; it is cleared when the candidate is rejected.
         */
        private Candidate current;
        /**
         * The single candidate fixed by the road preflight, used in place of sampling.
         */
        private Candidate seedCandidate;
        /**
         * Set only on the seed path; when it is null, anchors are derived from the current
         * candidate's anchor.
         */
        private Map<ResourceLocation, BlockPos> plannedAnchors;
        private CompletableFuture<OwnedRoadPlanning.SitePreflight> roadPreflight;
        private AuthoredLocationChunkService.PreloadHandle preload;
        private long preloadStartedNanos;
        private long surfaceScanIndex;
        private long blockScanIndex;
        private List<Placement> placements = List.of();
        private int placementIndex;
        private long buildStartedNanos;
        private long maximumStepNanos;
        private long totalWorkNanos;
        private long retryAfterTick;
        private int finalizeAttempts;
        /**
         * Set by cancel once blocks are placed, so the build finishes without committing or
         * completing the quest.
         */
        private boolean discardResult;
        private LocationKey locationKey;
        /**
         * Marks a job that resumes an unfinished record. preparePlan then checks that record
         * instead of requiring a fresh placement owner.
         */
        private boolean recovery;

        private Job(
            JobKey key,
            Blueprint blueprint,
            ResourceKey<Level> dimension,
            BlockPos origin,
            int maximumDistance,
            long startAfterTick
        ) {
            this.key = key;
            this.blueprint = blueprint;
            this.dimension = dimension;
            this.origin = origin;
            this.maximumDistance = maximumDistance;
            this.startAfterTick = startAfterTick;
        }

        /**
         * True once any placement ran or the job has reached FINALIZE; tick and cancel then stop
         * treating the job as freely cancellable.
         */
        private boolean hasPlacedBlocks() {
            return placementIndex > 0 || phase == Phase.FINALIZE;
        }
    }
}
