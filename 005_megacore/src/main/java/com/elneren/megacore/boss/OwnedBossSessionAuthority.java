/*
 * Holds the server-side authority for producer-owned boss bars. It keeps a static registry of
 * producers, their definitions and party resolvers, and it routes every session command through
 * producer and registration checks before the persisted store sees it. Callers first call
 * registerProducer with definitions, then use the returned Producer and per-session Handle values
 * to open, activate, suspend, resume, replace phases, submit snapshots and close. Store changes
 * that apply flag the session data dirty. Some commands also update the per-server bar projection.
 * Server events load the data on start, advance tombstones and the projection each tick, and drop
 * the projection on stop.
 */
package com.elneren.megacore.boss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Authoritative lifecycle host for audience-owned bossbars.
 *
 * <p>A producer first registers its immutable presentation/audience definitions, then submits
 * lifecycle commands against the sessions it owns.</p>
 */
public final class OwnedBossSessionAuthority {
    /** Producer identity returned from registration. */
    public static final class Producer {
        /**
         * Key under which this instance is stored in PRODUCERS; validProducer looks it up by this
         * id.
         */
        private final ResourceLocation id;
        private final UUID capabilityToken;

        /**
         * Private, so only registerProducer creates Producers; validProducer compares by
         * reference, so only the exact registered instance passes.
         */
        private Producer(ResourceLocation id, UUID capabilityToken) {
            this.id = id;
            this.capabilityToken = capabilityToken;
        }

        public ResourceLocation id() { return id; }
    }

    /** Capability receipt for one session. */
    public static final class Handle {
        /**
         * Session id in the store; every command passes it to the store as handle.sessionId.
         */
        private final UUID sessionId;

        private Handle(UUID sessionId) { this.sessionId = sessionId; }

        public UUID receipt() { return sessionId; }

        /**
         * Equality is by session id alone, so the Handle rebuilt in sessions() from a view equals
         * the one returned by open for the same session.
         */
        @Override public boolean equals(Object other) {
            return other instanceof Handle handle && sessionId.equals(handle.sessionId);
        }

        @Override public int hashCode() { return sessionId.hashCode(); }
    }

    public enum State { OPEN, ACTIVE, SUSPENDED, TERMINAL }

    public enum SubjectKind { PLAYER, PARTY, WORLD }
    /**
     * AudiencePolicy allows exactly one pairing per subject kind: PLAYER with OWNER, PARTY with
     * PARTY_MEMBERS, WORLD with ALL_ELIGIBLE.
     */
    public enum MembershipRule { OWNER, PARTY_MEMBERS, ALL_ELIGIBLE }
    public enum SpatialRule { BODY_DIMENSION, BODY_RADIUS }

    /** Resolves party membership for party-bound sessions. */
    @FunctionalInterface
    public interface PartyResolver {
        /**
         * Looked up through partyResolver by the resolver id named in a PARTY policy; the
         * authority itself never calls it.
         */
        boolean isMember(MinecraftServer server, String partyKey, ServerPlayer player);
    }

    /** Sealed, immutable audience binding selected when a session is opened. */
    public sealed interface AudienceSubject permits AudienceSubject.Player, AudienceSubject.Party,
            AudienceSubject.World {
        SubjectKind kind();

        record Player(UUID playerId) implements AudienceSubject {
            /**
             * Rejects a null id at construction, so every Player subject carries a player id.
             */
            public Player { Objects.requireNonNull(playerId, "playerId"); }
            @Override public SubjectKind kind() { return SubjectKind.PLAYER; }
        }

        record Party(ResourceLocation resolverId, String partyKey) implements AudienceSubject {
            public Party {
                Objects.requireNonNull(resolverId, "resolverId");
                // Null, empty and whitespace-only keys all fail; for example " " throws here.
                if (partyKey == null || partyKey.isBlank()) {
                    throw new IllegalArgumentException("partyKey must not be blank");
                }
            }
            @Override public SubjectKind kind() { return SubjectKind.PARTY; }
        }

        /**
         * Carries no data, so any two World subjects are equal.
         */
        record World() implements AudienceSubject {
            @Override public SubjectKind kind() { return SubjectKind.WORLD; }
        }
    }

