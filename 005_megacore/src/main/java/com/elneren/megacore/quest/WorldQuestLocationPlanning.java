/*
 * Decides where a quest's location sits in a server level and persists that decision. Quests with
 * no authored location keep a plain target in WorldQuestTargetData, while authored locations go
 * through AuthoredLocationAuthority records that carry named anchor positions. planPlacementAsync
 * validates a request, optionally runs a road seed-site preflight, builds anchors, compares them
 * with any unfinished persisted record and may ask whether a road can connect. record,
 * beginPlacement and commitPlacement then persist the accepted plan. A static per-server claim
 * registry hands out leases so that one worker at a time places, fails or repairs a given
 * location; status folds target, failure and queue state into one PlanningStatus.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.location.AuthoredLocationAnchorPlanners;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationBeginResult;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.location.AuthoredLocationPlanningContext;
import com.elneren.megacore.location.AuthoredLocationQuestReferences;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.location.LocationReferenceSpec;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.quest.api.LocationPlanningFailureBoundary;
import com.elneren.megacore.world.interest.WorldInterestPoint;
import com.elneren.megacore.world.road.AuthoredLocationSeedPolicy;
import com.elneren.megacore.world.road.OwnedRoadPlanning;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only helper whose shared mutable state is the placement claim registry below; the private
 * constructor blocks instantiation.
 */
public final class WorldQuestLocationPlanning {
    /** Session-scoped placement leases keyed by server and authored location. */
    private static final LocationPlacementClaimRegistry<MinecraftServer, LocationKey> PLACEMENT_CLAIMS =
            new LocationPlacementClaimRegistry<>();

    private WorldQuestLocationPlanning() {
    }

    /** Returns whether the quest still requires asynchronous target/anchor planning. */
    public static boolean request(ServerLevel level, ResourceLocation questId) {
        // An unknown quest id leaves preparedId empty, so the request falls through to the shared
        // work queue.
        QuestDefinition quest = QuestRepository.get(questId).orElse(null);
        Optional<ResourceLocation> preparedId = quest == null
                ? Optional.empty()
                : AuthoredLocationQuestReferences.definitionId(quest);
        // When prepared worldgen already has a plan for the authored location, the work is handed
        // to PreparedLocationWorldgen and false is returned; otherwise the shared queue's answer
        // decides whether async planning is still required.
        if (preparedId.flatMap(id -> PreparedLocationWorldgen.plan(level, id)).isPresent()) {
            PreparedLocationWorldgen.request(level, preparedId.orElseThrow());
            return false;
        }
        return QuestLocationWorkQueue.requestShared(level, questId);
    }

    public static boolean isPending(ServerLevel level, ResourceLocation questId) {
        return status(level, questId) == PlanningStatus.PENDING;
    }

    public static boolean isReady(ServerLevel level, ResourceLocation questId) {
        return status(level, questId) == PlanningStatus.READY;
    }

    /**
     * Gathers readiness, failure and pending flags, then lets the two resolve methods below rank
     * them. Example: an authored quest with no target yet, an unfinished record in FAILED
     * lifecycle and no ledger failure gives AUTHORITY_TERMINAL, so FAILED is returned even if work
     * is still queued. A quest with a resolvable target is READY regardless of any failure flags.
     */
    public static PlanningStatus status(ServerLevel level, ResourceLocation questId) {
        QuestDefinition quest = QuestRepository.get(questId).orElse(null);
        // Quests without a location never take part in planning.
        if (quest == null || quest.location() == null) {
            return PlanningStatus.NOT_APPLICABLE;
        }
        boolean applicable = true;
        // Readiness reuses target(), so it goes through the same authority or target-data lookup
        // that callers see.
        boolean ready = target(level, questId).isPresent();
        LocationReferenceSpec reference = AuthoredLocationQuestReferences.spec(quest).orElse(null);
        // Only an unfinished record already in FAILED lifecycle counts as an authority-side
        // terminal failure; a missing reference or record means false.
        boolean authorityTerminal = reference != null
                && AuthoredLocationAuthority.unfinished(level.getServer(), reference.definitionId())
                .filter(record -> record.lifecycle() == LocationLifecycle.FAILED)
                .isPresent();
        boolean ledgerTerminal = QuestLocationWorkQueue.hasTerminalFailure(level, quest, new UUID(0L, 0L));
        // Pending is true if the shared queue has work, or if prepared worldgen holds a plan for
        // the location but no target resolves yet.
        boolean pending = QuestLocationWorkQueue.isSharedPending(level, questId)
                || (reference != null
                && PreparedLocationWorldgen.plan(level, reference.definitionId()).isPresent()
                && !ready);
        FailureDisposition disposition = FailureDisposition.resolve(authorityTerminal, ledgerTerminal);
        return PlanningStatus.resolve(applicable, ready, disposition, pending);
    }

