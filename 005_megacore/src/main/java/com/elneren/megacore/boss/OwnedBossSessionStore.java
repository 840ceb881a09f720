/*
 * Holds the live boss sessions and a bounded set of close tombstones, and applies producer
 * commands to them as optimistic-concurrency transitions. Each command first resolves the session
 * by id and producer. A retry whose effect is already visible is reported as ALREADY_APPLIED.
 * After that the command checks, as far as it uses them, the revision, the phase epoch, the state
 * and the body, and only then mutates the session and bumps its revision. A session goes OPEN to
 * ACTIVE, moves between ACTIVE and SUSPENDED, and on close leaves the live map for a tombstone
 * that tickTombstones counts down.
 */
package com.elneren.megacore.boss;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

final class OwnedBossSessionStore {
    /**
     * Insertion order is kept, so sessions(), allSessions() and persistedSessions() list sessions
     * in the order they were opened or restored.
     */
    private final Map<UUID, MutableSession> sessions = new LinkedHashMap<>();
    /**
     * Insertion order decides eviction: evictOverflow removes the earliest-inserted tombstone
     * first.
     */
    private final LinkedHashMap<UUID, Tombstone> tombstones = new LinkedHashMap<>();
    /**
     * A null supplier fails at construction and a null id fails in open. The no-argument
     * constructor draws random UUIDs.
     */
    private final Supplier<UUID> idSource;

    OwnedBossSessionStore() {
        this(UUID::randomUUID);
    }

    OwnedBossSessionStore(Supplier<UUID> idSource) {
        this.idSource = Objects.requireNonNull(idSource, "idSource");
    }

    /**
     * Draws ids until one is free in both maps, so a new session cannot take the id of a closed
     * session that is still in its grace period. The session starts OPEN at revision 0, with no
     * phase, no body and phase epoch -1.
     */
    Opened open(ResourceLocation producerId, ResourceLocation definitionId,
            OwnedBossSessionAuthority.AudienceSubject subject) {
        UUID sessionId;
        do {
            sessionId = Objects.requireNonNull(this.idSource.get(), "Authority id source returned null");
        } while (this.sessions.containsKey(sessionId) || this.tombstones.containsKey(sessionId));
        MutableSession session = new MutableSession(
                sessionId, producerId, definitionId, subject, OwnedBossSessionAuthority.State.OPEN,
                0L, null, -1L, null);
        this.sessions.put(sessionId, session);
        return new Opened(sessionId, session.view());
    }

    OwnedBossSessionAuthority.CommandOutcome activate(ResourceLocation producerId, UUID sessionId,
            long expectedRevision, ResourceLocation phaseId, OwnedBossSessionAuthority.Body body) {
        Lookup lookup = lookup(producerId, sessionId);
        if (lookup.result != OwnedBossSessionAuthority.CommandResult.APPLIED) {
            return lookup.outcome();
        }
        MutableSession session = lookup.session;
        // Retry case: for example, expected 0, and the session is now at revision 1, ACTIVE, epoch
        // 0, with the same phase and body. That answers ALREADY_APPLIED rather than
        // STALE_REVISION. Once any later command raises the revision again, the same retry becomes
        // stale.
        if (session.state == OwnedBossSessionAuthority.State.ACTIVE
                && session.revision == expectedRevision + 1L
                && session.phaseEpoch == 0L && phaseId.equals(session.phaseId)
                && body.equals(session.body)) {
            return new OwnedBossSessionAuthority.CommandOutcome(
                    OwnedBossSessionAuthority.CommandResult.ALREADY_APPLIED, session.view());
        }
        if (session.revision != expectedRevision) {
            return staleRevision(session);
        }
        if (session.state != OwnedBossSessionAuthority.State.OPEN) {
            return invalidState(session);
        }
        // Activation starts the phase epoch at 0, and replacePhase is the only command that
        // advances it.
        session.state = OwnedBossSessionAuthority.State.ACTIVE;
        session.revision++;
        session.phaseId = Objects.requireNonNull(phaseId, "phaseId");
        session.phaseEpoch = 0L;
        session.body = Objects.requireNonNull(body, "body");
        return applied(session);
    }

