/*
 * Persists the boss session store in the overworld's saved data by turning each live session and
 * each close tombstone into NBT compound lists and back. get returns the instance held by the
 * overworld's data storage, which either loads it from the saved file through load or starts it
 * empty; callers then work on store() directly. Sessions are restored before tombstones, so the
 * store drops any tombstone whose id matches a live session. An entry that fails to parse is
 * logged and skipped, and the rest of the file still loads.
 */
package com.elneren.megacore.boss;

import com.elneren.megacore.MegaCore;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

final class OwnedBossSessionData extends SavedData {
    /**
     * The data storage files this object under this name, so changing it makes existing worlds
     * start with an empty store.
     */
    private static final String FILE_ID = "megacore_owned_boss_sessions";
    private static final String SESSIONS = "sessions";
    private static final String TOMBSTONES = "terminal_tombstones";
    /**
     * load builds a fresh store and passes it in, while the no-argument constructor starts with an
     * empty one.
     */
    private final OwnedBossSessionStore store;

    private OwnedBossSessionData() {
        this(new OwnedBossSessionStore());
    }

    private OwnedBossSessionData(OwnedBossSessionStore store) {
        this.store = store;
    }

    /**
     * computeIfAbsent returns the instance already cached under FILE_ID. Otherwise the factory
     * reads the file through load, or builds an empty object when there is no file.
     */
    static OwnedBossSessionData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(OwnedBossSessionData::new, OwnedBossSessionData::load),
                FILE_ID);
    }

    OwnedBossSessionStore store() {
        return this.store;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Tombstones keep their remaining grace ticks, so after a restart the countdown continues
        // from where it stopped instead of starting again at full length.
        ListTag sessions = new ListTag();
        for (OwnedBossSessionStore.PersistedSession session : this.store.persistedSessions()) {
            sessions.add(writeSession(session));
        }
        tag.put(SESSIONS, sessions);
        ListTag tombstones = new ListTag();
        for (OwnedBossSessionStore.Tombstone tombstone : this.store.persistedTombstones()) {
            CompoundTag encoded = new CompoundTag();
            encoded.putUUID("session_id", tombstone.sessionId());
            encoded.putString("producer_id", tombstone.producerId().toString());
            encoded.putLong("terminal_revision", tombstone.terminalRevision());
            encoded.putInt("remaining_grace_ticks", tombstone.remainingGraceTicks());
            tombstones.add(encoded);
        }
        tag.put(TOMBSTONES, tombstones);
        return tag;
    }

    /**
     * getList gives an empty list when a key is missing, so a file without sessions or tombstones
     * yields an empty store. A tombstone without a session_id is skipped with no log entry, and
     * one with an unparsable producer id is logged.
     */
    private static OwnedBossSessionData load(CompoundTag tag, HolderLookup.Provider registries) {
        OwnedBossSessionStore store = new OwnedBossSessionStore();
        ListTag sessions = tag.getList(SESSIONS, Tag.TAG_COMPOUND);
        for (int index = 0; index < sessions.size(); index++) {
            readSession(sessions.getCompound(index), store);
        }
        ListTag tombstones = tag.getList(TOMBSTONES, Tag.TAG_COMPOUND);
        for (int index = 0; index < tombstones.size(); index++) {
            CompoundTag encoded = tombstones.getCompound(index);
            try {
                ResourceLocation producerId = ResourceLocation.parse(encoded.getString("producer_id"));
                if (encoded.hasUUID("session_id")) {
                    store.restore(new OwnedBossSessionStore.Tombstone(encoded.getUUID("session_id"), producerId,
                            encoded.getLong("terminal_revision"), encoded.getInt("remaining_grace_ticks")));
                }
            } catch (RuntimeException exception) {
                MegaCore.LOGGER.warn("Ignoring invalid owned boss tombstone", exception);
            }
        }
        return new OwnedBossSessionData(store);
    }

    /**
     * Phase and body keys are written only when they are set, so an OPEN session that was never
     * activated has neither. readSession reads their absence back as null.
     */
    private static CompoundTag writeSession(OwnedBossSessionStore.PersistedSession session) {
        CompoundTag encoded = new CompoundTag();
        encoded.putUUID("session_id", session.sessionId());
        encoded.putString("producer_id", session.producerId().toString());
        encoded.putString("definition_id", session.definitionId().toString());
        encoded.putString("state", session.state().name());
        encoded.putLong("revision", session.revision());
        writeSubject(encoded, session.subject());
        if (session.phaseId() != null) {
            encoded.putString("phase_id", session.phaseId().toString());
            encoded.putLong("phase_epoch", session.phaseEpoch());
        }
        if (session.body() != null) {
            encoded.putString("body_dimension", session.body().dimension().location().toString());
            encoded.putUUID("body_uuid", session.body().entityId());
        }
        return encoded;
    }

    private static void readSession(CompoundTag encoded, OwnedBossSessionStore store) {
        try {
            // An entry without an id is dropped with no log entry. Any other parse failure, such
            // as a bad resource location or an unknown state name passed to valueOf, throws and
            // reaches the catch below.
            if (!encoded.hasUUID("session_id")) {
                return;
            }
            UUID sessionId = encoded.getUUID("session_id");
            ResourceLocation producerId = ResourceLocation.parse(encoded.getString("producer_id"));
            ResourceLocation definitionId = ResourceLocation.parse(encoded.getString("definition_id"));
            OwnedBossSessionAuthority.State state = OwnedBossSessionAuthority.State.valueOf(
                    encoded.getString("state"));
            OwnedBossSessionAuthority.AudienceSubject subject = readSubject(encoded);
            ResourceLocation phaseId = encoded.contains("phase_id")
                    ? ResourceLocation.parse(encoded.getString("phase_id")) : null;
            OwnedBossSessionAuthority.Body body = null;
            if (encoded.contains("body_dimension") && encoded.hasUUID("body_uuid")) {
                ResourceLocation dimension = ResourceLocation.parse(encoded.getString("body_dimension"));
                body = new OwnedBossSessionAuthority.Body(
                        ResourceKey.create(Registries.DIMENSION, dimension), encoded.getUUID("body_uuid"));
            }
            // Every transition out of OPEN sets both a phase and a body, so a non-OPEN entry that
            // lacks either is discarded.
            if (state != OwnedBossSessionAuthority.State.OPEN && (phaseId == null || body == null)) {
                return;
            }
            // phaseEpoch falls back to -1 when there is no phase, which is the value open assigns.
            // The store's restore also clamps a negative revision to 0.
            store.restore(new OwnedBossSessionStore.PersistedSession(
                    sessionId,
                    producerId,
                    definitionId,
                    subject,
                    state,
                    encoded.getLong("revision"),
                    phaseId,
                    phaseId == null ? -1L : encoded.getLong("phase_epoch"),
                    body));
        } catch (RuntimeException exception) {
            MegaCore.LOGGER.warn("Ignoring invalid owned boss session", exception);
        }
    }

    /**
     * The kind is always written first so readSubject can choose the constructor. A World subject
     * carries no further keys.
     */
    private static void writeSubject(CompoundTag encoded, OwnedBossSessionAuthority.AudienceSubject subject) {
        encoded.putString("subject_kind", subject.kind().name());
        switch (subject) {
            case OwnedBossSessionAuthority.AudienceSubject.World ignored -> {}
            case OwnedBossSessionAuthority.AudienceSubject.Player player ->
                    encoded.putUUID("subject_player", player.playerId());
            case OwnedBossSessionAuthority.AudienceSubject.Party party -> {
                encoded.putString("subject_party_resolver", party.resolverId().toString());
                encoded.putString("subject_party_key", party.partyKey());
            }
        }
    }

    /**
     * Mirrors writeSubject. An unknown kind makes valueOf throw, and readSession catches that and
     * drops the whole session.
     */
    private static OwnedBossSessionAuthority.AudienceSubject readSubject(CompoundTag encoded) {
        return switch (OwnedBossSessionAuthority.SubjectKind.valueOf(encoded.getString("subject_kind"))) {
            case WORLD -> new OwnedBossSessionAuthority.AudienceSubject.World();
            case PLAYER -> new OwnedBossSessionAuthority.AudienceSubject.Player(encoded.getUUID("subject_player"));
            case PARTY -> new OwnedBossSessionAuthority.AudienceSubject.Party(
                    ResourceLocation.parse(encoded.getString("subject_party_resolver")),
                    encoded.getString("subject_party_key"));
        };
    }
}