    /** Returns whether planning has reached a terminal failure instead of waiting for possible success. */
    public static boolean isFailed(ServerLevel level, ResourceLocation questId) {
        return status(level, questId) == PlanningStatus.FAILED;
    }

    /** Returns the persisted target described by this quest, or absent before planning finishes. */
    public static Optional<QuestTarget> target(ServerLevel level, ResourceLocation questId) {
        QuestDefinition quest = QuestRepository.get(questId).orElse(null);
        if (quest != null) {
            LocationReferenceSpec reference = AuthoredLocationQuestReferences.spec(quest).orElse(null);
            if (reference != null) {
                return AuthoredLocationAuthority.currentRef(level.getServer(), reference)
                        .flatMap(location -> AuthoredLocationAuthority.resolve(level.getServer(), location)
                                .flatMap(primary -> AuthoredLocationAuthority.record(level.getServer(), location.key())
                                        .map(record -> new QuestTarget(
                                                record.dimension(), primary.getX(), primary.getY(), primary.getZ()))));
            }
        }
        if (quest == null || quest.location() == null) {
            return Optional.empty();
        }
        // The plain stored target is kept only when its dimension still equals the quest
        // location's dimension, so a stored target from another dimension reads as absent.
        return WorldQuestTargetData.get(level).target(questId)
                .filter(target -> target.dimension().equals(quest.location().dimension()));
    }

    /**
     * Runs the whole placement check inside LocationPlanningFailureBoundary.protect and completes
     * with one of the PlacementPlanningResult outcomes. Synchronous capture comes first, then an
     * optional seed-site preflight, then preparePlacementCheck, and finally an async road check
     * only when the check asks for one.
     */
    static CompletableFuture<PlacementPlanningResult> planPlacementAsync(
            ServerLevel level, QuestDefinition definition, QuestTarget target,
            AuthoredLocationPlanningContext context) {
        return LocationPlanningFailureBoundary.protect(() -> {
        // Validation happens here before any future is started, so mismatched inputs throw inside
        // the protect call rather than inside a later stage.
        PlacementPlanningCapture captured = capturePlacementRequest(definition, target, context);
        // Road-connected locations need a seed-site preflight before the placement check.
        CompletableFuture<Optional<OwnedRoadPlanning.SitePreflight>> seedSite = captured.requiresSeedSite()
                ? OwnedRoadPlanning.prepareSiteAsync(
                        level, captured.locationId().orElseThrow()).thenApply(Optional::of)
                : CompletableFuture.completedFuture(Optional.empty());
        // The preflight future and the server are passed to continueOnServerAfterPreflight, which
        // feeds the preflight result to preparePlacementCheck; a null site is passed when no
        // preflight was needed.
        CompletableFuture<PlacementCheck> computed = OwnedRoadPlanning.continueOnServerAfterPreflight(
                seedSite,
                level.getServer(),
                site -> preparePlacementCheck(level, captured, site.orElse(null)));
        // Every outcome except CHECK_ROAD completes immediately; OFF_SEED_SITE is reported to
        // callers as a geometry rejection, so PlacementPlanningOutcome has no separate off-site
        // value.
        return computed.thenCompose(prepared -> switch (prepared.outcome()) {
            case ACCEPT -> CompletableFuture.completedFuture(PlacementPlanningResult.accept(prepared.plan()));
            case OFF_SEED_SITE, GEOMETRY_REJECT -> CompletableFuture.completedFuture(
                    PlacementPlanningResult.geometryReject(prepared.plan()));
            case PERSISTED_ANCHOR_CONFLICT -> CompletableFuture.completedFuture(
                    PlacementPlanningResult.persistedAnchorConflict(prepared.plan()));
            // A refused road connection becomes SEED_ROAD_REJECT when the check marked the site as
            // seed-owned, and ROAD_REJECT otherwise.
            case CHECK_ROAD -> OwnedRoadPlanning.canConnectAsync(level, prepared.point()).thenApply(accepted ->
                    accepted
                            ? PlacementPlanningResult.accept(prepared.plan())
                            : prepared.seedOwnedSite()
                                    ? PlacementPlanningResult.seedRoadReject(prepared.plan())
                                    : PlacementPlanningResult.roadReject(prepared.plan()));
        });
        });
    }

