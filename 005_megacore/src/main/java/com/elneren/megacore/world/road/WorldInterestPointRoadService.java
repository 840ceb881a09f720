/*
 * Plans and builds road spurs that join overworld interest points to an owned road network. Server
 * events call enqueue, which checks a per-server MaterializationLedger, the active plan and the
 * pending queue before it adds a request. The server tick then runs at most one plan per server.
 * It plans the route on a worker thread, stages or loads the road attachment on the server thread,
 * and retrofits one loaded chunk per tick within a shared work budget. Plans that have no loaded
 * chunk wait in a deferred map until one loads. Any change of the registry revision resets the
 * ledger's memory.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.quest.api.AuthoredLocationWorkBudget;
import com.elneren.megacore.world.interest.WorldInterestPoint;
import com.elneren.megacore.world.interest.WorldInterestPointRegistry;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Holds no instance state: every map below is keyed by MinecraftServer, so each server keeps its
 * own queue, active plan, deferred plans and ledger, and onServerStopped drops them.
 */
@Deprecated(forRemoval = true)
public final class WorldInterestPointRoadService {
    /**
     * Owner id passed to AuthoredLocationWorkBudget.tryClaim; a chunk is only retrofitted on a
     * tick where this claim succeeds.
     */
    private static final String WORK_BUDGET_OWNER = "megacore:interest_point_roads";
    /**
     * FIFO of requests per server, holding at most one request per point id because enqueue
     * removes an older request with the same id before it appends.
     */
    private static final Map<MinecraftServer, ArrayDeque<PendingRoadRequest>> PENDING =
            new ConcurrentHashMap<>();
    /**
     * At most one plan per server is being planned or materialized at a time; removals use the
     * two-argument remove so only the plan that was checked is cleared.
     */
    private static final Map<MinecraftServer, ActiveRoadPlan> ACTIVE_PLANS =
            new ConcurrentHashMap<>();
    /**
     * Plans whose remaining chunks were all unloaded on their last tick, keyed by point id in
     * insertion order; promoteLoadedDeferredPlan scans them in that order.
     */
    private static final Map<MinecraftServer, Map<ResourceLocation, ActiveRoadPlan>>
            DEFERRED_PLANS = new ConcurrentHashMap<>();
    /**
     * Created lazily with computeIfAbsent wherever it is needed, so callers never see a missing
     * ledger.
     */
    private static final Map<MinecraftServer, MaterializationLedger> MATERIALIZED =
            new ConcurrentHashMap<>();

    private WorldInterestPointRoadService() {
    }

    /**
     * Always throws, so this method never wires the event handlers below to anything.
     */
    public static void register() {
        throw new UnsupportedOperationException(
                "Late interest-point road attachment is retired; use the finite seed graph");
    }

    /**
     * Delegates to OwnedRoadPlanning and does not touch the queues or plans of this class.
     */
    public static CompletableFuture<Boolean> canConnectAsync(
            ServerLevel level,
            WorldInterestPoint point) {
        return OwnedRoadPlanning.canConnectAsync(level, point);
    }

    /**
     * Returns the same future as canConnectAsync for the given level and point.
     */
    static CompletableFuture<Boolean> ensureCommittedAsync(
            ServerLevel level,
            WorldInterestPoint point) {
        return OwnedRoadPlanning.canConnectAsync(level, point);
    }

    /**
     * Takes a snapshot of the planning inputs on the calling thread, then runs the route search on
     * a worker thread. The trace is handed to the planner only when detailedPlanning is true, but
     * the start and completion events here always go to trace.
     */
    private static CompletableFuture<
            OwnedRoadNetwork.InterestPointConnection> planConnectionAsync(
            ServerLevel level,
            WorldInterestPoint point,
            OwnedRoadTrace.Attempt trace,
            boolean detailedPlanning) {
        ConnectionCheck check = prepareConnectionCheck(
                level,
                point,
                detailedPlanning ? trace : null);
        // An unsupported check means the level or point is outside the overworld; the result
        // completes at once with connected false, a distance of -1.0 and WRONG_DIMENSION, and no
        // worker task is started.
        if (!check.supported()) {
            OwnedRoadTrace.event(
                    trace,
                    OwnedRoadTrace.EventCode.ASYNC_PLAN_COMPLETED,
                    OwnedRoadTrace.ResultCode.REJECTED,
                    OwnedRoadTrace.ReasonCode.WRONG_DIMENSION,
                    OwnedRoadTrace.PassageCode.NONE,
                    Map.of("supported", false));
            return CompletableFuture.completedFuture(
                    new OwnedRoadNetwork.InterestPointConnection(
                            false,
                            List.of(),
                            null,
                            null,
                            -1.0,
                            0,
                            0,
                            0,
                            OwnedRoadTrace.ReasonCode.WRONG_DIMENSION));
        }
        OwnedRoadTrace.event(
                trace,
                OwnedRoadTrace.EventCode.ASYNC_PLAN_STARTED,
                OwnedRoadTrace.ResultCode.STARTED,
                OwnedRoadTrace.ReasonCode.NONE,
                OwnedRoadTrace.PassageCode.NONE,
                Map.of(
                        "threadBoundary", "CompletableFuture.supplyAsync",
                        "registryRevision", check.registryRevision(),
                        "registryPointCount", check.roadSnapshot().points().size(),
                        "attachmentRevision", check.roadSnapshot().revision(),
                        "acceptedAttachmentCount",
                        check.roadSnapshot().attachments().size()));
        // supplyAsync with no executor runs on the common fork-join pool. The completion event is
        // traced only for a non-null result without failure; exceptions pass through to
        // ActiveRoadPlan.initialize, which reports them.
        return CompletableFuture.supplyAsync(check::plan)
                .whenComplete((connection, failure) -> {
                    if (failure != null || connection == null) return;
                    OwnedRoadTrace.event(
                            trace,
                            OwnedRoadTrace.EventCode.ASYNC_PLAN_COMPLETED,
                            connection.connected()
                                    ? OwnedRoadTrace.ResultCode.SUCCESS
                                    : OwnedRoadTrace.ResultCode.REJECTED,
                            connection.reason(),
                            OwnedRoadTrace.passage(connection.segments()),
                            Map.of(
                                    "consideredCandidateCount",
                                    connection.candidateCount(),
                                    "expandedNodes", connection.expandedNodes(),
                                    "exactReplans", connection.exactReplans()));
                });
    }