    /** Presentation data owned by the producer definition. */
    public record PresentationStyle(BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay,
                                    boolean darkenScreen, boolean playBossMusic, boolean createWorldFog) {
        /**
         * Only color and overlay are required; the three boolean flags default to false like any
         * primitive.
         */
        public PresentationStyle {
            Objects.requireNonNull(color, "color");
            Objects.requireNonNull(overlay, "overlay");
        }
    }

    /** Static admission rules for a definition's audience. */
    public record AudiencePolicy(SubjectKind requiredSubject, MembershipRule membership,
                                 SpatialRule spatial, double rangeBlocks, ResourceLocation partyResolverId,
                                 boolean requireAlive, boolean excludeSpectators) {
        /**
         * Rejects inconsistent combinations at construction, so any policy that exists has already
         * passed these checks.
         */
        public AudiencePolicy {
            Objects.requireNonNull(requiredSubject, "requiredSubject");
            Objects.requireNonNull(membership, "membership");
            Objects.requireNonNull(spatial, "spatial");
            // The range is checked only for BODY_RADIUS; with BODY_DIMENSION any range value, even
            // NaN, is accepted. For example ownerWithinBodyRange(0) throws because 0 is not
            // positive, and an infinite range fails isFinite.
            if (spatial == SpatialRule.BODY_RADIUS && (!Double.isFinite(rangeBlocks)
                    || rangeBlocks <= 0.0D)) {
                throw new IllegalArgumentException(
                        "BODY_RADIUS requires a positive finite range");
            }
            // These two checks together mean a resolver id is present exactly when the subject
            // kind is PARTY.
            if (requiredSubject == SubjectKind.PARTY && partyResolverId == null) {
                throw new IllegalArgumentException("PARTY policy requires a resolver id");
            }
            if (requiredSubject != SubjectKind.PARTY && partyResolverId != null) {
                throw new IllegalArgumentException("Only PARTY policy may name a resolver");
            }
            // A subject kind whose membership rule is not its single allowed partner fails; for
            // example PLAYER with ALL_ELIGIBLE throws.
            if ((requiredSubject == SubjectKind.PLAYER && membership != MembershipRule.OWNER)
                    || (requiredSubject == SubjectKind.PARTY
                    && membership != MembershipRule.PARTY_MEMBERS)
                    || (requiredSubject == SubjectKind.WORLD
                    && membership != MembershipRule.ALL_ELIGIBLE)) {
                throw new IllegalArgumentException("Subject kind and membership rule disagree");
            }
        }

        /** Owner only, within range of the body; dead players and spectators are excluded. */
        public static AudiencePolicy ownerWithinBodyRange(double rangeBlocks) {
            // Passing a non-positive or non-finite range throws from the canonical constructor.
            return new AudiencePolicy(SubjectKind.PLAYER, MembershipRule.OWNER,
                    SpatialRule.BODY_RADIUS, rangeBlocks, null, true, true);
        }

        /** All eligible players within range of the body. */
        public static AudiencePolicy worldWithinBodyRange(double rangeBlocks) {
            return new AudiencePolicy(SubjectKind.WORLD, MembershipRule.ALL_ELIGIBLE,
                    SpatialRule.BODY_RADIUS, rangeBlocks, null, true, true);
        }

        /**
         * Party members within range of the body; a null resolverId throws from the constructor
         * because PARTY requires one.
         */
        public static AudiencePolicy partyWithinBodyRange(ResourceLocation resolverId,
                                                          double rangeBlocks) {
            return new AudiencePolicy(SubjectKind.PARTY, MembershipRule.PARTY_MEMBERS,
                    SpatialRule.BODY_RADIUS, rangeBlocks, resolverId, true, true);
        }
    }