    /**
     * Builds the immutable capture used by both async stages. Prepared-structure contexts must
     * have a prepared identity and throw if absent, while other sources may have no authored
     * location, which means a plain target plan.
     */
    private static PlacementPlanningCapture capturePlacementRequest(
            QuestDefinition definition, QuestTarget target, AuthoredLocationPlanningContext context) {
        Objects.requireNonNull(definition, "Quest definition is required");
        Objects.requireNonNull(target, "Quest target is required");
        Objects.requireNonNull(context, "Authored planning context is required");
        ResourceLocation locationId = context.source() == AuthoredLocationPlanningContext.Source.PREPARED_STRUCTURE
                ? AuthoredLocationQuestReferences.requirePreparedIdentity(definition).definitionId()
                : AuthoredLocationQuestReferences.definitionId(definition).orElse(null);
        BlockPos primary = new BlockPos(target.x(), target.y(), target.z());
        // The context and the quest target must name the same primary block, all three coordinates
        // compared.
        if (!primary.equals(context.primary()))
            throw new IllegalArgumentException("Authored planning context does not match its quest target");
        // Plain quests never need a seed site.
        if (locationId == null) {
            return new PlacementPlanningCapture(definition, target, context, Optional.empty(), false);
        }
        AuthoredLocationDefinition authored = AuthoredLocationCatalog.require(locationId);
        if (!authored.dimension().equals(target.dimension())) {
            throw new IllegalArgumentException("Authored location target belongs to another dimension");
        }
        // A seed-site preflight is required exactly when the authored definition lists the
        // APPROACH anchor role.
        return new PlacementPlanningCapture(definition, target, context, Optional.of(locationId),
                authored.anchorRoles().contains(LocationAnchorRole.APPROACH));
    }

    /**
     * Produces the synchronous verdict for a captured request. The order matters: seed-site
     * ownership is checked before anchors are planned, anchors before the comparison with
     * persisted state, and only an approach-bearing location reaches the road check.
     */
    private static PlacementCheck preparePlacementCheck(
            ServerLevel level, PlacementPlanningCapture captured,
            OwnedRoadPlanning.SitePreflight seedSite) {
        QuestDefinition definition = captured.definition();
        QuestTarget target = captured.target();
        AuthoredLocationPlanningContext context = captured.context();
        ResourceLocation locationId = captured.locationId().orElse(null);
        if (locationId == null) {
            // A plain plan carries no location id and no anchors, which matches the PlacementPlan
            // rule that PRIMARY is present only with a location id.
            return PlacementCheck.accept(new PlacementPlan(target, Optional.empty(), Map.of()));
        }
        AuthoredLocationDefinition authored = AuthoredLocationCatalog.require(locationId);
        BlockPos primary = new BlockPos(target.x(), target.y(), target.z());
        if (captured.requiresSeedSite()) {
            // A road-connected location must arrive with a preflight for the same location id;
            // anything else is a state error, not a rejection.
            if (seedSite == null || !locationId.equals(seedSite.locationId())) {
                throw new IllegalStateException("Road-connected authored location has no matching seed-site preflight");
            }
            BlockPos plannedPrimary = seedSite.primary();
            // Three ownership tests follow: a prepared candidate check when the seed policy
            // demands prepared geometry, an X/Z bounds test for other prepared-structure sources,
            // and an exact X/Z match for everything else.
            boolean structurePreflight = AuthoredLocationSeedPolicy.requiresPreparedGeometry(locationId)
                    && context.source() == AuthoredLocationPlanningContext.Source.PREPARED_STRUCTURE;
            boolean structurePlannerSite = context.source() == AuthoredLocationPlanningContext.Source.PREPARED_STRUCTURE;
            boolean ownsSite;
            if (structurePreflight) {
                ownsSite = context.ownsPreparedCandidate(plannedPrimary);
            } else if (structurePlannerSite) {
                AuthoredLocationPlanningContext.StructureBounds bounds = context.requireStructureBounds();
                // Bounds are inclusive and Y is ignored. Example: bounds X 100..120 and Z -40..-20
                // accept a planned primary at (110, 70, -25) but reject one at (121, 70, -25).
                ownsSite = plannedPrimary.getX() >= bounds.minX() && plannedPrimary.getX() <= bounds.maxX()
                        && plannedPrimary.getZ() >= bounds.minZ() && plannedPrimary.getZ() <= bounds.maxZ();
            } else {
                // Only X and Z are compared, so a preflight primary at a different height over the
                // same column still owns the site.
                ownsSite = plannedPrimary.getX() == primary.getX() && plannedPrimary.getZ() == primary.getZ();
            }
            if (!ownsSite) {
                // The rejected plan keeps just the PRIMARY anchor, which is enough to satisfy
                // PlacementPlan's primary-anchor rule.
                return PlacementCheck.offSeedSite(
                        new PlacementPlan(target, Optional.of(locationId), Map.of(LocationAnchorRole.PRIMARY, primary)));
            }
        }
        Map<ResourceLocation, BlockPos> anchors;
        try {
            anchors = plannedAnchors(level, definition, locationId, target, context, seedSite);
        } catch (AuthoredLocationPlanningContext.UnusablePreparedGeometry unusable) {
            // Unusable prepared geometry is reported as a geometry rejection.
            return new PlacementCheck(PlacementCheckOutcome.GEOMETRY_REJECT,
                    new PlacementPlan(target, Optional.of(locationId), Map.of(LocationAnchorRole.PRIMARY, primary)),
                    null, false);
        }
        // The plan carries the context's structure bounds, which later comparisons with persisted
        // records include.
        PlacementPlan plan = new PlacementPlan(target, Optional.of(locationId), anchors, context.structureBounds());
        Optional<AuthoredLocationRecord> unfinished = AuthoredLocationAuthority.unfinished(
                level.getServer(), locationId);
        // A persisted unfinished record with different anchors or bounds wins over the fresh plan
        // and is reported as a conflict; an identical record passes through so the same placement
        // can continue.
        if (unfinished.isPresent() && (!unfinished.get().anchors().equals(anchors)
                || !unfinished.get().structureBounds().equals(plan.structureBounds()))) {
            return PlacementCheck.persistedAnchorConflict(plan);
        }
        // Locations without an APPROACH anchor need no road and are accepted here.
        if (!authored.anchorRoles().contains(LocationAnchorRole.APPROACH)) {
            return PlacementCheck.accept(plan);
        }
        // The location id serves as both identifiers of the interest point; SAFE_ARRIVAL is null
        // when the definition lacks that role, since Map.get returns null for a missing key.
        WorldInterestPoint point = new WorldInterestPoint(locationId, locationId,
                target.dimension(), anchors.get(LocationAnchorRole.PRIMARY),
                anchors.get(LocationAnchorRole.APPROACH), anchors.get(LocationAnchorRole.SAFE_ARRIVAL));
        return PlacementCheck.checkRoad(plan, point, true);
    }