    OwnedBossSessionAuthority.CommandOutcome suspend(ResourceLocation producerId, UUID sessionId,
            long expectedRevision, long expectedPhaseEpoch) {
        Lookup lookup = lookup(producerId, sessionId);
        if (lookup.result != OwnedBossSessionAuthority.CommandResult.APPLIED) {
            return lookup.outcome();
        }
        MutableSession session = lookup.session;
        // Suspend never changes the epoch, so a completed suspend shows the same epoch with the
        // revision one past the expected value.
        if (session.state == OwnedBossSessionAuthority.State.SUSPENDED
                && session.revision == expectedRevision + 1L
                && session.phaseEpoch == expectedPhaseEpoch) {
            return new OwnedBossSessionAuthority.CommandOutcome(
                    OwnedBossSessionAuthority.CommandResult.ALREADY_APPLIED, session.view());
        }
        // The revision is checked before the epoch and the state, so a caller that is behind on
        // several of them gets STALE_REVISION first.
        if (session.revision != expectedRevision) {
            return staleRevision(session);
        }
        if (session.phaseEpoch != expectedPhaseEpoch) {
            return stalePhase(session);
        }
        if (session.state != OwnedBossSessionAuthority.State.ACTIVE) {
            return invalidState(session);
        }
        session.state = OwnedBossSessionAuthority.State.SUSPENDED;
        session.revision++;
        return applied(session);
    }

    OwnedBossSessionAuthority.CommandOutcome resume(ResourceLocation producerId, UUID sessionId,
            long expectedRevision, long expectedPhaseEpoch, OwnedBossSessionAuthority.Body body) {
        Lookup lookup = lookup(producerId, sessionId);
        if (lookup.result != OwnedBossSessionAuthority.CommandResult.APPLIED) {
            return lookup.outcome();
        }
        MutableSession session = lookup.session;
        // A completed resume leaves the session ACTIVE, one revision past the expected value, with
        // the epoch and body unchanged.
        if (session.state == OwnedBossSessionAuthority.State.ACTIVE
                && session.revision == expectedRevision + 1L
                && session.phaseEpoch == expectedPhaseEpoch && body.equals(session.body)) {
            return new OwnedBossSessionAuthority.CommandOutcome(
                    OwnedBossSessionAuthority.CommandResult.ALREADY_APPLIED, session.view());
        }
        if (session.revision != expectedRevision) {
            return staleRevision(session);
        }
        if (session.phaseEpoch != expectedPhaseEpoch) {
            return stalePhase(session);
        }
        if (session.state != OwnedBossSessionAuthority.State.SUSPENDED) {
            return invalidState(session);
        }
        // Resume never swaps the body. replacePhase can do that, including from SUSPENDED.
        if (!body.equals(session.body)) {
            return bodyMismatch(session);
        }
        session.state = OwnedBossSessionAuthority.State.ACTIVE;
        session.revision++;
        return applied(session);
    }

    OwnedBossSessionAuthority.CommandOutcome replacePhase(ResourceLocation producerId, UUID sessionId,
            long expectedRevision, long expectedPhaseEpoch, OwnedBossSessionAuthority.Body expectedBody,
            ResourceLocation nextPhaseId, OwnedBossSessionAuthority.Body nextBody) {
        Lookup lookup = lookup(producerId, sessionId);
        if (lookup.result != OwnedBossSessionAuthority.CommandResult.APPLIED) {
            return lookup.outcome();
        }
        MutableSession session = lookup.session;
        // A completed replace leaves both the revision and the epoch one past the expected values,
        // with the next phase and body in place. For example, revision 5 and epoch 2 become 6 and
        // 3, and a retry that finds this answers ALREADY_APPLIED.
        if (session.state == OwnedBossSessionAuthority.State.ACTIVE
                && session.revision == expectedRevision + 1L
                && session.phaseEpoch == expectedPhaseEpoch + 1L
                && nextPhaseId.equals(session.phaseId) && nextBody.equals(session.body)) {
            return new OwnedBossSessionAuthority.CommandOutcome(
                    OwnedBossSessionAuthority.CommandResult.ALREADY_APPLIED, session.view());
        }
        if (session.revision != expectedRevision) {
            return staleRevision(session);
        }
        if (session.phaseEpoch != expectedPhaseEpoch) {
            return stalePhase(session);
        }
        // An OPEN session, whose epoch is -1, is rejected here even when the caller passed -1.
        if (session.state != OwnedBossSessionAuthority.State.ACTIVE
                && session.state != OwnedBossSessionAuthority.State.SUSPENDED) {
            return invalidState(session);
        }
        // This runs after the state check. The caller must name the body currently recorded, not
        // the one it wants.
        if (!expectedBody.equals(session.body)) {
            return bodyMismatch(session);
        }
        // Replacing the phase of a SUSPENDED session also makes it ACTIVE again.
        session.state = OwnedBossSessionAuthority.State.ACTIVE;
        session.revision++;
        session.phaseId = Objects.requireNonNull(nextPhaseId, "nextPhaseId");
        session.phaseEpoch++;
        session.body = Objects.requireNonNull(nextBody, "nextBody");
        return applied(session);
    }

