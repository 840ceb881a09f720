/*
 * Guards every change to the persisted authored-location records and serves read-only views of
 * them. Each mutating entry point runs on the server thread and checks that the calling producer
 * is both the catalog owner and the registered binding for the definition. It then checks the
 * dimension and any newly planned anchors, and lets AuthoredLocationLifecyclePolicy compute the
 * next record. A changed record is stored in AuthoredLocationData, a fresh per-server Snapshot is
 * published, and listeners are notified. Readers query that Snapshot rather than the saved data,
 * so any thread sees the last published state. Every catalog definition must be bound before
 * server start, when the first snapshot is seeded from the overworld.
 */
package com.elneren.megacore.location;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.world.road.OwnedRoadTrace;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Only write gateway to durable megacore world-location records. */
public final class AuthoredLocationAuthority {
    /**
     * Maps each definition id to its one registered producer id. It is a plain LinkedHashMap, so
     * every access goes through the class monitor: the synchronized methods below and the
     * synchronized block in requireMutationOwner.
     */
    private static final Map<ResourceLocation, ResourceLocation> PRODUCER_BINDINGS = new LinkedHashMap<>();
    /**
     * Holds one published view per running server. Each publish replaces the entry whole, so
     * readers on any thread get a consistent record list without locking. The entry is removed
     * when that server stops.
     */
    private static final ConcurrentHashMap<MinecraftServer, Snapshot> SNAPSHOTS = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets publish iterate over a stable array even if addListener runs at the same
     * moment on another thread.
     */
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private AuthoredLocationAuthority() {
    }