    /**
     * True only for an authored plan whose anchors and structure bounds both equal the unfinished
     * persisted record; plain plans and locations with no unfinished record give false.
     */
    static boolean matchesUnfinishedPlacement(ServerLevel level, PlacementPlan plan) {
        ResourceLocation locationId = plan.locationId().orElse(null);
        if (locationId == null) return false;
        Optional<AuthoredLocationRecord> unfinished = AuthoredLocationAuthority.unfinished(
                level.getServer(), locationId);
        return unfinished.isPresent() && unfinished.get().anchors().equals(plan.anchors())
                && unfinished.get().structureBounds().equals(plan.structureBounds());
    }

    /**
     * Settles a conflict reported by planning while holding a lease for the location's
     * world-singleton key. The outcome says whether to wait, treat the location as done, retry the
     * same candidate, or give up.
     */
    static PersistedAnchorConflictOutcome resolvePersistedAnchorConflict(
            ServerLevel level, QuestDefinition definition, PlacementPlan plan) {
        ResourceLocation locationId = plan.locationId().orElseThrow(
                () -> new IllegalArgumentException("Persisted-anchor conflict requires an authored location"));
        ResourceLocation expected = AuthoredLocationQuestReferences.definitionId(definition).orElse(null);
        // A null expected id also fails this check, so a plain quest cannot reach the conflict
        // path.
        if (!locationId.equals(expected))
            throw new IllegalArgumentException("Persisted-anchor conflict belongs to another quest location");
        LocationKey key = LocationKey.worldSingleton(locationId);
        // A claim held elsewhere means another worker owns the placement; do not wait for it.
        Optional<UUID> claimed = PLACEMENT_CLAIMS.claim(level.getServer(), key);
        if (claimed.isEmpty()) return PersistedAnchorConflictOutcome.WAITING_FOR_OWNER;
        UUID lease = claimed.get();
        try {
            Optional<AuthoredLocationRecord> record = AuthoredLocationAuthority.unfinished(
                    level.getServer(), locationId);
            // With no unfinished record left, a committed current location means another worker
            // finished it; nothing at all is terminal.
            if (record.isEmpty()) {
                return AuthoredLocationAuthority.current(level.getServer(), locationId).isPresent()
                        ? PersistedAnchorConflictOutcome.RESOLVED_BY_OWNER : PersistedAnchorConflictOutcome.TERMINAL;
            }
            if (record.get().lifecycle() == LocationLifecycle.FAILED) {
                return PersistedAnchorConflictOutcome.TERMINAL;
            }
            // If the persisted record now matches this plan, the conflict has disappeared and the
            // candidate can be tried again.
            if (record.get().anchors().equals(plan.anchors())
                    && record.get().structureBounds().equals(plan.structureBounds())) {
                return PersistedAnchorConflictOutcome.RETRY_CANDIDATE;
            }
            // Only a PREPARING record is actively failed; any other non-matching lifecycle returns
            // TERMINAL without changing stored state.
            if (record.get().lifecycle() == LocationLifecycle.PREPARING) {
                // Holding the claim means no live owner; fail the conflicting preparing record.
                AuthoredLocationDefinition authored = AuthoredLocationCatalog.require(locationId);
                AuthoredLocationAuthority.fail(level, authored.producerId(), record.get().key());
            }
            return PersistedAnchorConflictOutcome.TERMINAL;
        } finally {
            // The lease is released on every exit, including exceptions from the authority calls.
            PLACEMENT_CLAIMS.release(level.getServer(), key, lease);
        }
    }

