/*
 * Admits, builds and re-verifies campaign gateways, each a fixed platform, portal frame and four
 * focus pillars laid out around a door anchor that comes from an asynchronous road-site admission.
 * A new gateway moves through GatewayJob phases: site preflight, chunk preload, footprint
 * inspection, authority begin, then time-sliced placement and commit. A saved gateway is checked
 * by a RepairJob, which re-admits the site, preloads, inspects and restores only if something
 * differs. The static maps JOBS, REPAIRS, VERIFIED_REPAIRS and TERMINAL_REPAIR_FAILURES hold all
 * state between server ticks; tick runs at most one slice per call, and resetRuntime cancels and
 * clears everything. Failures fail closed: the authority record is marked failed, players are
 * told, and the quest state is resynced.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationBeginResult;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.location.PlayerPlacedBlocks;
import com.elneren.megacore.quest.PortalEndpointRole;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.QuestPortalEndpointService;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.quest.api.AuthoredLocationWorkBudget;
import com.elneren.megacore.text.SafeTranslation;
import com.elneren.megacore.world.gateway.DormantGatewayService;
import com.elneren.megacore.world.gateway.ReservedPortalTerrain;
import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.OwnedRoadPlanning;
import com.elneren.megacore.world.road.RoadTerrainSampler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/** Gateway admission and bounded generation shared by every campaign gateway. */
final class CampaignGatewayService {
    /**
     * Horizontal distance in blocks that a new anchor must keep from each forbidden neighbour in
     * the same dimension. It is compared squared, as 262144, against dx²+dz².
     */
    private static final int MINIMUM_DISTANCE = 512;
    /**
     * The platform spans anchor ±6 on X and Z, a 13×13 square that also sets the chunk preload
     * area and the footprint box.
     */
    private static final int PLATFORM_RADIUS = 6;
    /**
     * Layers of foundation laid under the floor row, which sits one block below the anchor.
     */
    private static final int FOUNDATION_DEPTH = 3;
    /**
     * A verification stamp younger than this many server ticks lets ensure answer true without
     * starting a new repair.
     */
    private static final int REPAIR_RECHECK_TICKS = 200;
    /**
     * Minimum gap, in server ticks, between action-bar progress messages for one job.
     */
    private static final int PROGRESS_NOTICE_INTERVAL_TICKS = 40;
    /**
     * Wall-clock budget of 2 ms per slice. It is checked after each block, so a slice can run over
     * by one block's work.
     */
    private static final long WORK_SLICE_NANOS = 2_000_000L;
    /**
     * Active new-gateway jobs. The map keeps insertion order, and tick rotates its starting point
     * through that order.
     */
    private static final Map<JobKey, GatewayJob> JOBS = new LinkedHashMap<>();
    /**
     * Active saved-gateway checks, at most one per dimension, anchor and data path.
     */
    private static final Map<RepairKey, RepairJob> REPAIRS = new LinkedHashMap<>();
    /**
     * Server tick of the last successful inspection or placement for a saved gateway; ensure reads
     * it to skip re-checks.
     */
    private static final Map<RepairKey, Integer> VERIFIED_REPAIRS = new LinkedHashMap<>();
    /**
     * Saved gateways whose check or repair failed. ensure keeps answering false for them until
     * remove or resetRuntime clears the entry.
     */
    private static final Set<RepairKey> TERMINAL_REPAIR_FAILURES = new LinkedHashSet<>();

    private CampaignGatewayService() {}

    /**
     * Returns the saved entrance target once ensure accepts it. Otherwise it may start a
     * background job and returns null, so callers ask again on later calls and get the target
     * after placement commits it to the authority. Null also comes back when the unfinished record
     * has failed, when another job already holds this location, or when the asynchronous start
     * throws.
     */
    static @Nullable QuestTarget resolve(ServerLevel level, ServerPlayer player, BlockPos routeOrigin,
            GatewaySpec spec, List<QuestTarget> forbiddenNeighbors) {
        var unfinished = AuthoredLocationAuthority.unfinished(level.getServer(), spec.locationDefinitionId())
                .orElse(null);
        // An unfinished record in FAILED state stops resolution here, and no job is started.
        if (unfinished != null && unfinished.lifecycle() == LocationLifecycle.FAILED) return null;
        QuestTarget saved = saved(level, player.getUUID(), spec);
        if (saved != null) {
            // False here means the saved gateway failed terminally or has no verification yet
            // while its first check runs, so no target is handed out.
            if (!ensure(level, saved, spec)) return null;
            // Registers the portal as the player's entry endpoint each time a saved target is
            // returned.
            registerEntryEndpoint(player, saved, spec);
            return saved;
        }
        // Only one job may prepare a given authored location at a time.
        if (JOBS.values().stream().anyMatch(job -> job.spec.locationDefinitionId()
                .equals(spec.locationDefinitionId()))) return null;

        // Jobs are keyed by player and data path, so tick can drop a job when its player leaves.
        JobKey key = new JobKey(player.getUUID(), spec.dataPath());
        boolean alreadyPreparing = JOBS.containsKey(key);
        try {
            // prepareAsync is called only when no job exists for the key. If it throws
            // synchronously, no job is stored and the catch below reports the failure.
            JOBS.computeIfAbsent(key, ignored -> new GatewayJob(key, level.dimension(), spec,
                    List.copyOf(forbiddenNeighbors), DormantGatewayService.prepareAsync(level,
                            spec.locationDefinitionId())));
        } catch (RuntimeException failure) {
            MegaCataclysm.LOGGER.error("Could not start seed-road admission for {} gateway",
                    spec.dataPath(), failure);
            return null;
        }
        // The "started" chat message goes out only when this call created the job.
        if (!alreadyPreparing) {
            Component preparation = Component.translatable(spec.dormantSlot() >= 0
                    ? "message.megacataclysm.gateway.awaken_check"
                    : "message.megacataclysm.gateway.find_site");
            player.displayClientMessage(Component.translatable("message.megacataclysm.gateway.started",
                    QuestMarkerText.resolve(spec.displayName()), preparation), false);
        }
        // Null while preparation runs; the target appears through saved once placeSlice has
        // committed the record.
        return null;
    }

    /**
     * Builds the target from the ENTRANCE anchor of the current authority record for the spec's
     * location definition. Empty authority gives null.
     */
    static @Nullable QuestTarget saved(ServerLevel level, UUID playerId, GatewaySpec spec) {
        return AuthoredLocationAuthority.current(level.getServer(), spec.locationDefinitionId())
                .map(record -> {
                    BlockPos anchor = record.requireAnchor(LocationAnchorRole.ENTRANCE);
                    return new QuestTarget(record.dimension(), anchor.getX(), anchor.getY(), anchor.getZ());
                }).orElse(null);
    }