    /**
     * Its id is the key in DEFINITIONS; a definition belongs to the single producer that
     * registered it.
     */
    public record Definition(ResourceLocation id, PresentationStyle style,
                             AudiencePolicy audience, boolean bossEncounter) {
        /**
         * Defaults bossEncounter to true.
         */
        public Definition(ResourceLocation id, PresentationStyle style, AudiencePolicy audience) {
            this(id, style, audience, true);
        }

        public Definition {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(style, "style");
            Objects.requireNonNull(audience, "audience");
        }
    }

    /** Live entity body of a session, by dimension and entity id. */
    public record Body(ResourceKey<Level> dimension, UUID entityId) {
        /**
         * Both parts are required, so replacePhase can look up the level and entity of each body
         * without further null checks on them.
         */
        public Body {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(entityId, "entityId");
        }
    }

    /** Producer-authored display input for the bossbar. */
    public record Snapshot(Component name, float progress, boolean visible) {}

    /**
     * Read-only state of one session as reported by the store; revision and phaseEpoch are the
     * values callers pass back as expectedRevision and expectedPhaseEpoch.
     */
    public record SessionView(UUID sessionId, ResourceLocation producerId, ResourceLocation definitionId,
                              AudienceSubject subject, State state,
                              long revision, ResourceLocation phaseId, long phaseEpoch, Body body) {}
    /**
     * Pairs a view with a Handle for its session, as returned by view and sessions.
     */
    public record SessionRef(Handle handle, SessionView view) {}

    /**
     * Every command reports one of these; only APPLIED leads to dirty marking or projection
     * updates here.
     */
    public enum CommandResult {
        APPLIED, ALREADY_APPLIED, WRONG_PRODUCER, STALE_REVISION, STALE_PHASE,
        BODY_MISMATCH, ALREADY_TERMINAL, DEFINITION_CONFLICT, SUBJECT_POLICY_MISMATCH,
        INVALID_STATE, INVALID_SNAPSHOT, SESSION_NOT_FOUND_OR_EXPIRED
    }

    public record OpenOutcome(CommandResult result, Handle handle, SessionView view) {
        /**
         * Failed opens carry neither handle nor view, so callers must check result before using
         * them.
         */
        private static OpenOutcome failed(CommandResult result) {
            return new OpenOutcome(result, null, null);
        }
    }

    public record CommandOutcome(CommandResult result, SessionView view) {
        /**
         * Used for failures found here; the view is null in that case.
         */
        static CommandOutcome failed(CommandResult result) {
            return new CommandOutcome(result, null);
        }
    }

    /**
     * Lets mutate run its shared checks once and then apply a command-specific store call.
     */
    @FunctionalInterface
    private interface StoreMutation {
        CommandOutcome apply(OwnedBossSessionStore store);
    }

    /**
     * Ties a definition to the Producer instance that registered it; ownership checks compare this
     * producer by reference.
     */
    private record Registration(Producer producer, Definition definition) {}

    public static final int TERMINAL_GRACE_TICKS = 1200;
    public static final int MAX_TERMINAL_TOMBSTONES = 4096;

    /**
     * These three HashMaps are not thread-safe; every read and write goes through a synchronized
     * static method, so all of them share the class lock.
     */
    private static final Map<ResourceLocation, Producer> PRODUCERS = new HashMap<>();
    private static final Map<ResourceLocation, Registration> DEFINITIONS = new HashMap<>();
    private static final Map<ResourceLocation, PartyResolver> PARTY_RESOLVERS = new HashMap<>();
    /**
     * Guards registerEvents so listeners are added only once.
     */
    private static final AtomicBoolean EVENTS_REGISTERED = new AtomicBoolean();

    private OwnedBossSessionAuthority() {}