    /**
     * Reads every input the planner needs (seed, origin, terrain sampler, registry revision,
     * attachment snapshot) once, so ConnectionCheck.plan only works from these captured values.
     */
    private static ConnectionCheck prepareConnectionCheck(
            ServerLevel level,
            WorldInterestPoint point,
            OwnedRoadTrace.Attempt trace) {
        // Both the level and the point must be in the overworld; either one failing gives the
        // rejected check with supported false.
        if (!level.dimension().equals(Level.OVERWORLD)
                || !point.dimension().equals(Level.OVERWORLD.location())) {
            return ConnectionCheck.rejected();
        }
        RandomState randomState = level.getChunkSource().randomState();
        RoadOrigin origin = OwnedRoadOriginResolver.resolve(randomState);
        RoadTerrainSampler terrain = OwnedRoadTerrain.forLevel(level);
        WorldInterestPointRegistry.Snapshot snapshot =
                WorldInterestPointRegistry.snapshot(level.getServer());
        return new ConnectionCheck(
                true,
                level.getSeed(),
                origin,
                terrain,
                point,
                snapshot.revision(),
                OwnedRoadAttachmentAuthority.snapshot(level.getServer()),
                trace);
    }

    /**
     * Tags trace events with the registry revision and the road id derived from the point. It uses
     * the authored location record when the authority has one for the point's definition id, and
     * otherwise builds a candidate context from the overworld.
     */
    static OwnedRoadTrace.Context traceContext(
            MinecraftServer server,
            WorldInterestPoint point,
            long revision) {
        String roadId = OwnedRoadNetwork.interestPointRoadId(point);
        return AuthoredLocationAuthority.current(server, point.definitionId())
                .map(record -> OwnedRoadTrace.locationContext(server, record)
                        .withRevision(revision).withRoadId(roadId))
                .orElseGet(() -> OwnedRoadTrace.candidateContext(
                                server.overworld(), point)
                        .withRevision(revision).withRoadId(roadId));
    }

    /**
     * True only when every listed fact agrees: the record is committed at exactly
     * expectedRevision, and both record and point are in the overworld under the same definition
     * id. The point's id must equal its definition id and it must have an approach. Primary,
     * approach and safe-arrival anchors must match point.anchor, approach and arrival.
     * Objects.equals lets a missing primary or safe-arrival anchor match a null point field, but a
     * null approach always fails earlier.
     */
    static boolean matchesCommitted(
            AuthoredLocationRecord record,
            long expectedRevision,
            WorldInterestPoint point) {
        return record != null && point != null
                && record.lifecycle() == LocationLifecycle.COMMITTED
                && record.revision() == expectedRevision
                && record.dimension().equals(Level.OVERWORLD.location())
                && record.key().definitionId().equals(point.definitionId())
                && point.id().equals(point.definitionId())
                && record.dimension().equals(point.dimension())
                && point.approach() != null
                && Objects.equals(record.anchors()
                        .get(LocationAnchorRole.PRIMARY), point.anchor())
                && Objects.equals(record.anchors()
                        .get(LocationAnchorRole.APPROACH), point.approach())
                && Objects.equals(record.anchors()
                        .get(LocationAnchorRole.SAFE_ARRIVAL), point.arrival());
    }

    /**
     * Builds the ROAD_REQUESTED attributes: each position is a three-element [x, y, z] list, and
     * approach and arrival are only added when present. The result is an unmodifiable copy.
     */
    private static Map<String, Object> endpointAttributes(
            WorldInterestPoint point) {
        LinkedHashMap<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("origin", "megacore:accepted_road_tree");
        attributes.put(
                "anchor",
                List.of(point.anchor().getX(), point.anchor().getY(), point.anchor().getZ()));
        if (point.approach() != null) {
            attributes.put(
                    "approach",
                    List.of(point.approach().getX(), point.approach().getY(), point.approach().getZ()));
        }
        if (point.arrival() != null) {
            attributes.put(
                    "arrival",
                    List.of(point.arrival().getX(), point.arrival().getY(), point.arrival().getZ()));
        }
        return Map.copyOf(attributes);
    }

    /**
     * For every overworld point known at startup, drops attachments that no longer match it before
     * queueing a request, so planning does not reuse stale geometry.
     */
    private static void onServerStarted(ServerStartedEvent event) {
        for (WorldInterestPoint point : WorldInterestPointRegistry.overworldPoints(event.getServer())) {
            invalidateChangedAttachment(event.getServer(), point);
            enqueue(
                    event.getServer(),
                    point,
                    OwnedRoadTrace.ReasonCode.SERVER_STARTED);
        }
    }

    private static void onPointChanged(
            MinecraftServer server,
            WorldInterestPoint point) {
        // Points in other dimensions are ignored, matching the overworld-only rule in
        // prepareConnectionCheck.
        if (point.dimension().equals(Level.OVERWORLD.location())) {
            invalidateChangedAttachment(server, point);
            enqueue(server, point, OwnedRoadTrace.ReasonCode.LOCATION_CHANGED);
        }
    }

    /**
     * invalidateMismatch can return attachments that belong to other points as well as this one.
     * Each removal is traced, and a removal belonging to another point is marked as a cascade and
     * re-queued with REVISION_DRIFT.
     */
    private static void invalidateChangedAttachment(
            MinecraftServer server,
            WorldInterestPoint point) {
        List<OwnedRoadAttachment> removedAttachments =
                OwnedRoadAttachmentAuthority.invalidateMismatch(server, point);
        if (removedAttachments.isEmpty()) return;
        for (OwnedRoadAttachment removed : removedAttachments) {
            Optional<WorldInterestPoint> affectedPoint =
                    WorldInterestPointRegistry.point(server, removed.pointId());
            // If the removed attachment's point is no longer registered, the changed point
            // provides the trace context instead, so an event is still written.
            WorldInterestPoint affected = affectedPoint.orElse(point);
            OwnedRoadTrace.event(
                    traceContext(
                            server,
                            affected,
                            WorldInterestPointRegistry.snapshot(server).revision()),
                    OwnedRoadTrace.EventCode.ATTACHMENT_INVALIDATED,
                    OwnedRoadTrace.ResultCode.STALE,
                    OwnedRoadTrace.ReasonCode.ATTACHMENT_POINT_CHANGED,
                    OwnedRoadTrace.passage(removed.segments()),
                    Map.of(
                            "parentRoadId", removed.parentRoadId(),
                            "attachmentSequence", removed.sequence(),
                            "geometryHash",
                            OwnedRoadTrace.geometryHash(removed.segments()),
                            "cascade", !removed.pointId().equals(point.id())));
            // The changed point itself is not re-queued here because both callers enqueue it right
            // after this method returns.
            if (!removed.pointId().equals(point.id())) {
                affectedPoint.ifPresent(value -> enqueue(
                        server,
                        value,
                        OwnedRoadTrace.ReasonCode.REVISION_DRIFT));
            }
        }
    }