    /**
     * Cancels the player's job, then any repair for the currently saved anchor. It also drops that
     * anchor's verification stamp and terminal-failure mark, so a later ensure starts fresh.
     */
    static void remove(ServerLevel level, UUID playerId, GatewaySpec spec) {
        cancel(level, new JobKey(playerId, spec.dataPath()));
        QuestTarget previous = saved(level, playerId, spec);
        if (previous != null) {
            RepairKey repairKey = new RepairKey(level.dimension(),
                    new BlockPos(previous.x(), previous.y(), previous.z()), spec.dataPath());
            cancelRepair(level, repairKey);
            VERIFIED_REPAIRS.remove(repairKey);
            TERMINAL_REPAIR_FAILURES.remove(repairKey);
        }
    }

    /**
     * True while any job or repair exists for the same location definition id.
     */
    static boolean isPreparing(UUID playerId, GatewaySpec spec) {
        return JOBS.values().stream()
                .anyMatch(job -> job.spec.locationDefinitionId().equals(spec.locationDefinitionId()))
                || REPAIRS.values().stream()
                        .anyMatch(repair -> repair.spec.locationDefinitionId()
                                .equals(spec.locationDefinitionId()));
    }

    /**
     * Worked cases with REPAIR_RECHECK_TICKS at 200: stamped at tick 1000 and asked at 1150, it
     * returns true with no job. Asked at 1250, it starts a repair if none exists and still returns
     * true, because the old stamp stands. Never stamped, it starts a repair and returns false
     * until completeRepair or inspection writes a stamp.
     */
    static boolean ensure(ServerLevel level, QuestTarget target, GatewaySpec spec) {
        BlockPos anchor = new BlockPos(target.x(), target.y(), target.z());
        // The key uses an immutable anchor so it compares equal to the key placeSlice stores after
        // a build.
        RepairKey key = new RepairKey(level.dimension(), anchor.immutable(), spec.dataPath());
        if (TERMINAL_REPAIR_FAILURES.contains(key)) return false;
        Integer verifiedAt = VERIFIED_REPAIRS.get(key);
        int tick = level.getServer().getTickCount();
        if (verifiedAt != null && tick - verifiedAt < REPAIR_RECHECK_TICKS) return true;
        try {
            // computeIfAbsent keeps one repair per key, so repeated calls while a check runs do
            // not start another site preflight.
            REPAIRS.computeIfAbsent(key, ignored -> new RepairJob(key, anchor, spec,
                    OwnedRoadPlanning.prepareSiteAsync(level, spec.locationDefinitionId())));
            // A cached verification remains usable while its background re-check is pending.
            return verifiedAt != null;
        } catch (RuntimeException failure) {
            // A failed start is terminal for this saved gateway.
            TERMINAL_REPAIR_FAILURES.add(key);
            MegaCataclysm.LOGGER.error("Could not start seed-road admission for saved {} gateway",
                    spec.dataPath(), failure);
            return false;
        }
    }

    /**
     * Cancels every pending future and releases chunk preloads before clearing all four
     * collections. Clearing alone would leave tickets and background work alive.
     */
    static void resetRuntime(MinecraftServer server) {
        for (GatewayJob job : JOBS.values()) {
            cancelSitePreflight(job);
            ServerLevel level = server.getLevel(job.dimension);
            // Releasing a preload needs the level. Without one, the future is only cancelled and
            // the handle dropped.
            if (level != null) releasePreload(level, job);
            else if (job.preload != null) {
                job.preload.future().cancel(false);
                job.preload = null;
                job.loadedChunks = List.of();
            }
        }
        for (RepairJob repair : REPAIRS.values()) {
            repair.sitePreflight.cancel(false);
            ServerLevel level = server.getLevel(repair.key.dimension());
            // Repairs get the same treatment as jobs: release the chunks when the level exists,
            // otherwise only cancel the future.
            if (level != null && repair.preload != null) {
                repair.preload.future().cancel(false);
                AuthoredLocationChunkService.release(level, repair.preload);
                repair.preload = null;
            } else if (repair.preload != null) {
                repair.preload.future().cancel(false);
                repair.preload = null;
            }
        }
        JOBS.clear();
        REPAIRS.clear();
        VERIFIED_REPAIRS.clear();
        TERMINAL_REPAIR_FAILURES.clear();
    }

    /**
     * Each call runs at most one slice: either one ready job, or, when no job ran, the first ready
     * repair, each gated by a shared work-budget claim.
     */
    static void tick(MinecraftServer server) {
        if (!JOBS.isEmpty()) {
            List<GatewayJob> jobs = List.copyOf(JOBS.values());
            // Rotating the start spreads turns across jobs. With three jobs at tick 7, floorMod
            // gives 1, so the visit order is 1, 2, 0.
            int start = Math.floorMod(server.getTickCount(), jobs.size());
            for (int offset = 0; offset < jobs.size(); offset++) {
                GatewayJob job = jobs.get((start + offset) % jobs.size());
                // The list is a snapshot; skip any job that is no longer registered.
                if (!JOBS.containsKey(job.key)) continue;
                ServerLevel level = server.getLevel(job.dimension);
                ServerPlayer player = server.getPlayerList().getPlayer(job.key.playerId());
                // An offline player or an unloaded dimension ends the job. With a level, cancel
                // also releases chunks and may fail the record; without one, the job is dropped
                // locally.
                if (level == null || player == null) {
                    if (level != null) cancel(level, job.key);
                    else {
                        cancelSitePreflight(job);
                        if (job.preload != null) {
                            job.preload.future().cancel(false);
                            job.preload = null;
                        }
                        JOBS.remove(job.key);
                    }
                    continue;
                }
                // Progress notices go out even for jobs whose async work is still running.
                notifyProgress(server, player, job);
                if (isReady(job)) {
                    // A refused job lets the next ready one ask, so two ready jobs do not refuse each other every tick.
                    if (!AuthoredLocationWorkBudget.tryClaim(server,
                            "megacataclysm-gateway:" + job.spec.dataPath())) continue;
                    runOneSlice(level, player, job);
                    // Returns after one job slice, so repairs wait for a tick in which no job ran.
                    return;
                }
            }
        }
        if (REPAIRS.isEmpty()) return;
        for (RepairJob repair : List.copyOf(REPAIRS.values())) {
            ServerLevel level = server.getLevel(repair.key.dimension());
            if (level == null) {
                repair.sitePreflight.cancel(false);
                if (repair.preload != null) {
                    repair.preload.future().cancel(false);
                    repair.preload = null;
                }
                REPAIRS.remove(repair.key);
                continue;
            }
            // Repairs still waiting on async work are passed over; the first ready one decides
            // this tick.
            if (!repair.ready()) continue;
            // A refused claim ends repair work for this tick rather than trying later repairs.
            if (!AuthoredLocationWorkBudget.tryClaim(server,
                    "megacataclysm-gateway-repair:" + repair.key.dataPath())) break;
            runRepairSlice(level, repair);
            break;
        }
    }