    /**
     * Reserves and, when this caller must place, commits. Plain plans write the target straight
     * into WorldQuestTargetData; authored plans with a lease go through commitPlacement.
     * ALREADY_COMMITTED is reported as COMMITTED without writing anything, and a held lease
     * elsewhere gives WAITING_FOR_OWNER.
     */
    static RecordOutcome record(ServerLevel level, QuestDefinition definition, PlacementPlan plan) {
        PlacementReservation reservation = beginPlacement(level, definition, plan);
        if (reservation.locationKey() == null && reservation.placementRequired()) {
            WorldQuestTargetData.get(level).setTarget(definition.id(), plan.target());
            return RecordOutcome.COMMITTED;
        }
        if (reservation.locationKey() != null && reservation.placementRequired()) {
            commitPlacement(level, definition, reservation);
            return RecordOutcome.COMMITTED;
        }
        return reservation.awaitingOwner() ? RecordOutcome.WAITING_FOR_OWNER : RecordOutcome.COMMITTED;
    }

    /**
     * Opens or joins the authority's world-singleton record for the plan and decides this caller's
     * role. A PLACE reservation for an authored location carries the lease, which the caller must
     * later hand back through commitPlacement, failPlacement or abortPlacement.
     */
    static PlacementReservation beginPlacement(ServerLevel level, QuestDefinition definition, PlacementPlan plan) {
        ResourceLocation expected = AuthoredLocationQuestReferences.definitionId(definition).orElse(null);
        ResourceLocation locationId = plan.locationId().orElse(null);
        // Objects.equals lets both ids be null, which is the plain-quest case; a plan built for
        // another location is rejected.
        if (!Objects.equals(expected, locationId)) {
            throw new IllegalArgumentException("Placement plan belongs to another authored location");
        }
        if (locationId == null) {
            // Plain reservations are PLACE with no key and no lease.
            return new PlacementReservation(null, PlacementAction.PLACE, null);
        }
        ResourceLocation producerId = AuthoredLocationCatalog.require(locationId).producerId();
        Map<ResourceLocation, BlockPos> anchors = plan.anchors();
        Optional<AuthoredLocationRecord> unfinished = AuthoredLocationAuthority.unfinished(
                level.getServer(), locationId);
        // An unfinished FAILED record stops placement here, before any new record is begun.
        if (unfinished.isPresent() && unfinished.get().lifecycle() == LocationLifecycle.FAILED) {
            // Failed records are terminal and need an explicit repair.
            throw new IllegalStateException("Terminal failed authored placement requires an explicit producer/operator repair: "
                    + unfinished.get().key().serialized());
        }
        AuthoredLocationBeginResult begun = AuthoredLocationAuthority.beginWorldSingleton(
                level, producerId, locationId, anchors, plan.structureBounds());
        LocationKey key = begun.record().key();
        UUID lease = null;
        PlacementAction action;
        switch (begun.outcome()) {
            case CREATED -> {
                Optional<UUID> claimed = PLACEMENT_CLAIMS.claim(level.getServer(), key);
                if (claimed.isEmpty()) {
                    // A newly-created candidate is not expected to have a live lease yet.
                    throw new IllegalStateException("New authored placement already has a live owner");
                }
                action = PlacementAction.PLACE;
                lease = claimed.get();
            }
            case JOINED_PREPARING -> {
                // Joining a record still being prepared takes over placement only if no one holds
                // its lease.
                Optional<UUID> claimed = PLACEMENT_CLAIMS.claim(level.getServer(), key);
                if (claimed.isPresent()) {
                    action = PlacementAction.PLACE;
                    lease = claimed.get();
                } else {
                    // Another worker holds the lease for this placement.
                    action = PlacementAction.WAIT_FOR_OWNER;
                }
            }
            // Nothing is claimed for an already committed location, so the reservation has no
            // lease.
            case ALREADY_COMMITTED -> {
                action = PlacementAction.ALREADY_COMMITTED;
            }
            default -> throw new MatchException(null, null);
        }
        PlacementAction reservationAction = action;
        return new PlacementReservation(key, reservationAction, lease);
    }