    public static void registerEvents() {
        // compareAndSet lets only the first caller continue, so repeated or concurrent calls never
        // add the listeners twice.
        if (!EVENTS_REGISTERED.compareAndSet(false, true)) return;
        NeoForge.EVENT_BUS.addListener(OwnedBossSessionAuthority::onServerStarted);
        NeoForge.EVENT_BUS.addListener(OwnedBossSessionAuthority::onServerTick);
        NeoForge.EVENT_BUS.addListener(OwnedBossSessionAuthority::onServerStopped);
    }

    /**
     * Varargs; calling with no definitions throws rather than creating a producer that owns
     * nothing.
     */
    public static synchronized Producer registerProducer(ResourceLocation producerId,
                                                         Definition... definitions) {
        Objects.requireNonNull(producerId, "producerId");
        if (definitions.length == 0) {
            throw new IllegalArgumentException(
                    "An owned boss producer must register at least one definition");
        }
        // A second registration under the same producer id throws; the first Producer stays valid.
        if (PRODUCERS.containsKey(producerId)) {
            throw new IllegalStateException("Duplicate owned boss producer: " + producerId);
        }
        // All definitions are checked before anything is inserted, so a call that throws here
        // leaves PRODUCERS and DEFINITIONS unchanged.
        for (Definition definition : definitions) {
            Objects.requireNonNull(definition, "definition");
            if (DEFINITIONS.containsKey(definition.id())) {
                throw new IllegalStateException(
                        "Owned boss definition already has a producer: " + definition.id());
            }
        }

        // A new instance each time, so its identity is what validProducer and registration later
        // check.
        Producer producer = new Producer(producerId, UUID.randomUUID());
        PRODUCERS.put(producerId, producer);
        for (Definition definition : definitions) {
            DEFINITIONS.put(definition.id(), new Registration(producer, definition));
        }
        return producer;
    }

    /**
     * Resolvers are first-come; a second registration under the same id throws and keeps the
     * existing resolver.
     */
    public static synchronized void registerPartyResolver(ResourceLocation resolverId,
                                                          PartyResolver resolver) {
        Objects.requireNonNull(resolverId, "resolverId");
        Objects.requireNonNull(resolver, "resolver");
        // putIfAbsent inserts and detects a duplicate in one step under the class lock.
        if (PARTY_RESOLVERS.putIfAbsent(resolverId, resolver) != null) {
            throw new IllegalStateException("Duplicate owned boss party resolver: " + resolverId);
        }
    }

    /**
     * Opens a new session for one of the producer's own definitions and returns its handle and
     * initial view.
     */
    public static OpenOutcome open(MinecraftServer server, Producer producer,
                                   ResourceLocation definitionId, AudienceSubject subject) {
        // Null when the producer is not the registered instance or does not own this definition;
        // both cases are reported as WRONG_PRODUCER.
        Registration registration = registration(producer, definitionId);
        if (registration == null) return OpenOutcome.failed(CommandResult.WRONG_PRODUCER);
        // The subject must suit the definition's audience policy before the store is touched, so a
        // mismatch creates no session.
        if (!OwnedBossAudiencePolicy.subjectCompatible(
                registration.definition().audience(), subject)) {
            return OpenOutcome.failed(CommandResult.SUBJECT_POLICY_MISMATCH);
        }
        OwnedBossSessionData data = OwnedBossSessionData.get(server);
        OwnedBossSessionStore.Opened opened =
                data.store().open(producer.id(), definitionId, subject);
        // Marked dirty on every successful open, since the store now holds a new session.
        data.setDirty();
        return new OpenOutcome(CommandResult.APPLIED,
                new Handle(opened.sessionId()), opened.view());
    }