    /**
     * onServerStarting is added at HIGHEST priority, so the binding check and snapshot seeding
     * happen before normal-priority starting listeners run.
     */
    public static void registerEvents() {
        PlayerPlacedBlocks.registerEvents();
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, AuthoredLocationAuthority::onServerStarting);
        NeoForge.EVENT_BUS.addListener(AuthoredLocationAuthority::onServerStopped);
    }

    /**
     * Binds a producer to a definition exactly once. The catalog's declared owner must match,
     * otherwise IllegalArgumentException. A second call for the same definition throws
     * IllegalStateException even with the same producer, because putIfAbsent returns the earlier
     * value. Bindings must exist by server start, where any unbound definition makes
     * onServerStarting throw.
     */
    public static synchronized void registerProducer(ResourceLocation definitionId, ResourceLocation producerId) {
        AuthoredLocationDefinition definition = AuthoredLocationCatalog.require(definitionId);
        if (!definition.producerId().equals(producerId)) {
            throw new IllegalArgumentException("Producer " + producerId + " does not own " + definitionId);
        }
        ResourceLocation previous = PRODUCER_BINDINGS.putIfAbsent(definitionId, producerId);
        if (previous != null) {
            throw new IllegalStateException("Duplicate authored location producer for " + definitionId);
        }
    }

    /**
     * Lists catalog definitions that have no binding, in the order AuthoredLocationCatalog.all()
     * yields them. onServerStarting requires this list to be empty.
     */
    public static synchronized List<ResourceLocation> missingProducerBindings() {
        return AuthoredLocationCatalog.all().stream().map(AuthoredLocationDefinition::id)
                .filter(id -> !PRODUCER_BINDINGS.containsKey(id))
                .toList();
    }

    public static synchronized boolean hasProducerBinding(ResourceLocation definitionId) {
        return PRODUCER_BINDINGS.containsKey(definitionId);
    }

    /**
     * Passes Optional.empty for the bounds, so bounds are never compared against an existing
     * record on this path.
     */
    public static AuthoredLocationBeginResult beginWorldSingleton(
            ServerLevel level,
            ResourceLocation producerId,
            ResourceLocation definitionId,
            Map<ResourceLocation, BlockPos> plannedAnchors
    ) {
        return beginWorldSingleton(level, producerId, definitionId, plannedAnchors, Optional.empty());
    }

    /**
     * Creates or rejoins the single record a WORLD_SINGLETON definition may have, keyed by
     * LocationKey.worldSingleton. A repeated call finds the existing record: a PREPARING record is
     * joined and a COMMITTED one is reported as already committed, and neither case writes or
     * publishes anything. The existing anchors, and the bounds when given, go through
     * AuthoredLocationLifecyclePolicy before the lifecycle is inspected.
     */
    public static AuthoredLocationBeginResult beginWorldSingleton(
            ServerLevel level,
            ResourceLocation producerId,
            ResourceLocation definitionId,
            Map<ResourceLocation, BlockPos> plannedAnchors,
            Optional<AuthoredLocationPlanningContext.StructureBounds> structureBounds
    ) {
        // Null is refused outright, while an empty Optional means "do not compare bounds". A new
        // record stores the Optional as given.
        Objects.requireNonNull(structureBounds, "structureBounds");
        requireServerThread(level.getServer());
        AuthoredLocationDefinition definition = requireMutationOwner(definitionId, producerId);
        requireDefinitionDimension(definition, level);
        if (definition.multiplicity() != LocationMultiplicity.WORLD_SINGLETON) {
            throw new IllegalArgumentException("Definition is not a world singleton: " + definitionId);
        }
        validatePlannedAnchors(definition, level, plannedAnchors);

        AuthoredLocationData data = AuthoredLocationData.get(level);
        LocationKey key = LocationKey.worldSingleton(definitionId);
        AuthoredLocationRecord existing = data.record(key).orElse(null);
        if (existing != null) {
            AuthoredLocationLifecyclePolicy.requireSameAnchors(existing, plannedAnchors);
            if (structureBounds.isPresent()) {
                AuthoredLocationLifecyclePolicy.requireSameStructureBounds(existing, structureBounds);
            }
            // FAILED and RETIRED throw rather than create another record, so a singleton keeps its
            // one key. The message directs callers to repair instead.
            return traceBegin(level.getServer(), definition, switch (existing.lifecycle()) {
                case PREPARING -> new AuthoredLocationBeginResult(existing, AuthoredLocationBeginResult.Outcome.JOINED_PREPARING);
                case COMMITTED -> new AuthoredLocationBeginResult(existing, AuthoredLocationBeginResult.Outcome.ALREADY_COMMITTED);
                case FAILED -> throw new IllegalStateException("Failed singleton must be repaired at its existing anchors: " + key.serialized());
                case RETIRED -> throw new IllegalStateException("World singleton cannot be retired: " + key.serialized());
            });
        }
        // A fresh record starts PREPARING at revision 1 with the planned anchors and an empty map
        // in the following slot. It is published before its begin trace is written.
        AuthoredLocationRecord created = new AuthoredLocationRecord(
                key, definition.scope(), definition.dimension(), LocationLifecycle.PREPARING, 1L,
                plannedAnchors, Map.of(), structureBounds);
        data.put(created);
        // data.records() is read after the put, so the published snapshot already contains the new
        // record.
        publish(level.getServer(), data.records(), created);
        return traceBegin(level.getServer(), definition, new AuthoredLocationBeginResult(
                created, AuthoredLocationBeginResult.Outcome.CREATED));
    }

    /**
     * Starts an instance of a CURRENT_WITH_RETIRED_HISTORY definition, where many keys share one
     * definition id. An unfinished instance takes priority over the proposed id: if data reports
     * one, the caller joins it and proposedInstanceId is ignored. Repeated calls with fresh UUIDs
     * therefore converge on one record.
     */
    public static AuthoredLocationBeginResult beginCurrent(
            ServerLevel level,
            ResourceLocation producerId,
            ResourceLocation definitionId,
            UUID proposedInstanceId,
            Map<ResourceLocation, BlockPos> plannedAnchors
    ) {
        requireServerThread(level.getServer());
        AuthoredLocationDefinition definition = requireMutationOwner(definitionId, producerId);
        requireDefinitionDimension(definition, level);
        if (definition.multiplicity() != LocationMultiplicity.CURRENT_WITH_RETIRED_HISTORY) {
            throw new IllegalArgumentException("Definition does not support current/retired instances: " + definitionId);
        }
        validatePlannedAnchors(definition, level, plannedAnchors);

        AuthoredLocationData data = AuthoredLocationData.get(level);
        AuthoredLocationRecord unfinished = data.unfinished(definitionId).orElse(null);
        if (unfinished != null) {
            AuthoredLocationLifecyclePolicy.requireSameAnchors(unfinished, plannedAnchors);
            // While data reports a FAILED unfinished instance, no new instance of this definition
            // can begin, whatever id is proposed.
            if (unfinished.lifecycle() == LocationLifecycle.FAILED) {
                throw new IllegalStateException("Failed current instance must be repaired at its existing anchors: "
                        + unfinished.key().serialized());
            }
            return traceBegin(level.getServer(), definition, new AuthoredLocationBeginResult(
                    unfinished, AuthoredLocationBeginResult.Outcome.JOINED_PREPARING));
        }
        // Only reached when nothing is unfinished. Proposing an id that already exists joins that
        // record or reports it committed instead of creating a duplicate.
        LocationKey key = new LocationKey(definitionId, proposedInstanceId);
        AuthoredLocationRecord existing = data.record(key).orElse(null);
        if (existing != null) {
            AuthoredLocationLifecyclePolicy.requireSameAnchors(existing, plannedAnchors);
            return traceBegin(level.getServer(), definition, switch (existing.lifecycle()) {
                case PREPARING -> new AuthoredLocationBeginResult(existing, AuthoredLocationBeginResult.Outcome.JOINED_PREPARING);
                case COMMITTED -> new AuthoredLocationBeginResult(existing, AuthoredLocationBeginResult.Outcome.ALREADY_COMMITTED);
                case FAILED -> throw new IllegalStateException("Failed current instance must be repaired at its existing anchors: " + key.serialized());
                // A retired key stays in history and cannot be restarted, so the caller has to
                // propose a different UUID.
                case RETIRED -> throw new IllegalStateException("Retired instance identity cannot be reused: " + key.serialized());
            });
        }
        // Unlike the singleton path, no structure bounds are passed to the record here.
        AuthoredLocationRecord created = new AuthoredLocationRecord(
                key, definition.scope(), definition.dimension(), LocationLifecycle.PREPARING, 1L, plannedAnchors);
        data.put(created);
        publish(level.getServer(), data.records(), created);
        return traceBegin(level.getServer(), definition, new AuthoredLocationBeginResult(
                created, AuthoredLocationBeginResult.Outcome.CREATED));
    }

    /**
     * Moves a begun record to its committed form with the placed anchors. If the policy hands back
     * the very same instance, the method returns it and nothing is written, traced or published.
     */
    public static AuthoredLocationRecord commit(
            ServerLevel level,
            ResourceLocation producerId,
            LocationKey key,
            Map<ResourceLocation, BlockPos> placedAnchors
    ) {
        requireServerThread(level.getServer());
        AuthoredLocationDefinition definition = requireMutationOwner(key.definitionId(), producerId);
        requireDefinitionDimension(definition, level);
        AuthoredLocationData data = AuthoredLocationData.get(level);
        // commit never creates a record; a key that no begin call stored throws here.
        AuthoredLocationRecord existing = data.record(key).orElseThrow(() -> new IllegalStateException(
                "Cannot commit an authored location that was not begun: " + key.serialized()));
        AuthoredLocationRecord committed = AuthoredLocationLifecyclePolicy.commit(existing, placedAnchors);
        if (committed == existing) {
            return existing;
        }

        // For definitions with history, the record data marks current under a different key is
        // retired first, but only if it is COMMITTED; a PREPARING or FAILED previous current is
        // left alone. Example: key A is current and COMMITTED, and key B commits. A is stored
        // retired with two STALE traces, then B is stored and made current.
        if (definition.multiplicity() == LocationMultiplicity.CURRENT_WITH_RETIRED_HISTORY) {
            data.current(definition.id()).filter(previous -> !previous.key().equals(key)).ifPresent(previous -> {
                if (previous.lifecycle() == LocationLifecycle.COMMITTED) {
                    AuthoredLocationRecord retired = AuthoredLocationLifecyclePolicy.retire(previous);
                    data.put(retired);
                    traceLocation(level.getServer(), retired, definition,
                            OwnedRoadTrace.EventCode.LOCATION_RETIRED,
                            OwnedRoadTrace.ResultCode.STALE, OwnedRoadTrace.ReasonCode.REPLACED_BY_CURRENT);
                    traceLocation(level.getServer(), retired, definition,
                            OwnedRoadTrace.EventCode.LOCATION_INVALIDATED,
                            OwnedRoadTrace.ResultCode.STALE, OwnedRoadTrace.ReasonCode.REPLACED_BY_CURRENT);
                }
            });
        }
        // The retired predecessor was stored before this put, so the single publish below carries
        // both changes. Listeners, however, are told only about the committed record.
        data.put(committed);
        // This also runs for world singletons, so data's current pointer moves on every commit
        // that changes the record.
        data.setCurrent(definition.id(), key);
        traceLocation(level.getServer(), committed, definition,
                OwnedRoadTrace.EventCode.LOCATION_COMMITTED,
                OwnedRoadTrace.ResultCode.SUCCESS, OwnedRoadTrace.ReasonCode.PRODUCER_COMMIT);
        publish(level.getServer(), data.records(), committed);
        return committed;
    }

    /**
     * Marks a record failed and writes two traces: a FAILED failure event and a STALE invalidation
     * event. A missing key throws NoSuchElementException from orElseThrow. A same-instance result
     * from the policy is returned without any write.
     */
    public static AuthoredLocationRecord fail(ServerLevel level, ResourceLocation producerId, LocationKey key) {
        requireServerThread(level.getServer());
        AuthoredLocationDefinition definition = requireMutationOwner(key.definitionId(), producerId);
        requireDefinitionDimension(definition, level);
        AuthoredLocationData data = AuthoredLocationData.get(level);
        AuthoredLocationRecord existing = data.record(key).orElseThrow();
        AuthoredLocationRecord failed = AuthoredLocationLifecyclePolicy.fail(existing);
        if (failed == existing) {
            return existing;
        }
        data.put(failed);
        traceLocation(level.getServer(), failed, definition,
                OwnedRoadTrace.EventCode.LOCATION_FAILED,
                OwnedRoadTrace.ResultCode.FAILED,
                OwnedRoadTrace.ReasonCode.PRODUCER_FAILURE);
        traceLocation(level.getServer(), failed, definition,
                OwnedRoadTrace.EventCode.LOCATION_INVALIDATED,
                OwnedRoadTrace.ResultCode.STALE,
                OwnedRoadTrace.ReasonCode.PRODUCER_FAILURE);
        publish(level.getServer(), data.records(), failed);
        return failed;
    }

    /**
     * This is the route the begin methods name for a FAILED record, in place of creating a new
     * one. A same-instance result from the policy is returned untouched, and a missing key throws
     * NoSuchElementException.
     */
    public static AuthoredLocationRecord repair(ServerLevel level, ResourceLocation producerId, LocationKey key) {
        requireServerThread(level.getServer());
        AuthoredLocationDefinition definition = requireMutationOwner(key.definitionId(), producerId);
        requireDefinitionDimension(definition, level);
        AuthoredLocationData data = AuthoredLocationData.get(level);
        AuthoredLocationRecord existing = data.record(key).orElseThrow();
        AuthoredLocationRecord preparing = AuthoredLocationLifecyclePolicy.repair(existing);
        if (preparing == existing) {
            return existing;
        }
        data.put(preparing);
        traceLocation(level.getServer(), preparing, definition,
                OwnedRoadTrace.EventCode.LOCATION_REPAIRED,
                OwnedRoadTrace.ResultCode.STARTED,
                OwnedRoadTrace.ReasonCode.PRODUCER_REPAIR);
        publish(level.getServer(), data.records(), preparing);
        return preparing;
    }

    /** Starts replacing an existing location's anchors under its existing key. */
    public static AuthoredLocationRecord beginReplacement(
            ServerLevel level,
            ResourceLocation producerId,
            LocationKey key,
            long expectedRevision,
            Map<ResourceLocation, BlockPos> replacementAnchors
    ) {
        // Replacement anchors are checked against the definition's roles before the record lookup,
        // so a malformed map fails even for an unknown key.
        requireServerThread(level.getServer());
        AuthoredLocationDefinition definition = requireMutationOwner(key.definitionId(), producerId);
        requireDefinitionDimension(definition, level);
        validatePlannedAnchors(definition, level, replacementAnchors);
        AuthoredLocationData data = AuthoredLocationData.get(level);
        AuthoredLocationRecord existing = data.record(key).orElseThrow(() -> new IllegalStateException(
                "Cannot replace an authored location that does not exist: " + key.serialized()));
        // expectedRevision goes to the policy together with the existing record. Unlike commit,
        // fail and repair, there is no same-instance shortcut and no trace: every call that gets
        // past the policy stores and publishes.
        AuthoredLocationRecord preparing = AuthoredLocationLifecyclePolicy.beginReplacement(
                existing, expectedRevision, replacementAnchors);
        data.put(preparing);
        publish(level.getServer(), data.records(), preparing);
        return preparing;
    }

    /** Starts rebuilding an existing location under its existing key. */
    public static AuthoredLocationRecord beginRebuild(
            ServerLevel level,
            ResourceLocation producerId,
            LocationKey key,
            long expectedRevision
    ) {
        // No anchors are taken, so no anchor validation runs. Whatever anchors the record carries
        // afterward come from the policy.
        requireServerThread(level.getServer());
        AuthoredLocationDefinition definition = requireMutationOwner(key.definitionId(), producerId);
        requireDefinitionDimension(definition, level);
        AuthoredLocationData data = AuthoredLocationData.get(level);
        AuthoredLocationRecord existing = data.record(key).orElseThrow(() -> new IllegalStateException(
                "Cannot rebuild an authored location that does not exist: " + key.serialized()));
        AuthoredLocationRecord preparing = AuthoredLocationLifecyclePolicy.beginRebuild(existing, expectedRevision);
        data.put(preparing);
        publish(level.getServer(), data.records(), preparing);
        return preparing;
    }

    /** Starts migrating an existing location to newly projected anchors. */
    public static AuthoredLocationRecord beginProjectionMigration(
            ServerLevel level,
            ResourceLocation producerId,
            LocationKey key,
            long expectedRevision,
            Map<ResourceLocation, BlockPos> migratedAnchors
    ) {
        requireServerThread(level.getServer());
        AuthoredLocationDefinition definition = requireMutationOwner(key.definitionId(), producerId);
        requireDefinitionDimension(definition, level);
        // Migrated anchors must pass the same exact-role, non-null and rift checks as a fresh
        // plan.
        validatePlannedAnchors(definition, level, migratedAnchors);
        AuthoredLocationData data = AuthoredLocationData.get(level);
        AuthoredLocationRecord existing = data.record(key).orElseThrow(() -> new IllegalStateException(
                "Cannot migrate an authored location that does not exist: " + key.serialized()));
        AuthoredLocationRecord preparing = AuthoredLocationLifecyclePolicy.beginProjectionMigration(
                existing, expectedRevision, migratedAnchors);
        data.put(preparing);
        publish(level.getServer(), data.records(), preparing);
        return preparing;
    }

    /** Persists an existing location's anchors under an upgraded anchor schema. */
    public static AuthoredLocationRecord upgradeAnchorSchema(
            ServerLevel level,
            ResourceLocation producerId,
            LocationKey key,
            long expectedRevision,
            Map<ResourceLocation, BlockPos> upgradedAnchors
    ) {
        requireServerThread(level.getServer());
        AuthoredLocationDefinition definition = requireMutationOwner(key.definitionId(), producerId);
        requireDefinitionDimension(definition, level);
        validatePlannedAnchors(definition, level, upgradedAnchors);
        AuthoredLocationData data = AuthoredLocationData.get(level);
        AuthoredLocationRecord existing = data.record(key).orElseThrow(() -> new IllegalStateException(
                "Cannot upgrade anchors for an authored location that does not exist: " + key.serialized()));
        AuthoredLocationRecord upgraded = AuthoredLocationLifecyclePolicy.upgradeAnchorSchema(
                existing, expectedRevision, upgradedAnchors);
        // Unlike the begin* edits above, an unchanged instance here skips both the write and the
        // publish.
        if (upgraded == existing) {
            return existing;
        }
        data.put(upgraded);
        publish(level.getServer(), data.records(), upgraded);
        return upgraded;
    }

    /**
     * Scans the published snapshot linearly, not the saved data. It works from any thread, but off
     * the server thread it finds nothing until a snapshot has been published.
     */
    public static Optional<AuthoredLocationRecord> record(MinecraftServer server, LocationKey key) {
        return snapshot(server).records().stream().filter(record -> record.key().equals(key)).findFirst();
    }

    /**
     * Derives the current record from the snapshot as the COMMITTED one with the highest revision,
     * not from data's current pointer. Example: COMMITTED records at revisions 2 and 5 give the
     * revision-5 record, and RETIRED ones never qualify. On a tie, the record earlier in the
     * snapshot list wins, because Stream.max keeps the first maximum.
     */
    public static Optional<AuthoredLocationRecord> current(MinecraftServer server, ResourceLocation definitionId) {
        return snapshot(server).records().stream()
                .filter(record -> record.key().definitionId().equals(definitionId))
                .filter(record -> record.lifecycle() == LocationLifecycle.COMMITTED)
                .max(Comparator.comparingLong(AuthoredLocationRecord::revision));
    }

    /**
     * Applies the same highest-revision rule, but over PREPARING and FAILED records.
     */
    public static Optional<AuthoredLocationRecord> unfinished(MinecraftServer server, ResourceLocation definitionId) {
        return snapshot(server).records().stream()
                .filter(record -> record.key().definitionId().equals(definitionId))
                .filter(record -> record.lifecycle() == LocationLifecycle.PREPARING
                        || record.lifecycle() == LocationLifecycle.FAILED)
                .max(Comparator.comparingLong(AuthoredLocationRecord::revision));
    }

    /**
     * Returns a reference only when the current record actually holds the requested anchor role;
     * otherwise the result is empty.
     */
    public static Optional<LocationRef> currentRef(MinecraftServer server, LocationReferenceSpec spec) {
        return current(server, spec.definitionId())
                .filter(record -> record.anchors().containsKey(spec.anchorRole()))
                .map(record -> new LocationRef(record.key(), spec.anchorRole()));
    }

    /**
     * Resolves only against COMMITTED records, so a ref whose record has since failed or been
     * retired resolves to empty. A missing role also yields empty, since Optional.map turns a null
     * result into an empty Optional.
     */
    public static Optional<BlockPos> resolve(MinecraftServer server, LocationRef ref) {
        return record(server, ref.key())
                .filter(record -> record.lifecycle() == LocationLifecycle.COMMITTED)
                .map(record -> record.anchors().get(ref.anchorRole()));
    }

    /**
     * Keeps COMMITTED records whose catalog definition is flagged as a point of interest and that
     * carry a PRIMARY anchor.
     */
    public static List<AuthoredLocationRecord> committedPointsOfInterest(MinecraftServer server) {
        return snapshot(server).records().stream()
                .filter(record -> record.lifecycle() == LocationLifecycle.COMMITTED)
                .filter(record -> AuthoredLocationCatalog.require(record.key().definitionId()).isPointOfInterest())
                .filter(record -> record.anchors().containsKey(LocationAnchorRole.PRIMARY))
                .toList();
    }

    /** Reads a published snapshot; external threads never run the overworld-SavedData creation callback. */
    public static Snapshot snapshot(MinecraftServer server) {
        // Any thread may read a snapshot that has already been published.
        Snapshot existing = SNAPSHOTS.get(server);
        if (existing != null) {
            return existing;
        }
        // Off the server thread nothing is created or cached. The caller gets an empty list at
        // revision -1, below the 0 a seeded snapshot starts at, so the two cases can be told
        // apart.
        if (!server.isSameThread()) {
            return new Snapshot(-1L, List.of());
        }
        // On the server thread, the first read seeds the snapshot from overworld data.
        return ensureSnapshot(server);
    }

    /**
     * Listeners are called from publish, which every mutating method reaches only after its
     * server-thread check. Registering null, or the same instance twice, throws
     * IllegalArgumentException.
     */
    public static void addListener(Listener listener) {
        if (listener == null || !LISTENERS.addIfAbsent(listener)) {
            throw new IllegalArgumentException("Authored location listener must be unique and present");
        }
    }

    /**
     * Seals the catalog, then throws from this handler if any definition lacks a binding. After
     * that it seeds the snapshot and writes one LOADED trace for each persisted record.
     */
    private static void onServerStarting(ServerStartingEvent event) {
        AuthoredLocationCatalog.seal();
        List<ResourceLocation> missing = missingProducerBindings();
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Every catalog-authored location must have exactly one producer binding; missing=" + missing);
        }
        Snapshot snapshot = ensureSnapshot(event.getServer());
        for (AuthoredLocationRecord record : snapshot.records()) {
            traceLocation(event.getServer(), record,
                    AuthoredLocationCatalog.require(record.key().definitionId()),
                    OwnedRoadTrace.EventCode.LOCATION_LOADED,
                    OwnedRoadTrace.ResultCode.SUCCESS, OwnedRoadTrace.ReasonCode.SERVER_RELOAD);
        }
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // Dropping the entry stops the map from keeping the stopped server and its records
        // reachable.
        SNAPSHOTS.remove(event.getServer());
    }

    private static Snapshot ensureSnapshot(MinecraftServer server) {
        // Seeds revision 0 from the overworld's saved data only when no snapshot exists.
        // computeIfAbsent leaves an already-published snapshot untouched.
        return SNAPSHOTS.computeIfAbsent(server, ignored ->
                new Snapshot(0L, AuthoredLocationData.get(server.overworld()).records()));
    }

    private static void publish(MinecraftServer server, List<AuthoredLocationRecord> records, AuthoredLocationRecord changed) {
        // The revision counts publications: a snapshot seeded at 0 becomes 1, then 2, and so on.
        // If nothing was seeded, the first publish starts at 1. The whole record list is replaced,
        // never merged.
        SNAPSHOTS.compute(server, (ignored, previous) ->
                new Snapshot(previous == null ? 1L : previous.revision() + 1L, records));
        // Listeners run after the snapshot is replaced, so any read they make sees the new state.
        for (Listener listener : LISTENERS) {
            try {
                listener.changed(server, changed);
            } catch (RuntimeException failure) {
                MegaCore.LOGGER.error("Authored location projection listener failed after durable state publication for {}",
                        changed.key().serialized(), failure);
            }
        }
    }

    private static AuthoredLocationBeginResult traceBegin(
            MinecraftServer server,
            AuthoredLocationDefinition definition,
            AuthoredLocationBeginResult result
    ) {
        // Maps each begin outcome to the reason of the same name. ALREADY_COMMITTED is traced as
        // SKIPPED and the other two outcomes as STARTED.
        OwnedRoadTrace.ReasonCode reason = switch (result.outcome()) {
            case CREATED -> OwnedRoadTrace.ReasonCode.CREATED;
            case JOINED_PREPARING -> OwnedRoadTrace.ReasonCode.JOINED_PREPARING;
            case ALREADY_COMMITTED -> OwnedRoadTrace.ReasonCode.ALREADY_COMMITTED;
        };
        traceLocation(server, result.record(), definition,
                OwnedRoadTrace.EventCode.LOCATION_BEGIN,
                result.outcome() == AuthoredLocationBeginResult.Outcome.ALREADY_COMMITTED
                        ? OwnedRoadTrace.ResultCode.SKIPPED : OwnedRoadTrace.ResultCode.STARTED,
                reason);
        return result;
    }

    private static void traceLocation(
            MinecraftServer server,
            AuthoredLocationRecord record,
            AuthoredLocationDefinition definition,
            OwnedRoadTrace.EventCode event,
            OwnedRoadTrace.ResultCode result,
            OwnedRoadTrace.ReasonCode reason
    ) {
        // Tracing failures are logged, not thrown, so a transition already stored in data still
        // returns to its caller. The "owner" attribute is the definition's producer id.
        try {
            OwnedRoadTrace.event(OwnedRoadTrace.locationContext(server, record), event, result, reason,
                    OwnedRoadTrace.PassageCode.NONE, Map.of(
                            "lifecycle", record.lifecycle().name(),
                            "multiplicity", definition.multiplicity().name(),
                            "scope", record.scope().name(),
                            "owner", definition.producerId().toString(),
                            "anchors", OwnedRoadTrace.anchors(record)));
        } catch (RuntimeException failure) {
            MegaCore.LOGGER.error("Authored location tracing failed after lifecycle transition for {}",
                    record.key().serialized(), failure);
        }
    }

    /**
     * Runs two checks in order. The catalog owner must equal the caller, otherwise
     * SecurityException; then the caller must be the registered binding, otherwise
     * IllegalStateException. The binding read takes the class lock because registerProducer writes
     * the plain map under the same monitor.
     */
    private static AuthoredLocationDefinition requireMutationOwner(
            ResourceLocation definitionId,
            ResourceLocation producerId
    ) {
        AuthoredLocationDefinition definition = AuthoredLocationCatalog.require(definitionId);
        if (!definition.producerId().equals(producerId)) {
            throw new SecurityException("Producer " + producerId + " cannot mutate " + definitionId);
        }
        synchronized (AuthoredLocationAuthority.class) {
            if (!producerId.equals(PRODUCER_BINDINGS.get(definitionId))) {
                throw new IllegalStateException("Producer is not registered for " + definitionId);
            }
        }
        return definition;
    }

    private static void validatePlannedAnchors(
            AuthoredLocationDefinition definition,
            ServerLevel level,
            Map<ResourceLocation, BlockPos> anchors
    ) {
        requireDefinitionDimension(definition, level);
        // The role set must equal the definition's roles exactly, so an extra or a missing role
        // both fail. Example: with roles PRIMARY and SAFE_ARRIVAL, a map holding only PRIMARY
        // throws.
        if (!anchors.keySet().equals(definition.anchorRoles())) {
            throw new IllegalArgumentException("Location anchors must exactly match its structural definition " + definition.id());
        }
        // Null positions are rejected separately, because a matching key set can still hold null
        // values.
        if (anchors.values().stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Location anchors must be absolute positions");
        }
        // For rift definitions that declare both a primary and a safe-arrival anchor, the pair
        // must also pass PortalArrivalBoundary.
        if (definition.kind() == AuthoredLocationKind.RIFT
                && anchors.containsKey(LocationAnchorRole.PRIMARY)
                && anchors.containsKey(LocationAnchorRole.SAFE_ARRIVAL)) {
            PortalArrivalBoundary.requireAcceptable(
                    anchors.get(LocationAnchorRole.PRIMARY),
                    anchors.get(LocationAnchorRole.SAFE_ARRIVAL));
        }
    }

    private static void requireDefinitionDimension(AuthoredLocationDefinition definition, ServerLevel level) {
        requireDefinitionDimension(definition, level.dimension().location());
    }

    /**
     * Compares dimension ids directly. Unlike the private ServerLevel overload, it is visible to
     * the rest of the package.
     */
    static void requireDefinitionDimension(
            AuthoredLocationDefinition definition,
            ResourceLocation mutationDimension
    ) {
        if (!definition.dimension().equals(mutationDimension)) {
            throw new IllegalArgumentException("Location is being mutated in the wrong dimension: " + definition.id());
        }
    }

    /**
     * Every mutating entry point calls this before touching saved data, so stores and publishes
     * all happen on the server thread.
     */
    private static void requireServerThread(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Authored location mutation must run on the server thread");
        }
    }

    /**
     * An immutable published view. Revision -1 marks the empty off-thread placeholder, 0 a freshly
     * seeded snapshot, and higher values count publishes.
     */
    public record Snapshot(long revision, List<AuthoredLocationRecord> records) {
        public Snapshot {
            // List.copyOf yields an unmodifiable list and rejects null elements, so later edits to
            // the list passed in do not alter a published snapshot.
            records = List.copyOf(records);
        }
    }

    @FunctionalInterface
    public interface Listener {
        /**
         * Receives the single record each publish reports. A RuntimeException thrown here is only
         * logged.
         */
        void changed(MinecraftServer server, AuthoredLocationRecord record);
    }
}