    /**
     * Requires an owned reservation, then lets PlacementCommitCoordinator drive the commit through
     * the Boundary callbacks, including failing a preparing record and releasing the lease.
     */
    static void commitPlacement(ServerLevel level, QuestDefinition definition,
            PlacementReservation reservation) {
        LocationKey key = requireOwnedReservation(level, definition, reservation);
        ResourceLocation producerId = AuthoredLocationCatalog.require(key.definitionId()).producerId();
        PlacementCommitCoordinator.commit(new PlacementCommitCoordinator.Boundary() {
            @Override
            public void commit() {
                // Commits with the anchors already persisted in the record, not with the caller's
                // plan; a missing record throws.
                AuthoredLocationRecord record = AuthoredLocationAuthority.record(level.getServer(), key).orElseThrow();
                AuthoredLocationAuthority.commit(level, producerId, key, record.anchors());
            }

            @Override
            public LocationLifecycle persistedLifecycle() {
                // Null signals that no record exists for the key.
                return AuthoredLocationAuthority.record(level.getServer(), key)
                        .map(AuthoredLocationRecord::lifecycle)
                        .orElse(null);
            }

            @Override
            public void failPreparing() {
                AuthoredLocationAuthority.fail(level, producerId, key);
            }

            @Override
            public void release() {
                PLACEMENT_CLAIMS.release(level.getServer(), key, reservation.lease());
            }
        });
    }

    /**
     * Marks the reserved record failed after the same ownership checks as commitPlacement.
     */
    static void failPlacement(ServerLevel level, QuestDefinition definition,
            PlacementReservation reservation) {
        LocationKey key = requireOwnedReservation(level, definition, reservation);
        ResourceLocation producerId = AuthoredLocationCatalog.require(key.definitionId()).producerId();
        try {
            AuthoredLocationAuthority.fail(level, producerId, key);
        } finally {
            // The lease is released even if failing the record throws.
            PLACEMENT_CLAIMS.release(level.getServer(), key, reservation.lease());
        }
    }

    /**
     * Does nothing unless the reservation is authored, carries a lease and that lease is still
     * owned, so it can be called on any path, including with a null reservation.
     */
    static void abortPlacement(ServerLevel level, QuestDefinition definition,
            PlacementReservation reservation) {
        if (reservation != null && reservation.locationKey() != null && reservation.lease() != null
                && PLACEMENT_CLAIMS.owns(level.getServer(), reservation.locationKey(), reservation.lease())) {
            failPlacement(level, definition, reservation);
        }
    }

    /**
     * Checks, in order, that the reservation is an authored PLACE with a lease, belongs to this
     * quest's location, matches the level's dimension, and that the lease is still owned.
     */
    private static LocationKey requireOwnedReservation(
            ServerLevel level, QuestDefinition definition, PlacementReservation reservation) {
        if (reservation == null || reservation.locationKey() == null || reservation.lease() == null
                || !reservation.placementRequired()) {
            throw new IllegalArgumentException("An active authored placement reservation is required");
        }
        LocationKey key = reservation.locationKey();
        ResourceLocation expected = AuthoredLocationQuestReferences.definitionId(definition).orElse(null);
        if (!key.definitionId().equals(expected)) {
            throw new IllegalArgumentException("Placement reservation belongs to another quest location");
        }
        AuthoredLocationDefinition authored = AuthoredLocationCatalog.require(key.definitionId());
        // The level passed in must be the authored location's dimension, because fail and commit
        // act on that level.
        if (!level.dimension().location().equals(authored.dimension())) {
            throw new IllegalArgumentException("Placement reservation belongs to another dimension");
        }
        if (!PLACEMENT_CLAIMS.owns(level.getServer(), key, reservation.lease())) {
            throw new IllegalStateException("Placement reservation lease is not owned by this worker");
        }
        return key;
    }

    /**
     * Drops every lease for every server at once.
     */
    static void resetSessionClaims() {
        PLACEMENT_CLAIMS.clear();
    }

    /**
     * Only plain targets are removed; authored location records are left untouched.
     */
    static void clear(ServerLevel level, QuestDefinition definition) {
        if (AuthoredLocationQuestReferences.definitionId(definition).isEmpty()) {
            WorldQuestTargetData.get(level).removeTarget(definition.id());
        }
    }

    /**
     * Role a reservation gives its caller: do the placement, wait for another lease holder, or
     * nothing because it is already committed.
     */
    enum PlacementAction {
        PLACE,
        WAIT_FOR_OWNER,
        ALREADY_COMMITTED
    }

    enum RecordOutcome {
        COMMITTED,
        WAITING_FOR_OWNER
    }

    /**
     * Public summary returned by status; resolve fixes the ranking between the flags.
     */
    public enum PlanningStatus {
        READY,
        FAILED,
        PENDING,                  // neither ready nor terminal, planning in progress
        UNRESOLVED,               // neither ready nor terminal, nothing pending
        NOT_APPLICABLE;