    /** Opens a session and activates it right away. */
    public static OpenOutcome openAndActivate(MinecraftServer server, Producer producer,
                                              ResourceLocation definitionId,
                                              AudienceSubject subject,
                                              ResourceLocation phaseId, Body body) {
        // Open and activate are two separate store commands, each with its own checks.
        OpenOutcome opened = open(server, producer, definitionId, subject);
        // Any open failure is returned as is, so no activation is tried without a handle.
        if (opened.result() != CommandResult.APPLIED) return opened;
        // The revision from the fresh open view is used as expectedRevision, so activation is the
        // next change the session sees.
        CommandOutcome activated = activate(server, producer, opened.handle(),
                opened.view().revision(), phaseId, body);
        // The handle is returned even if activation fails, because the open was already applied;
        // the result then shows the activation's failure and the view is whatever activate
        // returned.
        return new OpenOutcome(activated.result(), opened.handle(), activated.view());
    }

    /**
     * Moves a session into play with a phase and a body, guarded by the expected revision.
     */
    public static CommandOutcome activate(MinecraftServer server, Producer producer, Handle handle,
                                          long expectedRevision, ResourceLocation phaseId,
                                          Body body) {
        // The lambda runs only after mutate's producer and registration checks pass.
        return mutate(server, producer, handle, store ->
                store.activate(producer.id(), handle.sessionId, expectedRevision, phaseId, body));
    }

    /**
     * Needs both the revision and the phase epoch to match.
     */
    public static CommandOutcome suspend(MinecraftServer server, Producer producer, Handle handle,
                                         long expectedRevision, long expectedPhaseEpoch) {
        CommandOutcome outcome = mutate(server, producer, handle, store ->
                store.suspend(producer.id(), handle.sessionId, expectedRevision, expectedPhaseEpoch));
        // The projection is told to suspend only when the store applied the change, so a rejected
        // command leaves the shown bar as it was.
        if (outcome.result() == CommandResult.APPLIED) projection(server).suspend(handle.sessionId);
        return outcome;
    }

    /**
     * Resumes with a body; unlike suspend, the projection is not called here.
     */
    public static CommandOutcome resume(MinecraftServer server, Producer producer, Handle handle,
                                        long expectedRevision, long expectedPhaseEpoch,
                                        Body body) {
        return mutate(server, producer, handle, store ->
                store.resume(producer.id(), handle.sessionId, expectedRevision,
                        expectedPhaseEpoch, body));
    }

    /**
     * Swaps to a new phase and body; the caller must name the current body as expectedBody.
     */
    public static CommandOutcome replacePhase(MinecraftServer server, Producer producer,
                                              Handle handle, long expectedRevision,
                                              long expectedPhaseEpoch, Body expectedBody,
                                              ResourceLocation nextPhaseId, Body nextBody) {
        CommandOutcome outcome = mutate(server, producer, handle, store ->
                store.replacePhase(producer.id(), handle.sessionId, expectedRevision,
                        expectedPhaseEpoch, expectedBody, nextPhaseId, nextBody));
        // Entity transfer and snapshot clearing run only after the store accepted the phase
        // change.
        if (outcome.result() == CommandResult.APPLIED) {
            ServerLevel previousLevel = server.getLevel(expectedBody.dimension());
            ServerLevel nextLevel = server.getLevel(nextBody.dimension());
            // Transfer happens only if both dimensions are loaded and both ids resolve to living
            // entities in them; otherwise it is skipped and the command still reports APPLIED.
            if (previousLevel != null && nextLevel != null
                    && previousLevel.getEntity(expectedBody.entityId())
                    instanceof LivingEntity previous
                    && nextLevel.getEntity(nextBody.entityId()) instanceof LivingEntity next) {
                BossEncounterPhases.transfer(previous, next);
            }
            // Cleared even when the transfer was skipped, so the old phase's snapshot is not shown
            // for the new phase; the producer must submit a fresh one.
            projection(server).clearSnapshot(handle.sessionId);
        }
        return outcome;
    }