    /**
     * Checks only the producer and the revision, not the state, so a session can be closed from
     * OPEN, ACTIVE or SUSPENDED. An already closed session yields ALREADY_TERMINAL with a null
     * view.
     */
    CloseValidation validateClose(ResourceLocation producerId, UUID sessionId, long expectedRevision) {
        Lookup lookup = lookup(producerId, sessionId);
        if (lookup.result != OwnedBossSessionAuthority.CommandResult.APPLIED) {
            return new CloseValidation(lookup.result, lookup.view());
        }
        MutableSession session = lookup.session;
        if (session.revision != expectedRevision) {
            return new CloseValidation(OwnedBossSessionAuthority.CommandResult.STALE_REVISION, session.view());
        }
        return new CloseValidation(OwnedBossSessionAuthority.CommandResult.APPLIED, session.view());
    }

    OwnedBossSessionAuthority.CommandOutcome closeAcknowledged(ResourceLocation producerId, UUID sessionId,
            long expectedRevision) {
        CloseValidation validation = validateClose(producerId, sessionId, expectedRevision);
        if (validation.result != OwnedBossSessionAuthority.CommandResult.APPLIED) {
            return new OwnedBossSessionAuthority.CommandOutcome(validation.result, validation.view);
        }
        // The close counts as one more revision: a session at revision 4 gets terminal revision 5,
        // and both the tombstone and the returned TERMINAL view carry it. The tombstone starts
        // with 1200 grace ticks.
        MutableSession removed = this.sessions.remove(sessionId);
        long terminalRevision = removed.revision + 1L;
        this.tombstones.put(sessionId, new Tombstone(sessionId, producerId, terminalRevision, 1200));
        evictOverflow();
        return new OwnedBossSessionAuthority.CommandOutcome(
                OwnedBossSessionAuthority.CommandResult.APPLIED,
                new OwnedBossSessionAuthority.SessionView(
                        removed.sessionId, removed.producerId, removed.definitionId, removed.subject,
                        OwnedBossSessionAuthority.State.TERMINAL, terminalRevision,
                        removed.phaseId, removed.phaseEpoch, removed.body));
    }

    /**
     * Confirms without mutating anything that the caller's revision and epoch are current and that
     * the session is ACTIVE. APPLIED comes with the current view.
     */
    OwnedBossSessionAuthority.CommandOutcome validateSnapshot(ResourceLocation producerId, UUID sessionId,
            long expectedRevision, long expectedPhaseEpoch) {
        Lookup lookup = lookup(producerId, sessionId);
        if (lookup.result != OwnedBossSessionAuthority.CommandResult.APPLIED) {
            return lookup.outcome();
        }
        MutableSession session = lookup.session;
        if (session.revision != expectedRevision) {
            return staleRevision(session);
        }
        if (session.phaseEpoch != expectedPhaseEpoch) {
            return stalePhase(session);
        }
        if (session.state != OwnedBossSessionAuthority.State.ACTIVE) {
            return invalidState(session);
        }
        return applied(session);
    }

    /**
     * Empty alike for a wrong producer, a tombstoned session or an unknown id, so another
     * producer's session is never exposed.
     */
    Optional<OwnedBossSessionAuthority.SessionView> view(ResourceLocation producerId, UUID sessionId) {
        Lookup lookup = lookup(producerId, sessionId);
        return lookup.result == OwnedBossSessionAuthority.CommandResult.APPLIED
                ? Optional.of(lookup.session.view()) : Optional.empty();
    }

    List<OwnedBossSessionAuthority.SessionView> sessions(ResourceLocation producerId) {
        return this.sessions.values().stream()
                .filter(session -> session.producerId.equals(producerId))
                .map(MutableSession::view)
                .toList();
    }

    List<OwnedBossSessionAuthority.SessionView> allSessions() {
        return this.sessions.values().stream().map(MutableSession::view).toList();
    }