        /** Ready wins over failure, failure over pending. */
        public static PlanningStatus resolve(boolean applicable, boolean ready,
                FailureDisposition failureDisposition, boolean pending) {
            if (!applicable) return NOT_APPLICABLE;
            if (ready) return READY;
            // Example: applicable, not ready, AUTHORITY_TERMINAL and pending gives FAILED, because
            // failure is tested before pending.
            if (failureDisposition == FailureDisposition.TERMINAL
                    || failureDisposition == FailureDisposition.AUTHORITY_TERMINAL) {
                return FAILED;
            }
            if (pending) return PENDING;
            return UNRESOLVED;
        }
    }

    /**
     * Which source reported a terminal failure; both non-NONE values make PlanningStatus FAILED.
     */
    enum FailureDisposition {
        NONE,
        AUTHORITY_TERMINAL,
        TERMINAL;

        /**
         * The ledger flag dominates: (true, true) gives TERMINAL, (true, false) gives
         * AUTHORITY_TERMINAL, (false, false) gives NONE.
         */
        public static FailureDisposition resolve(boolean authorityTerminal, boolean ledgerTerminal) {
            if (ledgerTerminal) return TERMINAL;
            return authorityTerminal ? AUTHORITY_TERMINAL : NONE;
        }
    }

    /**
     * Result of resolvePersistedAnchorConflict; only RETRY_CANDIDATE invites another attempt with
     * the same plan.
     */
    enum PersistedAnchorConflictOutcome {
        WAITING_FOR_OWNER, RESOLVED_BY_OWNER, RETRY_CANDIDATE, TERMINAL
    }

    enum PlacementPlanningOutcome {
        ACCEPT, ROAD_REJECT, GEOMETRY_REJECT, SEED_ROAD_REJECT, PERSISTED_ANCHOR_CONFLICT
    }

    /**
     * Outcome and plan are both required; the private factories are the only constructors used in
     * this class.
     */
    record PlacementPlanningResult(PlacementPlanningOutcome outcome, PlacementPlan plan) {
        public PlacementPlanningResult {
            outcome = Objects.requireNonNull(outcome, "outcome");
            plan = Objects.requireNonNull(plan, "plan");
        }

        private static PlacementPlanningResult accept(PlacementPlan plan) {
            return new PlacementPlanningResult(PlacementPlanningOutcome.ACCEPT, plan);
        }

        private static PlacementPlanningResult roadReject(PlacementPlan plan) {
            return new PlacementPlanningResult(PlacementPlanningOutcome.ROAD_REJECT, plan);
        }

        private static PlacementPlanningResult geometryReject(PlacementPlan plan) {
            return new PlacementPlanningResult(PlacementPlanningOutcome.GEOMETRY_REJECT, plan);
        }

        private static PlacementPlanningResult seedRoadReject(PlacementPlan plan) {
            return new PlacementPlanningResult(PlacementPlanningOutcome.SEED_ROAD_REJECT, plan);
        }

        private static PlacementPlanningResult persistedAnchorConflict(PlacementPlan plan) {
            return new PlacementPlanningResult(PlacementPlanningOutcome.PERSISTED_ANCHOR_CONFLICT, plan);
        }
    }

    /**
     * Key and lease are null for plain reservations; the lease is also null for WAIT_FOR_OWNER and
     * ALREADY_COMMITTED.
     */
    static record PlacementReservation(@Nullable LocationKey locationKey, PlacementAction action,
            @Nullable UUID lease) {
        /** True when this reservation must perform the placement. */
        public boolean placementRequired() {
            return action == PlacementAction.PLACE;
        }

        public boolean awaitingOwner() {
            return action == PlacementAction.WAIT_FOR_OWNER;
        }
    }

    /**
     * A candidate placement: the quest target, the optional authored location, named anchor
     * positions and optional structure bounds.
     */
    record PlacementPlan(QuestTarget target, Optional<ResourceLocation> locationId,
            Map<ResourceLocation, BlockPos> anchors,
            Optional<AuthoredLocationPlanningContext.StructureBounds> structureBounds) {
        /**
         * Convenience form for plans without structure bounds.
         */
        PlacementPlan(QuestTarget target, Optional<ResourceLocation> locationId,
                Map<ResourceLocation, BlockPos> anchors) {
            this(target, locationId, anchors, Optional.empty());
        }

        public PlacementPlan {
            target = Objects.requireNonNull(target, "target");
            locationId = Objects.requireNonNull(locationId, "locationId");
            structureBounds = Objects.requireNonNull(structureBounds, "structureBounds");
            // Anchors are copied into an unmodifiable map with immutable positions, so later
            // changes to a mutable BlockPos cannot alter the plan; null keys or values make
            // toUnmodifiableMap throw.
            anchors = Objects.requireNonNull(anchors, "anchors").entrySet().stream()
                    .collect(Collectors.toUnmodifiableMap(
                            Map.Entry::getKey, entry -> entry.getValue().immutable()));
            // A location id and a PRIMARY anchor must appear together: a plain plan with a PRIMARY
            // anchor, or an authored plan without one, is rejected.
            if (locationId.isPresent() != anchors.containsKey(LocationAnchorRole.PRIMARY)) {
                throw new IllegalArgumentException("Authored placement plans require exactly one canonical primary anchor");
            }
        }
    }