    /**
     * Only the two async phases wait on futures; INSPECT, PLAN and PLACE run on the server thread
     * and are ready at once.
     */
    private static boolean isReady(GatewayJob job) {
        return switch (job.phase) {
            case SITE_PREFLIGHT -> job.sitePreflight.isDone();
            case PRELOAD -> job.preload != null && job.preload.future().isDone();
            default -> true;
        };
    }

    /**
     * Sends an action-bar message at most every 40 ticks per job. For example, after a notice at
     * tick 100, the next is allowed at tick 140.
     */
    private static void notifyProgress(MinecraftServer server, ServerPlayer player, GatewayJob job) {
        int tick = server.getTickCount();
        // The MIN_VALUE sentinel marks "never notified". Checking it first avoids tick minus
        // MIN_VALUE, which would overflow to a negative number and suppress the first notice.
        if (job.lastProgressNoticeTick != Integer.MIN_VALUE
                && tick - job.lastProgressNoticeTick < PROGRESS_NOTICE_INTERVAL_TICKS) return;
        job.lastProgressNoticeTick = tick;
        String phase = switch (job.phase) {
            case SITE_PREFLIGHT -> "message.megacataclysm.gateway.check_road";
            case PRELOAD, INSPECT -> "message.megacataclysm.gateway.check_gate";
            case PLAN, PLACE -> "message.megacataclysm.gateway.awaken_gate";
        };
        player.displayClientMessage(Component.translatable("message.megacataclysm.gateway.progress",
                QuestMarkerText.resolve(job.spec.displayName()), SafeTranslation.component(phase)), true);
    }

    /**
     * Dispatches one repair slice by phase. INSPECT and PLACE measure their 2 ms budget from the
     * current time.
     */
    private static void runRepairSlice(ServerLevel level, RepairJob repair) {
        switch (repair.phase) {
            case SITE_PREFLIGHT -> acceptRepairAdmission(level, repair);
            case PRELOAD -> acceptRepairPreload(level, repair);
            case INSPECT -> inspectRepairSlice(level, repair, System.nanoTime());
            case PLACE -> {
                // A non-spectator player inside the footprint pauses the repair until they leave,
                // so blocks are not rewritten around them.
                if (hasPlayerInsideGateway(level, repair.anchor)) return;
                // If the authority anchors change mid-repair, the repair stops rather than
                // building for a stale record.
                if (!currentAnchorsMatch(level, repair.spec, repair.preparedSite.anchors())) {
                    failRepair(level, repair, "authority anchors changed during physical repair", null);
                    return;
                }
                placeSlice(level, repair.placements, repair, System.nanoTime());
                // Completion waits until the cursor has passed every placement, possibly over many
                // ticks.
                if (repair.placementIndex >= repair.placements.size()) completeRepair(level, repair);
            }
        }
    }

    /**
     * tick runs this only after the future is done, so join does not block. An async failure
     * arrives as CompletionException, and a site mismatch from prepareSite as another
     * RuntimeException.
     */
    private static void acceptRepairAdmission(ServerLevel level, RepairJob repair) {
        try {
            PreparedSite prepared = prepareSite(repair.sitePreflight.join(), repair.spec);
            // The freshly admitted door must equal the saved entrance, or the saved gateway is
            // treated as foreign.
            if (!prepared.anchor().equals(repair.anchor)) {
                failRepair(level, repair,
                        "saved entrance differs from the admitted dormant gateway", null);
                return;
            }
            if (!currentAnchorsMatch(level, repair.spec, prepared.anchors())) {
                failRepair(level, repair,
                        "saved authority anchors differ from the admitted road site", null);
                return;
            }
            repair.preparedSite = prepared;
            // Preloads the one to four chunks under the 13×13 platform before any block is read.
            repair.preload = AuthoredLocationChunkService.preload(level,
                    affectedChunks(prepared.anchor()));
            repair.phase = RepairPhase.PRELOAD;
        } catch (CompletionException failure) {
            failRepair(level, repair, "seed-road admission failed", failure);
        } catch (RuntimeException failure) {
            failRepair(level, repair, "seed-road admission could not be accepted", failure);
        }
    }

    /**
     * join returns the chunks that reached full load. A shorter list than requested means some
     * chunk is missing, and the repair fails.
     */
    private static void acceptRepairPreload(ServerLevel level, RepairJob repair) {
        try {
            if (repair.preload.future().join().size() != repair.preload.chunks().size()) {
                failRepair(level, repair, "not all chunks reached FULL status", null);
                return;
            }
        } catch (RuntimeException exception) {
            failRepair(level, repair, "chunk preload failed", exception);
            return;
        }
        if (!currentAnchorsMatch(level, repair.spec, repair.preparedSite.anchors())) {
            failRepair(level, repair, "authority anchors changed during saved-gateway preload", null);
            return;
        }
        // Repairs use the default clearance top of anchor Y+5, the same value a new job's
        // CandidateScan uses, so both expect the same footprint.
        repair.placements = createPlacements(repair.anchor, repair.spec);
        // Inspection compares against the deduplicated final state per position, not against
        // intermediate air placements.
        repair.inspection = finalPlacements(repair.placements);
        repair.phase = RepairPhase.INSPECT;
    }

    /**
     * Resumable scan. It fails on a differing block recorded as player-placed, on any block
     * entity, or on a state outside the compatible set. Otherwise it records whether any block
     * differs.
     */
    private static void inspectRepairSlice(ServerLevel level, RepairJob repair, long started) {
        if (hasPlayerInsideGateway(level, repair.anchor)) return;
        if (!currentAnchorsMatch(level, repair.spec, repair.preparedSite.anchors())) {
            failRepair(level, repair, "authority anchors changed during saved-gateway inspection", null);
            return;
        }
        while (repair.inspectionIndex < repair.inspection.size()) {
            Placement expected = repair.inspection.get(repair.inspectionIndex++);
            BlockState current = level.getBlockState(expected.position());
            if (((!current.equals(expected.state()) && PlayerPlacedBlocks.get(level)
                    .contains(expected.position(), current))
                    || level.getBlockEntity(expected.position()) != null
                    || !recoveryStateCompatible(current, expected.state(), repair.spec))) {
                failRepair(level, repair,
                        "saved footprint contains non-owned state at "
                        + expected.position().toShortString(), null);
                return;
            }
            // Accumulates across slices; one differing block sends the repair to PLACE.
            repair.needsPlacement |= !current.equals(expected.state());
            // The budget is checked after each block, so the next tick resumes at inspectionIndex.
            if (System.nanoTime() - started >= WORK_SLICE_NANOS) return;
        }
        // Nothing differed, so the gateway is stamped verified and the repair ends without placing
        // blocks.
        if (!repair.needsPlacement) {
            VERIFIED_REPAIRS.put(repair.key, level.getServer().getTickCount());
            cancelRepair(level, repair.key);
            return;
        }
        repair.phase = RepairPhase.PLACE;
    }