    /**
     * Returns false only when there are no tombstones, and true otherwise, even if none expired.
     * Each call decrements every tombstone and removes those that reach 0. A fresh tombstone
     * passes through 1199 down to 1 and is removed on the 1200th call.
     */
    boolean tickTombstones() {
        if (this.tombstones.isEmpty()) {
            return false;
        }
        Iterator<Map.Entry<UUID, Tombstone>> iterator = this.tombstones.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Tombstone> entry = iterator.next();
            Tombstone tombstone = entry.getValue();
            int remaining = tombstone.remainingGraceTicks - 1;
            if (remaining <= 0) {
                iterator.remove();
            } else {
                entry.setValue(tombstone.withRemaining(remaining));
            }
        }
        return true;
    }

    int tombstoneCount() {
        return this.tombstones.size();
    }

    /**
     * Copies field values into records, so later commands do not alter a list already handed out
     * for saving.
     */
    List<PersistedSession> persistedSessions() {
        List<PersistedSession> result = new ArrayList<>(this.sessions.size());
        for (MutableSession session : this.sessions.values()) {
            result.add(new PersistedSession(session.sessionId, session.producerId,
                    session.definitionId, session.subject, session.state, session.revision,
                    session.phaseId, session.phaseEpoch, session.body));
        }
        return result;
    }

    /**
     * List.copyOf gives an unmodifiable copy in insertion order.
     */
    List<Tombstone> persistedTombstones() {
        return List.copyOf(this.tombstones.values());
    }

    /**
     * TERMINAL entries and ids that are already present are ignored, so the first restored copy of
     * an id wins. A negative revision is clamped to 0. Phase and body consistency is checked by
     * the caller (readSession), not here.
     */
    void restore(PersistedSession persisted) {
        if (persisted.state == OwnedBossSessionAuthority.State.TERMINAL
                || this.sessions.containsKey(persisted.sessionId)) {
            return;
        }
        this.sessions.put(persisted.sessionId, new MutableSession(
                persisted.sessionId, persisted.producerId, persisted.definitionId, persisted.subject,
                persisted.state, Math.max(0L, persisted.revision), persisted.phaseId,
                persisted.phaseEpoch, persisted.body));
    }

    /**
     * Expired tombstones and ids held by a live session are skipped. A repeated id replaces the
     * stored tombstone but keeps its original eviction position.
     */
    void restore(Tombstone tombstone) {
        if (tombstone.remainingGraceTicks <= 0 || this.sessions.containsKey(tombstone.sessionId)) {
            return;
        }
        this.tombstones.put(tombstone.sessionId, tombstone);
        evictOverflow();
    }

    /**
     * Live sessions take precedence over tombstones. A producer mismatch returns WRONG_PRODUCER
     * with no session attached, so callers never see another producer's view. A tombstone of the
     * same producer gives ALREADY_TERMINAL, also without a view.
     */
    private Lookup lookup(ResourceLocation producerId, UUID sessionId) {
        MutableSession session = this.sessions.get(sessionId);
        if (session != null) {
            return session.producerId.equals(producerId)
                    ? new Lookup(OwnedBossSessionAuthority.CommandResult.APPLIED, session, null)
                    : new Lookup(OwnedBossSessionAuthority.CommandResult.WRONG_PRODUCER, null, null);
        }
        Tombstone tombstone = this.tombstones.get(sessionId);
        if (tombstone != null) {
            return tombstone.producerId.equals(producerId)
                    ? new Lookup(OwnedBossSessionAuthority.CommandResult.ALREADY_TERMINAL, null, tombstone)
                    : new Lookup(OwnedBossSessionAuthority.CommandResult.WRONG_PRODUCER, null, tombstone);
        }
        return new Lookup(OwnedBossSessionAuthority.CommandResult.SESSION_NOT_FOUND_OR_EXPIRED,
                null, null);
    }

    /**
     * Caps the map at 4096 by removing the earliest-inserted entry. When a 4097th tombstone is
     * added, the oldest one goes, and its id then answers SESSION_NOT_FOUND_OR_EXPIRED instead of
     * ALREADY_TERMINAL.
     */
    private void evictOverflow() {
        while (this.tombstones.size() > 4096) {
            Iterator<UUID> iterator = this.tombstones.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    private static OwnedBossSessionAuthority.CommandOutcome applied(MutableSession session) {
        return new OwnedBossSessionAuthority.CommandOutcome(
                OwnedBossSessionAuthority.CommandResult.APPLIED, session.view());
    }

    private static OwnedBossSessionAuthority.CommandOutcome staleRevision(MutableSession session) {
        return new OwnedBossSessionAuthority.CommandOutcome(
                OwnedBossSessionAuthority.CommandResult.STALE_REVISION, session.view());
    }

    private static OwnedBossSessionAuthority.CommandOutcome stalePhase(MutableSession session) {
        return new OwnedBossSessionAuthority.CommandOutcome(
                OwnedBossSessionAuthority.CommandResult.STALE_PHASE, session.view());
    }

    private static OwnedBossSessionAuthority.CommandOutcome bodyMismatch(MutableSession session) {
        return new OwnedBossSessionAuthority.CommandOutcome(
                OwnedBossSessionAuthority.CommandResult.BODY_MISMATCH, session.view());
    }

    private static OwnedBossSessionAuthority.CommandOutcome invalidState(MutableSession session) {
        return new OwnedBossSessionAuthority.CommandOutcome(
                OwnedBossSessionAuthority.CommandResult.INVALID_STATE, session.view());
    }

    record Opened(UUID sessionId, OwnedBossSessionAuthority.SessionView view) {}
    record CloseValidation(OwnedBossSessionAuthority.CommandResult result,
                           OwnedBossSessionAuthority.SessionView view) {}
    /**
     * Immutable: tickTombstones replaces each entry through withRemaining instead of changing it
     * in place.
     */
    record Tombstone(UUID sessionId, ResourceLocation producerId, long terminalRevision,
                     int remainingGraceTicks) {
        Tombstone withRemaining(int remaining) {
            return new Tombstone(this.sessionId, this.producerId, this.terminalRevision, remaining);
        }
    }

    /**
     * Flat snapshot used for saving and restoring. A session that was never activated has a null
     * phaseId and body and a phaseEpoch of -1.
     */
    record PersistedSession(UUID sessionId, ResourceLocation producerId, ResourceLocation definitionId,
                            OwnedBossSessionAuthority.AudienceSubject subject,
                            OwnedBossSessionAuthority.State state, long revision,
                            ResourceLocation phaseId, long phaseEpoch,
                            OwnedBossSessionAuthority.Body body) {}

    /**
     * The id, producer, definition and subject are fixed when the session is created. Only the
     * store's command methods change the remaining fields. Callers receive SessionView snapshots
     * from view(), never this object.
     */
    private static final class MutableSession {
        private final UUID sessionId;
        private final ResourceLocation producerId;
        private final ResourceLocation definitionId;
        private final OwnedBossSessionAuthority.AudienceSubject subject;
        private OwnedBossSessionAuthority.State state;
        private long revision;
        private ResourceLocation phaseId;
        private long phaseEpoch;
        private OwnedBossSessionAuthority.Body body;

        private MutableSession(UUID sessionId, ResourceLocation producerId, ResourceLocation definitionId,
                OwnedBossSessionAuthority.AudienceSubject subject,
                OwnedBossSessionAuthority.State state, long revision,
                ResourceLocation phaseId, long phaseEpoch,
                OwnedBossSessionAuthority.Body body) {
            this.sessionId = sessionId;
            this.producerId = producerId;
            this.definitionId = definitionId;
            this.subject = subject;
            this.state = state;
            this.revision = revision;
            this.phaseId = phaseId;
            this.phaseEpoch = phaseEpoch;
            this.body = body;
        }

        private OwnedBossSessionAuthority.SessionView view() {
            return new OwnedBossSessionAuthority.SessionView(
                    this.sessionId, this.producerId, this.definitionId, this.subject, this.state,
                    this.revision, this.phaseId, this.phaseEpoch, this.body);
        }
    }

    /**
     * The session is null unless the result is APPLIED, so outcome() and view() give a null view
     * for every failure and for ALREADY_TERMINAL.
     */
    private record Lookup(OwnedBossSessionAuthority.CommandResult result,
                          MutableSession session, Tombstone tombstone) {
        OwnedBossSessionAuthority.CommandOutcome outcome() {
            return new OwnedBossSessionAuthority.CommandOutcome(this.result, view());
        }

        OwnedBossSessionAuthority.SessionView view() {
            return this.session == null ? null : this.session.view();
        }
    }
}