    /**
     * Ends a session in two steps: the store validates first, then commits after the projection is
     * disposed.
     */
    public static CommandOutcome close(MinecraftServer server, Producer producer, Handle handle,
                                       long expectedRevision) {
        // Checked directly, because close does not use mutate and so skips the registration
        // compatibility check.
        if (!validProducer(producer)) return CommandOutcome.failed(CommandResult.WRONG_PRODUCER);
        // Dispose the projection before the close is committed to the store.
        OwnedBossSessionData data = OwnedBossSessionData.get(server);
        OwnedBossSessionStore store = data.store();
        OwnedBossSessionStore.CloseValidation validation =
                store.validateClose(producer.id(), handle.sessionId, expectedRevision);
        // A failed validation returns before the projection is touched, so the bar stays up.
        if (validation.result() != CommandResult.APPLIED) {
            return new CommandOutcome(validation.result(), validation.view());
        }
        projection(server).dispose(handle.sessionId);
        CommandOutcome outcome = store.closeAcknowledged(producer.id(), handle.sessionId,
                expectedRevision);
        // Only a committed close marks the data dirty.
        if (outcome.result() == CommandResult.APPLIED) data.setDirty();
        return outcome;
    }

    /**
     * Snapshots go only to the projection; the store validates revision and phase but does not
     * persist the snapshot, so nothing is marked dirty.
     */
    public static CommandOutcome submitSnapshot(MinecraftServer server, Producer producer, Handle handle,
                                                long expectedRevision, long expectedPhaseEpoch,
                                                Snapshot snapshot) {
        if (!validProducer(producer)) return CommandOutcome.failed(CommandResult.WRONG_PRODUCER);
        // Progress must be finite and in [0, 1]: 1.5 and NaN both fail. A rejected snapshot also
        // clears the one currently shown.
        if (snapshot == null || snapshot.name() == null || !Float.isFinite(snapshot.progress())
                || snapshot.progress() < 0.0F || snapshot.progress() > 1.0F) {
            projection(server).clearSnapshot(handle.sessionId);
            return CommandOutcome.failed(CommandResult.INVALID_SNAPSHOT);
        }
        OwnedBossSessionStore store = OwnedBossSessionData.get(server).store();
        // The session may be absent; then the compatibility check is skipped and validateSnapshot
        // decides the result.
        SessionView current = store.view(producer.id(), handle.sessionId).orElse(null);
        // Same registration check as mutate, but it also clears the shown snapshot when it fails.
        if (current != null && !compatibleRegistration(producer, current)) {
            projection(server).clearSnapshot(handle.sessionId);
            return CommandOutcome.failed(CommandResult.SUBJECT_POLICY_MISMATCH);
        }
        CommandOutcome validation = store.validateSnapshot(producer.id(), handle.sessionId,
                expectedRevision, expectedPhaseEpoch);
        if (validation.result() == CommandResult.APPLIED) {
            // The projection gets the snapshot only when validation reports APPLIED.
            projection(server).submit(handle.sessionId, snapshot);
        }
        return validation;
    }

    /**
     * Empty for an unregistered producer, or when the store returns no view for this producer and
     * session.
     */
    public static Optional<SessionRef> view(MinecraftServer server, Producer producer, Handle handle) {
        if (!validProducer(producer)) return Optional.empty();
        return OwnedBossSessionData.get(server).store().view(producer.id(), handle.sessionId)
                .map(view -> new SessionRef(handle, view));
    }

    /**
     * Lists the producer's sessions as reported by the store; an invalid producer gets an empty
     * list.
     */
    public static List<SessionRef> sessions(MinecraftServer server, Producer producer) {
        if (!validProducer(producer)) return List.of();
        List<SessionRef> result = new ArrayList<>();
        for (SessionView view : OwnedBossSessionData.get(server).store().sessions(producer.id())) {
            // Handles are rebuilt from the view ids; by Handle.equals they match the ones given
            // out by open.
            result.add(new SessionRef(new Handle(view.sessionId()), view));
        }
        // List.copyOf returns an unmodifiable list, so callers cannot change the result.
        return List.copyOf(result);
    }