    private static void completeRepair(ServerLevel level, RepairJob repair) {
        // Completion means every saved footprint block was inspected and, where needed, restored.
        VERIFIED_REPAIRS.put(repair.key, level.getServer().getTickCount());
        cancelRepair(level, repair.key);
    }

    /**
     * Marks the key terminal, moves the current authority record through beginRebuild into failed,
     * tells every online player and resyncs their quests, logs the reason, then cancels the
     * repair.
     */
    private static void failRepair(ServerLevel level, RepairJob repair, String reason,
            @Nullable RuntimeException failure) {
        TERMINAL_REPAIR_FAILURES.add(repair.key);
        AuthoredLocationRecord record = AuthoredLocationAuthority.current(level.getServer(),
                repair.spec.locationDefinitionId()).orElse(null);
        if (record != null) {
            AuthoredLocationAuthority.beginRebuild(level, repair.spec.locationDefinitionId(),
                    record.key(), record.revision());
            AuthoredLocationAuthority.fail(level, repair.spec.locationDefinitionId(), record.key());
        }
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            player.sendSystemMessage(Component.translatable(
                    "message.megacataclysm.gateway.repair_stopped",
                    QuestMarkerText.resolve(repair.spec.displayName())));
            QuestService.syncAll(player, "");
        }
        if (failure == null) {
            MegaCataclysm.LOGGER.error("Saved {} gateway repair failed closed: {}",
                    repair.key.dataPath(), reason);
        } else {
            MegaCataclysm.LOGGER.error("Saved {} gateway repair failed closed: {}",
                    repair.key.dataPath(), reason, failure);
        }
        cancelRepair(level, repair.key);
    }

    /**
     * Removes the repair, cancels its preflight and releases any chunk preload. Unknown keys are
     * ignored.
     */
    private static void cancelRepair(ServerLevel level, RepairKey key) {
        RepairJob repair = REPAIRS.remove(key);
        if (repair != null) {
            repair.sitePreflight.cancel(false);
            if (repair.preload != null) {
                repair.preload.future().cancel(false);
                AuthoredLocationChunkService.release(level, repair.preload);
                repair.preload = null;
            }
        }
    }

    /**
     * Runs one phase step for a job. Any exception or Error fails a record still in PREPARING,
     * cancels the job so chunks are released, then rethrows to the caller.
     */
    private static void runOneSlice(ServerLevel level, ServerPlayer player, GatewayJob job) {
        long started = System.nanoTime();
        try {
            switch (job.phase) {
                case SITE_PREFLIGHT -> acceptSiteAdmission(level, player, job);
                case PRELOAD -> acceptPreload(level, player, job);
                case INSPECT -> inspectLoadedSite(level, player, job, started);
                case PLAN -> preparePlacements(level, job);
                case PLACE -> placeSlice(level, player, job, started);
            }
        } catch (RuntimeException | Error failure) {
            if (job.locationKey != null && AuthoredLocationAuthority.record(level.getServer(),
                    job.locationKey).filter(record -> record.lifecycle()
                            == LocationLifecycle.PREPARING).isPresent()) {
                AuthoredLocationAuthority.fail(level, job.spec.locationDefinitionId(), job.locationKey);
            }
            cancel(level, job.key);
            throw failure;
        }
    }

    /**
     * Admits the async site. The door must keep MINIMUM_DISTANCE from forbidden neighbours, no
     * current record may exist, and any unfinished record must carry exactly the admitted anchors.
     * Then the chunk preload starts.
     */
    private static void acceptSiteAdmission(ServerLevel level, ServerPlayer player, GatewayJob job) {
        try {
            PreparedSite prepared = prepareSite(job.sitePreflight.join(), job.spec);
            if (!isSeparated(prepared.anchor(), level, job.forbiddenNeighbors)) {
                failDormantGateway(level, player, job,
                        "древние врата нарушают минимальную дистанцию до другого данжа", null);
                return;
            }
            // Another path already committed this location, so the job ends quietly without a
            // failure message.
            if (AuthoredLocationAuthority.current(level.getServer(),
                    job.spec.locationDefinitionId()).isPresent()) {
                cancel(level, job.key);
                return;
            }
            AuthoredLocationRecord unfinished = AuthoredLocationAuthority.unfinished(level.getServer(),
                    job.spec.locationDefinitionId()).orElse(null);
            if (unfinished != null && !exactAnchorsMatch(prepared.anchors(), unfinished.anchors())) {
                failDormantGateway(level, player, job,
                        "сохранённые anchors не совпадают с принятой дорожной точкой", null);
                return;
            }
            CandidateScan candidate = new CandidateScan(prepared.anchor());
            job.preparedSite = prepared;
            job.candidate = candidate;
            // candidateAttempt only feeds log lines.
            job.candidateAttempt = job.spec.dormantSlot();
            // Resuming an unfinished record puts the job in recovery: it keeps that record's key
            // and repairs the authority first if the record failed.
            if (unfinished != null) {
                job.locationKey = unfinished.key();
                job.recovery = true;
                job.needsAuthorityRepair = unfinished.lifecycle() == LocationLifecycle.FAILED;
            }
            List<ChunkPos> chunks = affectedChunks(candidate.anchor);
            job.preloadStartedNanos = System.nanoTime();
            job.preload = AuthoredLocationChunkService.preload(level, chunks);
            job.phase = Phase.PRELOAD;
            MegaCataclysm.LOGGER.info(
                    "Admitted complete road branch and started preload of dormant {} gateway slot {} at {} in {} chunk(s)",
                    job.spec.dataPath(), job.spec.dormantSlot(), candidate.anchor.toShortString(),
                    chunks.size());
        } catch (CompletionException failure) {
            failDormantGateway(level, player, job,
                    "асинхронная подготовка дорожной точки завершилась ошибкой", failure);
        } catch (RuntimeException failure) {
            failDormantGateway(level, player, job,
                    "принятая дорожная точка недействительна", failure);
        }
    }

    /**
     * Runs after the preload future is done. A failed or short load fails the job; otherwise it
     * builds the placement list and the deduplicated inspection list.
     */
    private static void acceptPreload(ServerLevel level, ServerPlayer player, GatewayJob job) {
        List<LevelChunk> chunks;
        try {
            chunks = job.preload.future().join();
        } catch (RuntimeException exception) {
            MegaCataclysm.LOGGER.warn("{} gateway chunk preload failed", job.spec.dataPath(), exception);
            failDormantGateway(level, player, job,
                    "чанки древних врат не загрузились", exception);
            return;
        }
        if (chunks.size() != job.preload.chunks().size()) {
            failDormantGateway(level, player, job,
                    "загрузились не все чанки древних врат", null);
            return;
        }
        // The loaded chunk list is held on the job until releasePreload empties it.
        job.loadedChunks = List.copyOf(chunks);
        // Restarts the inspection cursor at the first placement for this load.
        job.candidate.resetLoadedScan();
        job.placements = createPlacements(job.candidate.anchor, job.spec, job.candidate.clearanceTopY);
        job.inspection = finalPlacements(job.placements);
        job.phase = Phase.INSPECT;
        MegaCataclysm.LOGGER.info(
                "Completed post-admission preload for {} dormant gateway slot {} in {} ms",
                job.spec.dataPath(), job.candidateAttempt,
                (System.nanoTime() - job.preloadStartedNanos) / 1_000_000L);
    }

    /**
     * Scans the footprint under the same rules as a repair inspection, resuming across slices from
     * scanIndex. It does not track differences, because PLACE rewrites every placement anyway.
     */
    private static void inspectLoadedSite(ServerLevel level, ServerPlayer player, GatewayJob job, long started) {
        CandidateScan candidate = job.candidate;
        if (hasPlayerInsideGateway(level, candidate.anchor)) return;
        // The anchor check runs only in recovery. Before PLAN, locationKey is set only for
        // recovered records, and jobAnchorsMatch returns false without a key.
        if (job.recovery && !jobAnchorsMatch(level, job)) {
            failDormantGateway(level, player, job,
                    "сохранённые anchors изменились во время recovery inspection", null);
            return;
        }
        while (candidate.scanIndex < job.inspection.size()) {
            Placement expected = job.inspection.get(candidate.scanIndex++);
            BlockState current = level.getBlockState(expected.position());
            if ((!current.equals(expected.state())
                    && PlayerPlacedBlocks.get(level).contains(expected.position(), current))
                    || level.getBlockEntity(expected.position()) != null
                    || !recoveryStateCompatible(current, expected.state(), job.spec)) {
                failDormantGateway(level, player, job,
                        "footprint содержит не принадлежащий dormant gateway блок в "
                                + expected.position().toShortString(), null);
                return;
            }
            if (System.nanoTime() - started >= WORK_SLICE_NANOS) return;
        }
        // A FAILED unfinished record is repaired in the authority after inspection passes, and the
        // result must still hold the admitted anchors.
        if (job.needsAuthorityRepair) {
            var repaired = AuthoredLocationAuthority.repair(level, job.spec.locationDefinitionId(),
                    job.locationKey);
            if (!exactAnchorsMatch(job.preparedSite.anchors(), repaired.anchors())) {
                failDormantGateway(level, player, job,
                        "authority repair изменил принятые anchors", null);
                return;
            }
            job.needsAuthorityRepair = false;
        }
        job.phase = Phase.PLAN;
    }

    private static void failDormantGateway(ServerLevel level, ServerPlayer player, GatewayJob job,
            String reason, @Nullable RuntimeException exception) {
        // Releases the job's resources and marks a still-preparing record as failed; placed blocks stay.
        releasePreload(level, job);
        cancelSitePreflight(job);
        if (job.locationKey != null) {
            AuthoredLocationAuthority.record(level.getServer(), job.locationKey)
                    .filter(record -> record.lifecycle() == LocationLifecycle.PREPARING)
                    .ifPresent(record -> AuthoredLocationAuthority.fail(level,
                            job.spec.locationDefinitionId(), job.locationKey));
        }
        // Removing the job here, after release, stops tick from running it again.
        JOBS.remove(job.key);
        player.sendSystemMessage(Component.translatable(
                "message.megacataclysm.gateway.failed_stopped",
                QuestMarkerText.resolve(job.spec.displayName())));
        QuestService.syncAll(player, "");
        if (exception == null) {
            MegaCataclysm.LOGGER.error("Dormant {} gateway slot {} failed closed for {}: {}",
                    job.spec.dataPath(), job.spec.dormantSlot(), player.getGameProfile().getName(), reason);
        } else {
            MegaCataclysm.LOGGER.error("Dormant {} gateway slot {} failed closed for {}: {}",
                    job.spec.dataPath(), job.spec.dormantSlot(), player.getGameProfile().getName(),
                    reason, exception);
        }
    }

    /**
     * Opens or reuses the world-singleton authority record with the admitted anchors. A fresh job
     * that does not own placement ends quietly; a recovery job continues with the record it
     * resumed.
     */
    private static void preparePlacements(ServerLevel level, GatewayJob job) {
        Map<ResourceLocation, BlockPos> anchors = job.preparedSite.anchors();
        AuthoredLocationBeginResult begun = AuthoredLocationAuthority.beginWorldSingleton(level,
                job.spec.locationDefinitionId(), job.spec.locationDefinitionId(), anchors);
        if (!begun.placementOwnedByCaller() && !job.recovery) {
            cancel(level, job.key);
            return;
        }
        // From here locationKey is set, so placeSlice can check the record's anchors on each
        // slice.
        job.locationKey = begun.record().key();
        job.phase = Phase.PLACE;
    }

    /**
     * Writes placements from placementIndex under the 2 ms budget. Once every placement is
     * written, it commits the record, registers the entry endpoint, stamps the gateway verified,
     * releases resources, removes the job and reinitializes the player's quests.
     */
    private static void placeSlice(ServerLevel level, ServerPlayer player, GatewayJob job, long started) {
        if (hasPlayerInsideGateway(level, job.candidate.anchor)) return;
        // Re-reading the record each slice stops placement if its anchors changed between ticks.
        if (!jobAnchorsMatch(level, job)) {
            failDormantGateway(level, player, job,
                    "authority anchors changed during physical placement", null);
            return;
        }
        while (job.placementIndex < job.placements.size()) {
            Placement placement = job.placements.get(job.placementIndex++);
            set(level, placement.position(), placement.state());
            if (System.nanoTime() - started >= WORK_SLICE_NANOS) return;
        }
        // Commit comes only after the last block, so a half-built gateway never becomes the
        // current record.
        AuthoredLocationAuthority.commit(level, job.spec.locationDefinitionId(),
                job.locationKey, job.preparedSite.anchors());
        registerEntryEndpoint(player, new QuestTarget(level.dimension().location(),
                job.candidate.anchor.getX(), job.candidate.anchor.getY(), job.candidate.anchor.getZ()),
                job.spec);
        // This stamp uses the same dimension, anchor and data path form that ensure builds, so
        // ensure skips a repair for the next 200 ticks.
        VERIFIED_REPAIRS.put(new RepairKey(level.dimension(), job.candidate.anchor, job.spec.dataPath()),
                level.getServer().getTickCount());
        releasePreload(level, job);
        cancelSitePreflight(job);
        JOBS.remove(job.key);
        MegaCataclysm.LOGGER.info("Prepared time-sliced {} gateway for {} at {} from dormant slot {}",
                job.spec.dataPath(), player.getGameProfile().getName(), job.candidate.anchor.toShortString(),
                job.candidateAttempt);
        player.displayClientMessage(Component.translatable(
                "message.megacataclysm.gateway.finishing",
                QuestMarkerText.resolve(job.spec.displayName())), true);
        QuestService.initializePlayer(player);
    }

    /**
     * Repair counterpart of the job placement loop. It advances repair.placementIndex under the
     * same 2 ms budget, and runRepairSlice decides when it has finished.
     */
    private static void placeSlice(ServerLevel level, List<Placement> placements, RepairJob repair, long started) {
        while (repair.placementIndex < placements.size()) {
            Placement placement = placements.get(repair.placementIndex++);
            set(level, placement.position(), placement.state());
            if (System.nanoTime() - started >= WORK_SLICE_NANOS) return;
        }
    }

    /**
     * Removes and cleans up a job. The record is failed only once a block has been placed
     * (placementIndex > 0), so a job cancelled before placing leaves the record untouched.
     */
    private static void cancel(ServerLevel level, JobKey key) {
        GatewayJob job = JOBS.remove(key);
        if (job != null) {
            if (job.locationKey != null && job.placementIndex > 0) {
                AuthoredLocationAuthority.fail(level, job.spec.locationDefinitionId(), job.locationKey);
            }
            cancelSitePreflight(job);
            releasePreload(level, job);
        }
    }

    private static void cancelSitePreflight(GatewayJob job) {
        job.sitePreflight.cancel(false);
    }

    /**
     * Cancels the preload future and returns its chunks to the chunk service. It is safe to call
     * twice, because the handle is nulled.
     */
    private static void releasePreload(ServerLevel level, GatewayJob job) {
        if (job.preload != null) {
            job.preload.future().cancel(false);
            AuthoredLocationChunkService.release(level, job.preload);
            job.preload = null;
        }
        job.loadedChunks = List.of();
    }

    /**
     * Lists the chunks covering anchor ±6 on X and Z; floorDiv handles negative coordinates.
     * Example: anchor x=10, z=-3 spans x 4..16 and z -9..3, giving chunk X 0..1 and chunk Z -1..0,
     * so four chunks. The 13-block span never needs more than two chunks per axis.
     */
    private static List<ChunkPos> affectedChunks(BlockPos anchor) {
        int minX = anchor.getX() - PLATFORM_RADIUS;
        int maxX = anchor.getX() + PLATFORM_RADIUS;
        int minZ = anchor.getZ() - PLATFORM_RADIUS;
        int maxZ = anchor.getZ() + PLATFORM_RADIUS;
        int minChunkX = Math.floorDiv(minX, 16);
        int maxChunkX = Math.floorDiv(maxX, 16);
        int minChunkZ = Math.floorDiv(minZ, 16);
        int maxChunkZ = Math.floorDiv(maxZ, 16);
        List<ChunkPos> result = new ArrayList<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                result.add(new ChunkPos(chunkX, chunkZ));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Box from the bottom foundation layer at anchor Y−4 up to the higher of Y+5 and
     * clearanceTopY, covering ±6 horizontally, the same extent createPlacements touches.
     */
    private static BoundingBox gatewayFootprint(BlockPos anchor, int clearanceTopY) {
        return new BoundingBox(anchor.getX() - PLATFORM_RADIUS, anchor.getY() - FOUNDATION_DEPTH - 1,
                anchor.getZ() - PLATFORM_RADIUS, anchor.getX() + PLATFORM_RADIUS,
                Math.max(anchor.getY() + 5, clearanceTopY), anchor.getZ() + PLATFORM_RADIUS);
    }

    /**
     * Ignores neighbours in other dimensions. The long arithmetic keeps the squares from
     * overflowing. Example: dx=300, dz=400 gives 250000, below 262144, so the site is rejected.
     */
    private static boolean isSeparated(BlockPos candidate, ServerLevel level, List<QuestTarget> forbiddenNeighbors) {
        int minimumSquared = MINIMUM_DISTANCE * MINIMUM_DISTANCE;
        for (QuestTarget neighbor : forbiddenNeighbors) {
            if (!level.dimension().location().equals(neighbor.dimension())) continue;
            long dx = (long) candidate.getX() - neighbor.x();
            long dz = (long) candidate.getZ() - neighbor.z();
            if (dx * dx + dz * dz < minimumSquared) return false;
        }
        return true;
    }

    /**
     * Rejects a preflight answering for another location id. The door anchor sits one block above
     * the site's primary position.
     */
    private static PreparedSite prepareSite(OwnedRoadPlanning.SitePreflight site, GatewaySpec spec) {
        if (!spec.locationDefinitionId().equals(site.locationId())) {
            throw new IllegalStateException("Road admission returned another authored location: "
                    + site.locationId());
        }
        BlockPos anchor = site.primary().above();
        return new PreparedSite(anchor, plannedAnchors(anchor, site));
    }

    /**
     * The door position serves as both PRIMARY and ENTRANCE, and the road approach as both
     * APPROACH and SAFE_ARRIVAL. This map is what gets compared against authority anchors later.
     */
    static Map<ResourceLocation, BlockPos> plannedAnchors(BlockPos anchor,
            OwnedRoadPlanning.SitePreflight site) {
        return Map.of(
                LocationAnchorRole.PRIMARY, anchor,
                LocationAnchorRole.ENTRANCE, anchor,
                LocationAnchorRole.APPROACH, site.roadApproach(),
                LocationAnchorRole.SAFE_ARRIVAL, site.roadApproach());
    }

    /**
     * Exact map equality over all four roles; a null expected map never matches.
     */
    static boolean exactAnchorsMatch(Map<ResourceLocation, BlockPos> expected,
            Map<ResourceLocation, BlockPos> persisted) {
        return expected != null && expected.equals(persisted);
    }

    /**
     * Also requires the current record to live in this level's dimension, so identical coordinates
     * in another dimension do not match.
     */
    private static boolean currentAnchorsMatch(ServerLevel level, GatewaySpec spec,
            Map<ResourceLocation, BlockPos> expected) {
        return AuthoredLocationAuthority.current(level.getServer(), spec.locationDefinitionId())
                .filter(record -> record.dimension().equals(level.dimension().location())
                        && exactAnchorsMatch(expected, record.anchors()))
                .isPresent();
    }

    /**
     * Compares against the record held by the job's own location key, not whichever record is
     * current.
     */
    private static boolean jobAnchorsMatch(ServerLevel level, GatewayJob job) {
        if (job.locationKey == null || job.preparedSite == null) return false;
        return AuthoredLocationAuthority.record(level.getServer(), job.locationKey)
                .filter(record -> exactAnchorsMatch(job.preparedSite.anchors(), record.anchors()))
                .isPresent();
    }

    /**
     * Keeps the last state written to each position, in order of first appearance. Example: the
     * column under the portal gets inner floor and then frame, so frame is expected; the anchor
     * cell gets air and then portal, so portal is expected.
     */
    private static List<Placement> finalPlacements(List<Placement> placements) {
        LinkedHashMap<BlockPos, BlockState> finalStates = new LinkedHashMap<>();
        for (Placement placement : placements) finalStates.put(placement.position(), placement.state());
        return finalStates.entrySet().stream()
                .map(entry -> new Placement(entry.getKey(), entry.getValue())).toList();
    }

    /**
     * Uses the default clearance of anchor Y+5; spectators are ignored.
     */
    private static boolean hasPlayerInsideGateway(ServerLevel level, BlockPos anchor) {
        BoundingBox footprint = gatewayFootprint(anchor, anchor.getY() + 5);
        return level.players().stream().anyMatch(player -> !player.isSpectator()
                && footprint.isInside(player.blockPosition()));
    }

    /**
     * Accepts the expected state, air, terrain the reserved-portal rules allow replacing, any
     * state of the spec's gateway blocks, and a fixed list of stone, deepslate and lantern blocks.
     * Blocks are compared, not full states, so any variant of those blocks passes.
     */
    private static boolean recoveryStateCompatible(BlockState current, BlockState expected,
            GatewaySpec spec) {
        if (current.equals(expected) || current.isAir()) return true;
        if (ReservedPortalTerrain.replaceable(current)) return true;
        var block = current.getBlock();
        return block == spec.foundation().getBlock()
                || block == spec.edgeFloor().getBlock()
                || block == spec.innerFloor().getBlock()
                || block == spec.frame().getBlock()
                || block == spec.pedestal().getBlock()
                || block == spec.focus().getBlock()
                || block == spec.flame().getBlock()
                || block == spec.portalBlock()
                || block == Blocks.COBBLED_DEEPSLATE
                || block == Blocks.MOSSY_STONE_BRICKS || block == Blocks.STONE_BRICKS
                || block == Blocks.CRACKED_STONE_BRICKS || block == Blocks.CHISELED_DEEPSLATE
                || block == Blocks.LODESTONE || block == Blocks.POLISHED_DEEPSLATE
                || block == Blocks.COBBLED_DEEPSLATE_WALL || block == Blocks.SOUL_LANTERN;
    }

    /**
     * Default overload with clearance up to anchor Y+5, used by repairs.
     */
    private static List<Placement> createPlacements(BlockPos anchor, GatewaySpec spec) {
        return createPlacements(anchor, spec, anchor.getY() + 5);
    }

    /**
     * For each of the 169 columns it adds three foundation blocks, one floor block and air from
     * anchor Y up to clearanceHeight, then the portal and pillars. Order matters: later entries
     * overwrite the air. At height 5 that makes 1690 column placements, 20 portal placements and
     * 12 pillar placements.
     */
    private static List<Placement> createPlacements(BlockPos anchor, GatewaySpec spec,
            int clearanceTopY) {
        List<Placement> placements = new ArrayList<>();
        // The clearance never drops below 5 blocks, even if clearanceTopY sits lower.
        int clearanceHeight = Math.max(5, clearanceTopY - anchor.getY());
        for (int x = -PLATFORM_RADIUS; x <= PLATFORM_RADIUS; x++) {
            for (int z = -PLATFORM_RADIUS; z <= PLATFORM_RADIUS; z++) {
                int edge = Math.max(Math.abs(x), Math.abs(z));
                BlockPos floor = anchor.offset(x, -1, z);
                for (int depth = 1; depth <= FOUNDATION_DEPTH; depth++) {
                    placements.add(new Placement(floor.below(depth), spec.foundation()));
                }
                // Columns at Chebyshev distance 5 or 6 from the anchor form the two-block outer
                // ring of edge floor; the rest get inner floor.
                placements.add(new Placement(floor, edge >= 5 ? spec.edgeFloor() : spec.innerFloor()));
                // Clear the space above the platform; portal and focus cells are placed afterwards.
                for (int y = 0; y <= clearanceHeight; y++) {
                    placements.add(new Placement(anchor.offset(x, y, z), Blocks.AIR.defaultBlockState()));
                }
            }
        }
        addPortalPlacements(placements, anchor, spec);
        // Four pillars at X −4 and +5, symmetric about the portal centre at X 0.5, and Z ±3. Each
        // stacks pedestal, focus and flame from anchor Y upward.
        for (BlockPos focus : new BlockPos[] {
                anchor.offset(-4, 0, -3), anchor.offset(5, 0, -3),
                anchor.offset(-4, 0, 3), anchor.offset(5, 0, 3)
        }) {
            placements.add(new Placement(focus, spec.pedestal()));
            placements.add(new Placement(focus.above(), spec.focus()));
            placements.add(new Placement(focus.above(2), spec.flame()));
        }
        return List.copyOf(placements);
    }

    /**
     * A 4×5 frame in the Z=0 plane: top and bottom rows at Y−1 and Y+3 across X −1..2, sides at X
     * −1 and 2, and a 2×3 portal interior on the X axis.
     */
    private static void addPortalPlacements(List<Placement> placements, BlockPos anchor, GatewaySpec spec) {
        for (int x = -1; x <= 2; x++) {
            placements.add(new Placement(anchor.offset(x, -1, 0), spec.frame()));
            placements.add(new Placement(anchor.offset(x, 3, 0), spec.frame()));
        }
        for (int y = 0; y <= 2; y++) {
            placements.add(new Placement(anchor.offset(-1, y, 0), spec.frame()));
            placements.add(new Placement(anchor.offset(2, y, 0), spec.frame()));
            for (int x = 0; x <= 1; x++) {
                placements.add(new Placement(anchor.offset(x, y, 0), spec.portalBlock()
                        .defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_AXIS, Direction.Axis.X)));
            }
        }
    }

    private static void set(ServerLevel level, BlockPos position, BlockState state) {
        // Sends the change to clients without notifying neighbours.
        level.setBlock(position, state, Block.UPDATE_CLIENTS);
    }

    /**
     * Records the portal block's registry id and the target as the player's ENTRY endpoint for the
     * spec's entry quest.
     */
    private static boolean registerEntryEndpoint(ServerPlayer player, QuestTarget target, GatewaySpec spec) {
        return QuestPortalEndpointService.materialized(player, spec.entryQuest(), PortalEndpointRole.ENTRY,
                BuiltInRegistries.BLOCK.getKey(spec.portalBlock()), target);
    }

    /**
     * Same anchor layout as the preflight overload, with the road approach computed from a
     * seed-plan site and a terrain sampler.
     */
    static Map<ResourceLocation, BlockPos> plannedAnchors(BlockPos anchor,
            AuthoredLocationSeedPlan.Site seedSite, RoadTerrainSampler terrain) {
        BlockPos roadApproach = AuthoredLocationSeedPlan.roadApproach(seedSite, terrain);
        return Map.of(
                LocationAnchorRole.PRIMARY, anchor,
                LocationAnchorRole.ENTRANCE, anchor,
                LocationAnchorRole.APPROACH, roadApproach,
                LocationAnchorRole.SAFE_ARRIVAL, roadApproach);
    }

    /**
     * Per-gateway block palette, quest links and slot. The compact constructor rejects a negative
     * dormantSlot.
     */
    record GatewaySpec(ResourceLocation locationDefinitionId, ResourceLocation entryQuest,
            String dataPath, String displayName, Block portalBlock, BlockState foundation,
            BlockState edgeFloor, BlockState innerFloor, BlockState frame, BlockState pedestal,
            BlockState focus, BlockState flame, int dormantSlot) {
        GatewaySpec {
            if (dormantSlot < 0) throw new IllegalArgumentException(
                    "Every campaign gateway must own a pre-generated dormant slot");
        }
    }

    private record Placement(BlockPos position, BlockState state) {
    }

    /**
     * Stores an immutable anchor and a copied map, so later comparisons see fixed values.
     */
    private record PreparedSite(BlockPos anchor, Map<ResourceLocation, BlockPos> anchors) {
        private PreparedSite {
            anchor = anchor.immutable(); anchors = Map.copyOf(anchors);
        }
    }

    /**
     * One job per player and data path.
     */
    private record JobKey(UUID playerId, String dataPath) {
    }

    /**
     * Identifies a saved gateway by dimension, immutable anchor and data path; it is shared by
     * REPAIRS, VERIFIED_REPAIRS and TERMINAL_REPAIR_FAILURES.
     */
    private record RepairKey(ResourceKey<Level> dimension, BlockPos anchor, String dataPath) {
    }

    /**
     * Job phases in the order runOneSlice moves through them.
     */
    private enum Phase { SITE_PREFLIGHT, PRELOAD, INSPECT, PLAN, PLACE }

    /**
     * Repair phases. There is no PLAN step, because a repair builds against an existing record.
     */
    private enum RepairPhase { SITE_PREFLIGHT, PRELOAD, INSPECT, PLACE }

    private static final class CandidateScan {
        /** Door anchor taken from the admitted road site. */
        private final BlockPos anchor;
        /**
         * Inspection cursor into the job's inspection list, kept across slices.
         */
        private int scanIndex;
        /** Top of the cleared volume above the anchor. */
        private final int clearanceTopY;

        private CandidateScan(BlockPos anchor) {
            this.anchor = anchor.immutable();
            clearanceTopY = anchor.getY() + 5;
        }

        private void resetLoadedScan() { scanIndex = 0; }
    }

    /**
     * Mutable state of one new-gateway build, read and written only from the server tick.
     */
    private static final class GatewayJob {
        private final JobKey key;
        private final ResourceKey<Level> dimension;
        private final GatewaySpec spec;
        private final List<QuestTarget> forbiddenNeighbors;
        private final CompletableFuture<OwnedRoadPlanning.SitePreflight> sitePreflight;
        private Phase phase;
        /**
         * Copied from the spec's dormant slot and used in log lines.
         */
        private int candidateAttempt;
        private CandidateScan candidate;
        private PreparedSite preparedSite;
        private AuthoredLocationChunkService.PreloadHandle preload;
        /**
         * Holds the loaded chunks while the preload is active; releasePreload empties it.
         */
        private List<LevelChunk> loadedChunks = List.of();
        private long preloadStartedNanos;
        private List<Placement> placements = List.of();
        private List<Placement> inspection = List.of();
        /**
         * Next placement to write. A value above zero also tells cancel that blocks were placed.
         */
        private int placementIndex;
        private int lastProgressNoticeTick = Integer.MIN_VALUE;
        /**
         * Null until a recovered record is adopted or PLAN begins a record.
         */
        private LocationKey locationKey;
        /**
         * Set when the job resumes an unfinished record; it lets PLAN continue without owning
         * placement and turns on the anchor check during inspection.
         */
        private boolean recovery;
        private boolean needsAuthorityRepair;

        private GatewayJob(JobKey key, ResourceKey<Level> dimension, GatewaySpec spec,
                List<QuestTarget> forbiddenNeighbors, CompletableFuture<OwnedRoadPlanning.SitePreflight> sitePreflight) {
            this.key = key; this.dimension = dimension; this.spec = spec;
            this.forbiddenNeighbors = forbiddenNeighbors; this.sitePreflight = sitePreflight; phase = Phase.SITE_PREFLIGHT;
        }
    }

    /**
     * Mutable state of one saved-gateway check, driven from tick one slice at a time.
     */
    private static final class RepairJob {
        private final RepairKey key;
        private final BlockPos anchor;
        private final GatewaySpec spec;
        private final CompletableFuture<OwnedRoadPlanning.SitePreflight> sitePreflight;
        private RepairPhase phase = RepairPhase.SITE_PREFLIGHT;
        private PreparedSite preparedSite;
        private AuthoredLocationChunkService.PreloadHandle preload;
        private List<Placement> placements = List.of();
        private List<Placement> inspection = List.of();
        /**
         * Cursor into the deduplicated inspection list.
         */
        private int inspectionIndex;
        private int placementIndex;
        /**
         * Set once inspection finds any position whose state differs from the expected one.
         */
        private boolean needsPlacement;

        private RepairJob(RepairKey key, BlockPos anchor, GatewaySpec spec,
                CompletableFuture<OwnedRoadPlanning.SitePreflight> sitePreflight) {
            this.key = key; this.anchor = anchor.immutable(); this.spec = spec;
            this.sitePreflight = sitePreflight;
        }

        /**
         * Same readiness rule as isReady: only the async phases wait on their futures.
         */
        private boolean ready() {
            return switch (phase) {
                case SITE_PREFLIGHT -> sitePreflight.isDone();
                case PRELOAD -> preload != null && preload.future().isDone();
                default -> true;
            };
        }
    }
}