    /**
     * Internal verdict of preparePlacementCheck, mapped onto PlacementPlanningOutcome in
     * planPlacementAsync.
     */
    private enum PlacementCheckOutcome {
        ACCEPT, OFF_SEED_SITE, GEOMETRY_REJECT, PERSISTED_ANCHOR_CONFLICT, CHECK_ROAD
    }

    /**
     * The interest point is set only for CHECK_ROAD and is null for every other outcome.
     */
    private record PlacementCheck(PlacementCheckOutcome outcome, PlacementPlan plan,
            WorldInterestPoint point, boolean seedOwnedSite) {
        private static PlacementCheck accept(PlacementPlan plan) {
            return new PlacementCheck(PlacementCheckOutcome.ACCEPT, plan, null, false);
        }

        private static PlacementCheck persistedAnchorConflict(PlacementPlan plan) {
            return new PlacementCheck(PlacementCheckOutcome.PERSISTED_ANCHOR_CONFLICT, plan, null, false);
        }

        private static PlacementCheck offSeedSite(PlacementPlan plan) {
            return new PlacementCheck(PlacementCheckOutcome.OFF_SEED_SITE, plan, null, false);
        }

        private static PlacementCheck checkRoad(
                PlacementPlan plan, WorldInterestPoint point, boolean seedOwnedSite) {
            return new PlacementCheck(PlacementCheckOutcome.CHECK_ROAD, plan, point, seedOwnedSite);
        }
    }

    /**
     * Request state taken once before async work; requiresSeedSite implies an authored location
     * id.
     */
    private record PlacementPlanningCapture(
            QuestDefinition definition, QuestTarget target,
            AuthoredLocationPlanningContext context, Optional<ResourceLocation> locationId,
            boolean requiresSeedSite) {
        private PlacementPlanningCapture {
            definition = Objects.requireNonNull(definition, "Quest definition is required");
            target = Objects.requireNonNull(target, "Quest target is required");
            context = Objects.requireNonNull(context, "Authored planning context is required");
            locationId = Objects.requireNonNull(locationId, "Authored location id is required");
            if (requiresSeedSite && locationId.isEmpty()) {
                throw new IllegalArgumentException("Seed-site planning requires an authored location id");
            }
        }
    }

    /**
     * Builds the anchor map for an authored location after repeating the dimension and primary
     * checks from capture. PRIMARY always comes first, ENTRANCE reuses the primary position,
     * APPROACH and SAFE_ARRIVAL come from their planners, and additional anchors are merged last.
     */
    private static Map<ResourceLocation, BlockPos> plannedAnchors(
            ServerLevel level, QuestDefinition quest, ResourceLocation locationId,
            QuestTarget target, AuthoredLocationPlanningContext context,
            OwnedRoadPlanning.SitePreflight seedSite) {
        AuthoredLocationDefinition definition = AuthoredLocationCatalog.require(locationId);
        if (!definition.dimension().equals(target.dimension())) {
            throw new IllegalArgumentException("Authored location target belongs to another dimension");
        }
        BlockPos primary = new BlockPos(target.x(), target.y(), target.z());
        if (!primary.equals(context.primary()))
            throw new IllegalArgumentException("Authored planning context does not match its quest target");
        LinkedHashMap<ResourceLocation, BlockPos> anchors = new LinkedHashMap<>();
        anchors.put(LocationAnchorRole.PRIMARY, primary);
        if (definition.anchorRoles().contains(LocationAnchorRole.ENTRANCE)) {
            anchors.put(LocationAnchorRole.ENTRANCE, primary);
        }
        if (definition.anchorRoles().contains(LocationAnchorRole.APPROACH)) {
            anchors.put(LocationAnchorRole.APPROACH,
                    AuthoredLocationAnchorPlanners.approach(level, quest, locationId, context, seedSite));
        }
        if (definition.anchorRoles().contains(LocationAnchorRole.SAFE_ARRIVAL)) {
            anchors.put(LocationAnchorRole.SAFE_ARRIVAL,
                    AuthoredLocationAnchorPlanners.safeArrival(level, quest, locationId, context, seedSite));
        }
        // Additional anchors are merged into the same map, so a role they share with an earlier
        // entry replaces that entry.
        anchors.putAll(AuthoredLocationAnchorPlanners.additionalAnchors(level, locationId, context, seedSite));
        // Map.copyOf returns an immutable map with no defined iteration order, so the insertion
        // order above is not kept, and a null position from a planner makes it throw.
        return Map.copyOf(anchors);
    }

}