    /**
     * Package-level lookup by definition id alone, with no producer check; null if the id is not
     * registered.
     */
    static synchronized Definition definition(ResourceLocation definitionId) {
        Registration registration = DEFINITIONS.get(definitionId);
        return registration == null ? null : registration.definition();
    }

    /**
     * Null when no resolver has been registered under this id.
     */
    static synchronized PartyResolver partyResolver(ResourceLocation resolverId) {
        return PARTY_RESOLVERS.get(resolverId);
    }

    /**
     * Shared path for activate, suspend, resume and replacePhase: it checks the producer, then
     * registration compatibility, runs the store call, and marks the data dirty on APPLIED.
     */
    private static CommandOutcome mutate(MinecraftServer server, Producer producer, Handle handle,
                                         StoreMutation mutation) {
        if (!validProducer(producer)) return CommandOutcome.failed(CommandResult.WRONG_PRODUCER);
        OwnedBossSessionData data = OwnedBossSessionData.get(server);
        // Producer command APIs must not cross an audience registration that no longer exists or
        // changed after the persisted session was opened.
        SessionView current = data.store().view(producer.id(), handle.sessionId).orElse(null);
        if (current != null && !compatibleRegistration(producer, current)) {
            return CommandOutcome.failed(CommandResult.SUBJECT_POLICY_MISMATCH);
        }
        // The store decides the final result from revision, epoch, body and state.
        CommandOutcome outcome = mutation.apply(data.store());
        if (outcome.result() == CommandResult.APPLIED) data.setDirty();
        return outcome;
    }

    private static synchronized Registration registration(Producer producer,
                                                          ResourceLocation definitionId) {
        if (!validProducer(producer)) return null;
        Registration registration = DEFINITIONS.get(definitionId);
        // Compared by reference, so a different Producer instance with the same id is not the
        // owner.
        return registration != null && registration.producer() == producer ? registration : null;
    }

    private static synchronized boolean validProducer(Producer producer) {
        // Holds only for the exact instance stored under its id; after resetRegistrationsForTest
        // every earlier Producer fails.
        return producer != null && PRODUCERS.get(producer.id()) == producer;
    }

    /**
     * The session's definition must still be registered, owned by this producer, and still accept
     * the session's subject.
     */
    private static synchronized boolean compatibleRegistration(Producer producer,
                                                               SessionView session) {
        Registration registration = DEFINITIONS.get(session.definitionId());
        return registration != null && registration.producer() == producer
                && OwnedBossAudiencePolicy.subjectCompatible(
                registration.definition().audience(), session.subject());
    }

    /**
     * Returns the projection held for this server by OwnedBossBarProjection.
     */
    private static OwnedBossBarProjection projection(MinecraftServer server) {
        return OwnedBossBarProjection.get(server);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        // Load persisted sessions as soon as the server has started.
        OwnedBossSessionData.get(event.getServer());
    }

    /**
     * Runs in the post-tick phase on every server tick.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        OwnedBossSessionData data = OwnedBossSessionData.get(event.getServer());
        // tickTombstones reports whether it changed the store; only then is the data flagged
        // dirty.
        if (data.store().tickTombstones()) data.setDirty();
        // Each tick the projection receives every session in the store, not only those changed
        // this tick.
        projection(event.getServer()).tick(data.store().allSessions());
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // Only the projection is removed; static producer, definition and resolver registrations
        // remain for the next server.
        OwnedBossBarProjection.remove(event.getServer());
    }

    /** Clears code-only registrations for focused unit tests. */
    static synchronized void resetRegistrationsForTest() {
        // Clears all three registries; Producer instances created earlier no longer pass
        // validProducer.
        PRODUCERS.clear();
        DEFINITIONS.clear();
        PARTY_RESOLVERS.clear();
    }
}