    /**
     * Ignores client levels, other dimensions and chunks that are not full LevelChunks. For an
     * overworld chunk it tests every registered overworld point, so the cost grows with the number
     * of points times chunk loads.
     */
    private static void onChunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(Level.OVERWORLD)
                || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        for (WorldInterestPoint point : WorldInterestPointRegistry.overworldPoints(
                level.getServer())) {
            if (spurMayReachChunk(level.getServer(), point, chunk.getPos())) {
                enqueue(
                        level.getServer(),
                        point,
                        OwnedRoadTrace.ReasonCode.CHUNK_LOADED);
            }
        }
    }

    /**
     * Tells whether the spur of this point could cover the chunk. With a persisted attachment that
     * has segments, it uses the exact per-segment chunk bounds. Otherwise it uses a distance bound
     * around the approach position, so the point must have an approach.
     */
    private static boolean spurMayReachChunk(
            MinecraftServer server,
            WorldInterestPoint point,
            ChunkPos chunk) {
        OwnedRoadAttachment attachment = OwnedRoadAttachmentAuthority
                .materializationSnapshot(server)
                .attachment(point.id())
                .orElse(null);
        // The bounds come from OwnedRoadChunkCoverage.forSegment with the same 3.55 argument that
        // initialize uses, so this test and the pending-chunk list agree on which chunks a segment
        // touches.
        if (attachment != null && !attachment.segments().isEmpty()) {
            return attachment.segments().stream()
                    .anyMatch(segment -> {
                        OwnedRoadChunkCoverage.ChunkBounds bounds =
                                OwnedRoadChunkCoverage.forSegment(
                                        segment,
                                        3.55);
                        return chunk.x >= bounds.minimumX()
                                && chunk.x <= bounds.maximumX()
                                && chunk.z >= bounds.minimumZ()
                                && chunk.z <= bounds.maximumZ();
                    });
        }
        // getMiddleBlockX is chunk.x * 16 + 8. Example: chunk (2, 0) has centre (40, 8); with an
        // approach at x 10, z 5 the block centre is (10.5, 5.5), giving dx 29.5, dz 2.5 and a
        // squared distance of 876.5.
        double chunkCenterX = chunk.getMiddleBlockX();
        double chunkCenterZ = chunk.getMiddleBlockZ();
        double dx = chunkCenterX - (point.approach().getX() + 0.5);
        double dz = chunkCenterZ - (point.approach().getZ() + 0.5);
        // Connection radius plus half a chunk diagonal.
        double maximumReach = OwnedRoadNetwork.interestPointConnectionRadius()
                + Math.sqrt(2.0) * 8.0;
        // Squared distances are compared, so no square root is taken per point. maximumReach is
        // the connection radius plus about 11.31 blocks.
        return dx * dx + dz * dz <= maximumReach * maximumReach;
    }

    /**
     * Deduplicates in this order: ledger state for the current revision, then the active plan,
     * then an identical queued request. Only a request that passes all three is traced and queued.
     * Requests triggered by CHUNK_LOADED are skipped silently, while other triggers record a
     * ROAD_DEDUPLICATED event.
     */
    private static void enqueue(
            MinecraftServer server,
            WorldInterestPoint point,
            OwnedRoadTrace.ReasonCode trigger) {
        // The revision read here travels with the request, and isCurrent later compares it with
        // the registry to detect drift.
        long networkRevision = WorldInterestPointRegistry.snapshot(server).revision();
        OwnedRoadTrace.Context context = traceContext(server, point, networkRevision);
        MaterializationLedger materialized =
                MATERIALIZED.computeIfAbsent(
                        server,
                        ignored -> new MaterializationLedger());
        // A chunk load clears a partial mark before the mayPlan check, so a point left partial can
        // be planned again once more of its route loads.
        if (trigger == OwnedRoadTrace.ReasonCode.CHUNK_LOADED) {
            materialized.reopenPartial(networkRevision, point.id());
        }
        if (!materialized.mayPlan(networkRevision, point.id())) {
            if (trigger != OwnedRoadTrace.ReasonCode.CHUNK_LOADED) {
                OwnedRoadTrace.event(
                        context,
                        OwnedRoadTrace.EventCode.ROAD_DEDUPLICATED,
                        OwnedRoadTrace.ResultCode.SKIPPED,
                        materialized.skipReason(networkRevision, point.id()),
                        OwnedRoadTrace.PassageCode.NONE,
                        Map.of());
            }
            return;
        }
        ActiveRoadPlan active = ACTIVE_PLANS.get(server);
        // The point itself must be equal, not just the id; a changed point with the same id goes
        // on to the queue, and the tick later finds the active plan stale.
        if (active != null && active.point.id().equals(point.id())
                && active.point.equals(point)) {
            if (trigger != OwnedRoadTrace.ReasonCode.CHUNK_LOADED) {
                OwnedRoadTrace.event(
                        context,
                        OwnedRoadTrace.EventCode.ROAD_DEDUPLICATED,
                        OwnedRoadTrace.ResultCode.SKIPPED,
                        OwnedRoadTrace.ReasonCode.DUPLICATE_REQUEST,
                        OwnedRoadTrace.PassageCode.NONE,
                        Map.of("activeAttemptId", active.trace.attemptId()));
            }
            return;
        }
        ArrayDeque<PendingRoadRequest> queue =
                PENDING.computeIfAbsent(server, ignored -> new ArrayDeque<>());
        // Only an equal queued point counts as a duplicate. A queued request for an older version
        // of the same id is replaced by removeIf below, and the new request goes to the back of
        // the queue rather than keeping the old position.
        PendingRoadRequest existing = queue.stream()
                .filter(queued -> queued.point().id().equals(point.id()))
                .findFirst()
                .orElse(null);
        if (existing != null && existing.point().equals(point)) {
            if (trigger != OwnedRoadTrace.ReasonCode.CHUNK_LOADED) {
                OwnedRoadTrace.event(
                        context,
                        OwnedRoadTrace.EventCode.ROAD_DEDUPLICATED,
                        OwnedRoadTrace.ResultCode.SKIPPED,
                        OwnedRoadTrace.ReasonCode.DUPLICATE_REQUEST,
                        OwnedRoadTrace.PassageCode.NONE,
                        Map.of());
            }
            return;
        }
        OwnedRoadTrace.event(
                context,
                OwnedRoadTrace.EventCode.ROAD_REQUESTED,
                OwnedRoadTrace.ResultCode.ACCEPTED,
                trigger,
                OwnedRoadTrace.PassageCode.NONE,
                endpointAttributes(point));
        boolean replaced = queue.removeIf(queued -> queued.point().id().equals(point.id()));
        queue.addLast(new PendingRoadRequest(
                point,
                context,
                trigger,
                networkRevision));
        // POINT_REPLACED replaces the trigger as the reason when an older request for this id was
        // dropped; queueSize counts the new entry.
        OwnedRoadTrace.event(
                context,
                OwnedRoadTrace.EventCode.ROAD_QUEUED,
                OwnedRoadTrace.ResultCode.QUEUED,
                replaced ? OwnedRoadTrace.ReasonCode.POINT_REPLACED : trigger,
                OwnedRoadTrace.PassageCode.NONE,
                Map.of("queueSize", queue.size()));
    }

    /**
     * Does one unit of work per server per tick, in priority order: the active plan, then a
     * deferred plan with a loaded chunk, then the next pending request. Every branch returns, so a
     * new plan never starts on a tick that already advanced another.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        ActiveRoadPlan active = ACTIVE_PLANS.get(event.getServer());
        if (active != null) {
            // A stale plan is cancelled without interrupting its worker, logged and dropped. The
            // point now registered under the plan's definition id is re-queued if it has an
            // approach, so a changed point gets a fresh plan.
            if (!active.isCurrent(event.getServer().overworld())) {
                active.future.cancel(false);
                active.logStale(event.getServer().overworld());
                ACTIVE_PLANS.remove(event.getServer(), active);
                WorldInterestPointRegistry.point(
                                event.getServer(),
                                active.point.definitionId())
                        .filter(point -> point.approach() != null)
                        .ifPresent(point -> enqueue(
                                event.getServer(),
                                point,
                                OwnedRoadTrace.ReasonCode.REVISION_DRIFT));
                return;
            }
            // Planning has not finished; the plan stays active and is checked again next tick.
            if (!active.future.isDone()) return;
            // initialize returns true at once after its first success. On failure it has already
            // written the final trace, so the plan only needs removing.
            if (!active.initialize(event.getServer().overworld())) {
                ACTIVE_PLANS.remove(event.getServer(), active);
                return;
            }
            // No pending chunks right after initialize means the route needed no chunks or every
            // chunk was already recorded as complete on the attachment.
            if (active.pendingChunks.isEmpty()) {
                active.logCompletion(event.getServer().overworld());
                ACTIVE_PLANS.remove(event.getServer(), active);
                return;
            }
            // Without a budget claim nothing is retrofitted this tick, and the plan stays active
            // for the next one.
            if (!AuthoredLocationWorkBudget.tryClaim(
                    event.getServer(),
                    WORK_BUDGET_OWNER)) {
                return;
            }
            boolean progressed =
                    active.materializeNextLoadedChunk(event.getServer().overworld());
            // Completion is checked again because the chunk just handled may have been the last
            // one pending.
            if (active.pendingChunks.isEmpty()) {
                active.logCompletion(event.getServer().overworld());
                ACTIVE_PLANS.remove(event.getServer(), active);
            } else if (!progressed) {
                // No progress means every pending chunk was unloaded (or skipped by the ledger),
                // so the plan leaves the active slot and waits in the deferred map, replacing any
                // deferred plan with the same point id. This lets queued requests run meanwhile.
                ACTIVE_PLANS.remove(event.getServer(), active);
                DEFERRED_PLANS
                        .computeIfAbsent(event.getServer(), ignored -> new LinkedHashMap<>())
                        .put(active.point.id(), active);
            }
            return;
        }
        if (promoteLoadedDeferredPlan(event.getServer())) {
            return;
        }
        ArrayDeque<PendingRoadRequest> queue = PENDING.get(event.getServer());
        if (queue == null) return;
        PendingRoadRequest request = queue.pollFirst();
        if (request == null) {
            // An empty queue is removed from PENDING; the two-argument remove keeps a queue that
            // was replaced in the meantime.
            PENDING.remove(event.getServer(), queue);
            return;
        }
        OwnedRoadTrace.Attempt trace = OwnedRoadTrace.beginAttempt(
                request.context(),
                request.registryRevision(),
                request.trigger());
        // The future is created before it is stored, and planning starts now; its result is only
        // read on later ticks once isDone is true.
        ACTIVE_PLANS.put(
                event.getServer(),
                new ActiveRoadPlan(
                        request,
                        trace,
                        planConnectionAsync(
                                event.getServer().overworld(),
                                request.point(),
                                trace,
                                true)));
    }

    /**
     * Drops the pending queue, ledger and per-server terrain data, and writes a CANCELLED final
     * summary with SERVER_STOPPED for the active plan and every deferred plan. The active future
     * is cancelled without interrupting its worker.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        PENDING.remove(event.getServer());
        ActiveRoadPlan active = ACTIVE_PLANS.remove(event.getServer());
        if (active != null) {
            active.future.cancel(false);
            active.logCancelled(OwnedRoadTrace.ReasonCode.SERVER_STOPPED);
        }
        Map<ResourceLocation, ActiveRoadPlan> deferred =
                DEFERRED_PLANS.remove(event.getServer());
        if (deferred != null) {
            deferred.values().forEach(plan -> plan.logCancelled(
                    OwnedRoadTrace.ReasonCode.SERVER_STOPPED));
        }
        MATERIALIZED.remove(event.getServer());
        OwnedRoadTerrain.clear(event.getServer());
    }

    /**
     * Returns true only when it moved a deferred plan into the active slot, which ends the tick's
     * work. Stale plans are collected into a list first and removed afterwards so the map is not
     * changed while its values are streamed, and each one is re-queued like a stale active plan.
     */
    private static boolean promoteLoadedDeferredPlan(MinecraftServer server) {
        Map<ResourceLocation, ActiveRoadPlan> deferred = DEFERRED_PLANS.get(server);
        if (deferred == null || deferred.isEmpty()) return false;
        ServerLevel level = server.overworld();
        List<ActiveRoadPlan> stale = deferred.values().stream()
                .filter(candidate -> !candidate.isCurrent(level))
                .toList();
        for (ActiveRoadPlan plan : stale) {
            deferred.remove(plan.point.id(), plan);
            plan.logStale(level);
            WorldInterestPointRegistry.point(
                            server,
                            plan.point.definitionId())
                    .filter(point -> point.approach() != null)
                    .ifPresent(point -> enqueue(
                            server,
                            point,
                            OwnedRoadTrace.ReasonCode.REVISION_DRIFT));
        }
        // Takes the first plan in insertion order with at least one pending chunk that is loaded
        // now. Its other pending chunks may still be unloaded and are rotated by
        // materializeNextLoadedChunk.
        ActiveRoadPlan ready = deferred.values().stream()
                .filter(candidate -> candidate.hasLoadedPendingChunk(level))
                .findFirst()
                .orElse(null);
        if (ready == null) {
            // The per-server map is removed once empty, so later ticks return early on the null
            // check.
            if (deferred.isEmpty()) DEFERRED_PLANS.remove(server, deferred);
            return false;
        }
        deferred.remove(ready.point.id(), ready);
        if (deferred.isEmpty()) DEFERRED_PLANS.remove(server, deferred);
        ACTIVE_PLANS.put(server, ready);
        return true;
    }

    /**
     * The registry revision recorded at enqueue time is the revision the plan is later held to by
     * isCurrent and logStale.
     */
    private record PendingRoadRequest(
            WorldInterestPoint point,
            OwnedRoadTrace.Context context,
            OwnedRoadTrace.ReasonCode trigger,
            long registryRevision) {
    }

    /**
     * The chunk field is the packed value from ChunkPos.toLong.
     */
    private record MaterializationKey(ResourceLocation pointId, long chunk) {
    }

    /**
     * Remembers per point and per chunk what has been planned or built, but only for one registry
     * revision. Every method first calls resetIfRevisionChanged, so the first call with a new
     * revision clears all sets before it acts. All methods are synchronized on the ledger.
     */
    static final class MaterializationLedger {
        /**
         * Long.MIN_VALUE makes the first call of any method adopt the caller's revision through
         * the reset path.
         */
        private long revision = Long.MIN_VALUE;
        private final Set<MaterializationKey> completedChunks = new HashSet<>();
        private final Set<ResourceLocation> rejectedPoints = new HashSet<>();
        private final Set<ResourceLocation> completedPoints = new HashSet<>();
        private final Set<ResourceLocation> partialPoints = new HashSet<>();
        private final Set<ResourceLocation> plannedPoints = new HashSet<>();

        /**
         * A point may be planned only when it is in none of the rejected, completed, partial or
         * planned sets for the current revision.
         */
        synchronized boolean mayPlan(
                long currentRevision,
                ResourceLocation pointId) {
            resetIfRevisionChanged(currentRevision);
            return !rejectedPoints.contains(pointId)
                    && !completedPoints.contains(pointId)
                    && !partialPoints.contains(pointId)
                    && !plannedPoints.contains(pointId);
        }

        /**
         * Checks completed, then planned, then partial, and falls back to rejected. That order
         * decides the reason reported when a point is in more than one set, and it also reports
         * rejected for a point in no set.
         */
        synchronized OwnedRoadTrace.ReasonCode skipReason(
                long currentRevision,
                ResourceLocation pointId) {
            resetIfRevisionChanged(currentRevision);
            if (completedPoints.contains(pointId)) {
                return OwnedRoadTrace.ReasonCode.LEDGER_ALREADY_COMPLETE;
            }
            if (plannedPoints.contains(pointId)) {
                return OwnedRoadTrace.ReasonCode.LEDGER_ALREADY_PLANNED;
            }
            return partialPoints.contains(pointId)
                    ? OwnedRoadTrace.ReasonCode.LEDGER_ALREADY_PARTIAL
                    : OwnedRoadTrace.ReasonCode.LEDGER_ALREADY_REJECTED;
        }

        /**
         * Rejecting also clears the planned mark, so the point is blocked only by rejection until
         * the revision changes.
         */
        synchronized void rejectPlan(
                long currentRevision,
                ResourceLocation pointId) {
            resetIfRevisionChanged(currentRevision);
            rejectedPoints.add(pointId);
            plannedPoints.remove(pointId);
        }

        synchronized void beginPlan(
                long currentRevision,
                ResourceLocation pointId) {
            resetIfRevisionChanged(currentRevision);
            plannedPoints.add(pointId);
        }

        /**
         * Each terminal state (rejected, complete, partial) drops the planned mark, so at most one
         * reason from planning remains.
         */
        synchronized void completePoint(
                long currentRevision,
                ResourceLocation pointId) {
            resetIfRevisionChanged(currentRevision);
            completedPoints.add(pointId);
            plannedPoints.remove(pointId);
        }

        synchronized void partialPoint(
                long currentRevision,
                ResourceLocation pointId) {
            resetIfRevisionChanged(currentRevision);
            partialPoints.add(pointId);
            plannedPoints.remove(pointId);
        }

        /**
         * Only the partial mark is cleared; a point that is rejected, complete or planned stays
         * blocked.
         */
        synchronized void reopenPartial(
                long currentRevision,
                ResourceLocation pointId) {
            resetIfRevisionChanged(currentRevision);
            partialPoints.remove(pointId);
        }

        /**
         * True unless this point and chunk pair was marked complete under the current revision.
         */
        synchronized boolean needsMaterialization(
                long currentRevision,
                ResourceLocation pointId,
                long chunk) {
            resetIfRevisionChanged(currentRevision);
            return !completedChunks.contains(new MaterializationKey(pointId, chunk));
        }

        synchronized void complete(
                long currentRevision,
                ResourceLocation pointId,
                long chunk) {
            resetIfRevisionChanged(currentRevision);
            completedChunks.add(new MaterializationKey(pointId, chunk));
        }

        private void resetIfRevisionChanged(long currentRevision) {
            if (revision != currentRevision) {
                revision = currentRevision;
                completedChunks.clear();
                rejectedPoints.clear();
                completedPoints.clear();
                partialPoints.clear();
                plannedPoints.clear();
            }
        }
    }

    /**
     * An immutable bundle of planning inputs, built on the server thread and read by plan on the
     * worker thread.
     */
    private record ConnectionCheck(
            boolean supported,
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            WorldInterestPoint point,
            long registryRevision,
            OwnedRoadPlanSnapshot roadSnapshot,
            OwnedRoadTrace.Attempt trace) {
        /**
         * A supported check must carry a road snapshot; rejected() passes because supported is
         * false.
         */
        private ConnectionCheck {
            if (supported && roadSnapshot == null) {
                throw new IllegalArgumentException(
                        "Supported road check requires a planning snapshot");
            }
        }

        private static ConnectionCheck rejected() {
            return new ConnectionCheck(
                    false,
                    0,
                    null,
                    null,
                    null,
                    -1,
                    null,
                    null);
        }

        /**
         * An unsupported check yields the two-argument not-connected result instead of calling the
         * network planner.
         */
        private OwnedRoadNetwork.InterestPointConnection plan() {
            return supported
                    ? OwnedRoadNetwork.planInterestPointConnection(
                            worldSeed,
                            origin,
                            terrain,
                            point,
                            roadSnapshot,
                            trace)
                    : new OwnedRoadNetwork.InterestPointConnection(
                            false,
                            List.of());
        }
    }

    /**
     * Carries one point from a finished route plan through chunk-by-chunk retrofitting to a final
     * summary. The counters feed logCompletion's verdict and the summary attributes, and finished
     * makes sure only one final summary is written.
     */
    private static final class ActiveRoadPlan {
        private final PendingRoadRequest request;
        private final WorldInterestPoint point;
        private final OwnedRoadTrace.Attempt trace;
        private final CompletableFuture<
                OwnedRoadNetwork.InterestPointConnection> future;
        /**
         * Chunks still to retrofit; materializeNextLoadedChunk moves unloaded ones to the back.
         */
        private final ArrayDeque<ChunkPos> pendingChunks = new ArrayDeque<>();
        private final EnumMap<OwnedRoadTrace.ReasonCode, Integer> skippedReasons =
                new EnumMap<>(OwnedRoadTrace.ReasonCode.class);
        /**
         * Every chunk the route covers, including chunks already recorded as complete;
         * commitMaterialized passes this full set to markMaterialized.
         */
        private Set<Long> expectedChunkIds = Set.of();
        private OwnedRoadNetwork.InterestPointConnection connection;
        private OwnedRoadAttachment attachment;
        /**
         * Fixed to the request's revision so ledger calls by this plan use the revision it was
         * planned under.
         */
        private long networkRevision;
        private int expectedChunks;
        private int loadedChunks;
        private int unloadedChunks;
        private int ledgerSkippedChunks;
        private int plannedColumns;
        private int placedColumns;
        private int skippedColumns;
        private int placedSurfaceColumns;
        private int placedBridgeColumns;
        private int placedTunnelColumns;
        private int repairedChunks;
        private boolean initialized;
        private boolean finished;

        private ActiveRoadPlan(
                PendingRoadRequest request,
                OwnedRoadTrace.Attempt trace,
                CompletableFuture<
                        OwnedRoadNetwork.InterestPointConnection> future) {
            this.request = request;
            this.point = request.point();
            this.trace = trace;
            this.future = future;
            this.networkRevision = request.registryRevision();
        }

        /**
         * Runs on the server thread once the future is done, and returns true immediately after
         * its first success. It turns the planning result into an attachment: a new one is staged
         * if none is persisted, otherwise the persisted geometry replaces the fresh plan. It then
         * fills pendingChunks from the route's chunk coverage.
         */
        private boolean initialize(ServerLevel level) {
            if (initialized) return true;
            try {
                // The default given to getNow only applies if the future is not done; the tick
                // calls this after isDone.
                connection = future.getNow(
                        new OwnedRoadNetwork.InterestPointConnection(false, List.of()));
            } catch (CompletionException exception) {
                // The worker's own exception is reported when CompletionException wraps one;
                // otherwise the wrapper itself is reported.
                Throwable cause = exception.getCause() == null
                        ? exception
                        : exception.getCause();
                OwnedRoadTrace.event(
                        trace,
                        OwnedRoadTrace.EventCode.EXCEPTION,
                        OwnedRoadTrace.ResultCode.FAILED,
                        OwnedRoadTrace.ReasonCode.ASYNC_EXCEPTION,
                        OwnedRoadTrace.PassageCode.NONE,
                        Map.of(
                                "exceptionType", cause.getClass().getName(),
                                "message", String.valueOf(cause.getMessage())));
                MegaCore.LOGGER.warn(
                        "Asynchronous road planning failed for world interest point {}",
                        point.id(),
                        exception);
                logFinal(
                        OwnedRoadTrace.ResultCode.FAILED,
                        OwnedRoadTrace.ReasonCode.ASYNC_EXCEPTION);
                // initialized stays false on failure; the caller removes the plan from the active
                // slot.
                return false;
            }
            initialized = true;
            // A not-connected plan marks the point rejected for this revision, so later requests
            // are skipped with LEDGER_ALREADY_REJECTED until the registry revision changes.
            if (!connection.connected()) {
                MATERIALIZED
                        .computeIfAbsent(
                                level.getServer(),
                                ignored -> new MaterializationLedger())
                        .rejectPlan(networkRevision, point.id());
                logFinal(OwnedRoadTrace.ResultCode.FAILED, connection.reason());
                return false;
            }
            OwnedRoadPlanSnapshot currentRoads =
                    OwnedRoadAttachmentAuthority.snapshot(level.getServer());
            attachment = OwnedRoadAttachmentAuthority
                    .materializationSnapshot(level.getServer())
                    .attachment(point.id())
                    .orElse(null);
            boolean persistedNow = false;
            if (attachment == null) {
                // A fresh plan with more than 512 segments is not staged and ends as
                // ATTACHMENT_SEGMENT_LIMIT; this limit is not applied to a persisted attachment.
                if (connection.segments().size() > 512) {
                    logFinal(
                            OwnedRoadTrace.ResultCode.FAILED,
                            OwnedRoadTrace.ReasonCode.ATTACHMENT_SEGMENT_LIMIT);
                    return false;
                }
                // Staged against the attachment snapshot's revision taken just above, not the
                // registry revision of the request.
                attachment = OwnedRoadAttachmentAuthority.stage(
                        level,
                        point,
                        currentRoads.revision(),
                        connection);
                persistedNow = true;
            } else {
                // Reusing the persisted attachment keeps the road already partly built; the
                // connection is rebuilt from it so later road-id lookups and summaries use that
                // geometry.
                connection = connectionFrom(attachment);
            }
            OwnedRoadTrace.event(
                    trace,
                    persistedNow
                            ? OwnedRoadTrace.EventCode.ATTACHMENT_STAGED
                            : OwnedRoadTrace.EventCode.ATTACHMENT_LOADED,
                    persistedNow
                            ? OwnedRoadTrace.ResultCode.QUEUED
                            : OwnedRoadTrace.ResultCode.SUCCESS,
                    persistedNow
                            ? OwnedRoadTrace.ReasonCode.AWAITING_MATERIALIZATION
                            : OwnedRoadTrace.ReasonCode.PERSISTED_ATTACHMENT,
                    OwnedRoadTrace.passage(attachment.segments()),
                    Map.of(
                            "parentRoadId", attachment.parentRoadId(),
                            "parentNetworkDistance",
                            attachment.parentNetworkDistance(),
                            "attachmentSequence", attachment.sequence(),
                            "segmentCount", attachment.segments().size(),
                            "geometryHash",
                            OwnedRoadTrace.geometryHash(attachment.segments()),
                            "materialized", attachment.materialized(),
                            "completedChunkCount",
                            attachment.completedChunks().size()));
            // Marks the point planned so new requests for it are deduplicated while it
            // materializes.
            MATERIALIZED
                    .computeIfAbsent(
                            level.getServer(),
                            ignored -> new MaterializationLedger())
                    .beginPlan(networkRevision, point.id());
            Set<Long> visitedChunks = new HashSet<>();
            for (RoadSegment segment : connection.segments()) {
                OwnedRoadChunkCoverage.ChunkBounds chunks =
                        OwnedRoadChunkCoverage.forSegment(
                                segment,
                                3.55);
                for (int chunkX = chunks.minimumX();
                        chunkX <= chunks.maximumX();
                        chunkX++) {
                    for (int chunkZ = chunks.minimumZ();
                            chunkZ <= chunks.maximumZ();
                            chunkZ++) {
                        ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
                        // visitedChunks removes chunks shared by neighbouring segments. A chunk
                        // already in the attachment's completed set is counted as expected but is
                        // not queued. Example: two segments covering chunks {A, B} and {B, C},
                        // with B completed, give pending [A, C] and three expected chunks.
                        if (visitedChunks.add(chunk.toLong())
                                && !attachment.completedChunks()
                                        .contains(chunk.toLong())) {
                            pendingChunks.addLast(chunk);
                        }
                    }
                }
            }
            expectedChunkIds = Set.copyOf(visitedChunks);
            expectedChunks = expectedChunkIds.size();
            LinkedHashMap<String, Object> attributes = new LinkedHashMap<>(
                    OwnedRoadTrace.geometrySummary(connection.segments()));
            attributes.put("expectedChunks", expectedChunks);
            attributes.put("retrofit", true);
            OwnedRoadTrace.event(
                    trace,
                    OwnedRoadTrace.EventCode.MATERIALIZATION_STARTED,
                    OwnedRoadTrace.ResultCode.STARTED,
                    connection.segments().isEmpty()
                            ? OwnedRoadTrace.ReasonCode.ALREADY_ON_ROAD
                            : OwnedRoadTrace.ReasonCode.NONE,
                    OwnedRoadTrace.passage(connection.segments()),
                    attributes);
            // An empty route means the point already sits on a road: it is committed and completed
            // here, and with no pending chunks the tick logs ALREADY_ON_ROAD at once.
            if (connection.segments().isEmpty()) {
                commitMaterialized(level);
                MATERIALIZED
                        .computeIfAbsent(
                                level.getServer(),
                                ignored -> new MaterializationLedger())
                        .completePoint(networkRevision, point.id());
            }
            return true;
        }

        /**
         * Rebuilds a connected result from persisted data; the three search statistics are zero
         * because no search ran.
         */
        private static OwnedRoadNetwork.InterestPointConnection connectionFrom(
                OwnedRoadAttachment attachment) {
            return new OwnedRoadNetwork.InterestPointConnection(
                    true,
                    attachment.segments(),
                    attachment.roadId(),
                    attachment.selectedAccess(),
                    attachment.parentNetworkDistance(),
                    0,
                    0,
                    0,
                    OwnedRoadTrace.ReasonCode.PERSISTED_ATTACHMENT);
        }

        /**
         * A plan stays current only while the registry revision is unchanged and the point
         * registered under its definition id is still equal to the plan's point.
         */
        private boolean isCurrent(ServerLevel level) {
            return WorldInterestPointRegistry.snapshot(level.getServer())
                            .revision()
                            == request.registryRevision()
                    && WorldInterestPointRegistry.point(
                                    level.getServer(),
                                    point.definitionId())
                            .filter(point::equals)
                            .isPresent();
        }

        /**
         * Looks at each pending chunk at most once per call and retrofits the first loaded one it
         * finds, returning true. Example: with pending [A unloaded, B loaded], A goes to the back
         * and B is built, leaving [A]. It returns false when no loaded chunk was found after one
         * pass. Chunks skipped by the ledger are dropped without counting as progress.
         */
        private boolean materializeNextLoadedChunk(ServerLevel level) {
            MaterializationLedger materialized = MATERIALIZED.computeIfAbsent(
                    level.getServer(),
                    ignored -> new MaterializationLedger());
            int remaining = pendingChunks.size();
            while (remaining-- > 0 && !pendingChunks.isEmpty()) {
                ChunkPos chunk = pendingChunks.removeFirst();
                long chunkId = chunk.toLong();
                if (!materialized.needsMaterialization(
                        networkRevision,
                        point.id(),
                        chunkId)) {
                    ledgerSkippedChunks++;
                    traceSkippedChunk(
                            chunk,
                            OwnedRoadTrace.ReasonCode.LEDGER_ALREADY_COMPLETE);
                    continue;
                }
                // getChunkNow returns the chunk only if it is already loaded and does not load it,
                // so unloaded chunks are retried later instead of forcing generation.
                if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null) {
                    pendingChunks.addLast(chunk);
                    continue;
                }
                // The retrofit covers every road in the chunk; only the report for this plan's
                // road id is added to the counters.
                WorldRoadFeature.ChunkMaterializationReport report =
                        WorldRoadFeature.retrofitChunkDetailed(
                                level,
                                chunk,
                                trace);
                loadedChunks++;
                WorldRoadFeature.RoadMaterializationReport road =
                        report.roads().get(connection.roadId());
                if (road != null) {
                    plannedColumns += road.plannedColumns();
                    placedColumns += road.placedColumns();
                    skippedColumns += road.skippedColumns();
                    placedSurfaceColumns += road.placedSurfaceColumns();
                    placedBridgeColumns += road.placedBridgeColumns();
                    placedTunnelColumns += road.placedTunnelColumns();
                    road.reasonCounts().forEach((reason, count) ->
                            skippedReasons.merge(reason, count, Integer::sum));
                    if (road.placedColumns() > 0) {
                        repairedChunks++;
                    }
                }
                // A chunk counts as complete when this road has no columns there, or when nothing
                // was skipped and every planned column was placed. Example: 20 planned, 18 placed
                // and 2 skipped is incomplete, so it is not recorded, yet it has left the queue
                // and is not retried by this plan.
                boolean chunkComplete = road == null
                        || (road.skippedColumns() == 0
                                && road.placedColumns()
                                        == road.plannedColumns());
                if (chunkComplete) {
                    // Completion goes both to the in-memory ledger and to the attachment
                    // authority, and the returned attachment replaces the cached one.
                    materialized.complete(networkRevision, point.id(), chunkId);
                    attachment = OwnedRoadAttachmentAuthority
                            .recordCompletedChunk(
                                    level.getServer(),
                                    point.id(),
                                    chunkId);
                }
                return true;
            }
            return false;
        }

        /**
         * Used only to decide promotion; it does not change the queue.
         */
        private boolean hasLoadedPendingChunk(ServerLevel level) {
            return pendingChunks.stream().anyMatch(chunk ->
                    level.getChunkSource().getChunkNow(chunk.x, chunk.z) != null);
        }

        private void traceSkippedChunk(
                ChunkPos chunk,
                OwnedRoadTrace.ReasonCode reason) {
            OwnedRoadTrace.event(
                    trace,
                    OwnedRoadTrace.EventCode.MATERIALIZATION_CHUNK,
                    OwnedRoadTrace.ResultCode.SKIPPED,
                    reason,
                    OwnedRoadTrace.PassageCode.NONE,
                    Map.of(
                            "chunkX", chunk.x,
                            "chunkZ", chunk.z,
                            "loaded", reason
                                    != OwnedRoadTrace.ReasonCode.UNLOADED_CHUNK,
                            "retrofit", true));
        }

        /**
         * Chooses the final verdict. An empty route is ALREADY_ON_ROAD. Loaded chunks with no
         * placed columns but planned columns or a non-placed reason is FAILED and marks the point
         * partial. No unloaded chunks and no skipped columns commits the attachment as SUCCESS.
         * Anything else is PARTIAL.
         */
        private void logCompletion(ServerLevel level) {
            if (finished) return;
            if (connection != null && connection.segments().isEmpty()) {
                logFinal(
                        OwnedRoadTrace.ResultCode.SUCCESS,
                        OwnedRoadTrace.ReasonCode.ALREADY_ON_ROAD);
                return;
            }
            // FAILED reports NO_COLUMNS_IN_CHUNK when nothing was planned, and otherwise the most
            // frequent skip reason.
            if (loadedChunks > 0 && placedColumns == 0
                    && (plannedColumns > 0 || hasNonPlacedReason())) {
                logFinal(
                        OwnedRoadTrace.ResultCode.FAILED,
                        plannedColumns == 0
                                ? OwnedRoadTrace.ReasonCode.NO_COLUMNS_IN_CHUNK
                                : dominantSkippedReason());
                markPartial(level);
                return;
            }
            if (unloadedChunks <= 0 && skippedColumns <= 0) {
                commitMaterialized(level);
                logFinal(
                        OwnedRoadTrace.ResultCode.SUCCESS,
                        OwnedRoadTrace.ReasonCode.PLACED);
                MATERIALIZED
                        .computeIfAbsent(
                                level.getServer(),
                                ignored -> new MaterializationLedger())
                        .completePoint(networkRevision, point.id());
                return;
            }
            logFinal(
                    OwnedRoadTrace.ResultCode.PARTIAL,
                    unloadedChunks > 0
                            ? OwnedRoadTrace.ReasonCode.UNLOADED_CHUNK
                            : dominantSkippedReason());
            // A PARTIAL result marks the ledger only when columns were skipped, so a point left
            // partial by unloaded chunks alone is not blocked as partial.
            if (skippedColumns > 0) markPartial(level);
        }

        /**
         * markMaterialized gets every expected chunk id and returns empty when it does not accept
         * the commit, which raises IllegalStateException on the server thread. The commit event is
         * traced only when the attachment was not already materialized.
         */
        private void commitMaterialized(ServerLevel level) {
            boolean wasMaterialized = attachment != null && attachment.materialized();
            attachment = OwnedRoadAttachmentAuthority.markMaterialized(
                            level.getServer(),
                            point.id(),
                            expectedChunkIds)
                    .orElseThrow(() -> new IllegalStateException(
                            "Owned road cannot be committed before every route chunk materializes: "
                                    + point.id()));
            if (!wasMaterialized) {
                OwnedRoadTrace.event(
                        trace,
                        OwnedRoadTrace.EventCode.ATTACHMENT_COMMITTED,
                        OwnedRoadTrace.ResultCode.ACCEPTED,
                        OwnedRoadTrace.ReasonCode.PLACED,
                        OwnedRoadTrace.passage(attachment.segments()),
                        Map.of(
                                "attachmentSequence", attachment.sequence(),
                                "segmentCount", attachment.segments().size(),
                                "completedChunkCount",
                                attachment.completedChunks().size(),
                                "geometryHash",
                                OwnedRoadTrace.geometryHash(attachment.segments())));
            }
        }

        /**
         * Blocks the point with LEDGER_ALREADY_PARTIAL until reopenPartial runs on a chunk load or
         * the revision changes.
         */
        private void markPartial(ServerLevel level) {
            MATERIALIZED
                    .computeIfAbsent(
                            level.getServer(),
                            ignored -> new MaterializationLedger())
                    .partialPoint(networkRevision, point.id());
        }

        /**
         * True when any recorded reason other than PLACED appears in the counts.
         */
        private boolean hasNonPlacedReason() {
            return skippedReasons.keySet().stream()
                    .anyMatch(reason ->
                            reason != OwnedRoadTrace.ReasonCode.PLACED);
        }

        /**
         * Picks the non-PLACED reason with the highest count. Stream.max keeps the earlier entry
         * on ties, and EnumMap iterates in enum declaration order, so counts {X: 3, Y: 5, Z: 5}
         * give Y. With no such reason the result is CONSTRUCTION_REJECTED.
         */
        private OwnedRoadTrace.ReasonCode dominantSkippedReason() {
            return skippedReasons.entrySet().stream()
                    .filter(entry ->
                            entry.getKey()
                                    != OwnedRoadTrace.ReasonCode.PLACED)
                    .max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(OwnedRoadTrace.ReasonCode.CONSTRUCTION_REJECTED);
        }

        /**
         * Records the planned and current registry revisions before the STALE final summary, so
         * the gap is visible in the trace.
         */
        private void logStale(ServerLevel level) {
            OwnedRoadTrace.event(
                    trace,
                    OwnedRoadTrace.EventCode.REVISION_INVALIDATED,
                    OwnedRoadTrace.ResultCode.STALE,
                    OwnedRoadTrace.ReasonCode.REVISION_DRIFT,
                    OwnedRoadTrace.PassageCode.NONE,
                    Map.of(
                            "plannedRevision", request.registryRevision(),
                            "currentRevision",
                            WorldInterestPointRegistry.snapshot(level.getServer())
                                    .revision()));
            logFinal(
                    OwnedRoadTrace.ResultCode.STALE,
                    OwnedRoadTrace.ReasonCode.REVISION_DRIFT);
        }

        private void logCancelled(OwnedRoadTrace.ReasonCode reason) {
            logFinal(OwnedRoadTrace.ResultCode.CANCELLED, reason);
        }

        /**
         * The finished flag makes only the first final call count, so repeated completion, stale
         * or stop paths do not write a second summary. The same attributes go to both the
         * materialization summary and the attempt summary, with route geometry added only when a
         * connection exists.
         */
        private void logFinal(
                OwnedRoadTrace.ResultCode result,
                OwnedRoadTrace.ReasonCode reason) {
            if (finished) return;
            finished = true;
            LinkedHashMap<String, Object> attributes = new LinkedHashMap<>();
            attributes.put("expectedChunks", expectedChunks);
            attributes.put("loadedChunks", loadedChunks);
            attributes.put("unloadedChunks", unloadedChunks);
            attributes.put("ledgerSkippedChunks", ledgerSkippedChunks);
            attributes.put("plannedColumns", plannedColumns);
            attributes.put("placedColumns", placedColumns);
            attributes.put("skippedColumns", skippedColumns);
            attributes.put("placedSurfaceColumns", placedSurfaceColumns);
            attributes.put("placedBridgeColumns", placedBridgeColumns);
            attributes.put("placedTunnelColumns", placedTunnelColumns);
            attributes.put("repairedChunks", repairedChunks);
            attributes.put("reasonCounts", skippedReasons);
            if (connection != null) {
                attributes.putAll(
                        OwnedRoadTrace.geometrySummary(connection.segments()));
            }
            OwnedRoadTrace.PassageCode passage = connection == null
                    ? OwnedRoadTrace.PassageCode.NONE
                    : OwnedRoadTrace.passage(connection.segments());
            OwnedRoadTrace.event(
                    trace,
                    OwnedRoadTrace.EventCode.MATERIALIZATION_SUMMARY,
                    result,
                    reason,
                    passage,
                    attributes);
            OwnedRoadTrace.event(
                    trace,
                    OwnedRoadTrace.EventCode.ATTEMPT_SUMMARY,
                    result,
                    reason,
                    passage,
                    attributes);
        }
    }
}
