/*
 * Keeps fast-travel access state as saved data in the overworld's data storage under one file id,
 * so every level shares one instance. Party ledgers (discovered, unlocked) and player ledgers
 * (known, visited) are compound tags mapping a serialized location key to true. Each successful
 * addition calls setDirty so the change is written on save. Read methods never create entries;
 * only adding methods build missing party or player records.
 */
package com.elneren.megacore.travel;

import com.elneren.megacore.location.LocationKey;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Stores discovered and unlocked locations per party, and known and visited locations per player. */
public final class FastTravelWorldData extends SavedData {
    private static final String FILE_ID = "megacore_location_access";
    private static final String PARTIES = "parties";
    private static final String DISCOVERED = "discovered";
    private static final String UNLOCKED = "unlocked";
    /**
     * Applies to each ledger: a full party ledger refuses new keys by returning false, while a
     * full personal ledger throws.
     */
    public static final int MAX_LOCATIONS_PER_PARTY = 256;

    private final CompoundTag parties;
    /**
     * Not final because load replaces it with the stored tag.
     */
    private CompoundTag personal = new CompoundTag();

    private FastTravelWorldData() {
        this(new CompoundTag());
    }

    private FastTravelWorldData(CompoundTag parties) {
        this.parties = parties;
    }

    /**
     * Resolves through the server's overworld regardless of which level is passed. The factory
     * creates empty data when no file exists and uses load otherwise.
     */
    public static FastTravelWorldData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(FastTravelWorldData::new, FastTravelWorldData::load), FILE_ID);
    }

    public boolean discover(UUID partyId, LocationKey key) {
        return add(partyId, DISCOVERED, key);
    }

    public boolean isKnown(UUID player, LocationKey key) {
        return personalLedger(player, "known").getBoolean(key.serialized());
    }

    public boolean hasVisited(UUID player, LocationKey key) {
        return personalLedger(player, "visited").getBoolean(key.serialized());
    }

    public boolean learn(UUID player, LocationKey key) {
        return addPersonal(player, "known", key);
    }

    /**
     * Also marks the location known, and returns only whether "visited" was newly added. If the
     * known ledger is full, learn throws before the visit is recorded.
     */
    public boolean visit(UUID player, LocationKey key) {
        learn(player, key);
        return addPersonal(player, "visited", key);
    }

    private CompoundTag personalLedger(UUID player, String field) {
        // For an absent player or field this yields an empty tag not attached to personal, so it
        // is only read, never written.
        return personal.getCompound(player.toString()).getCompound(field);
    }

    private boolean addPersonal(UUID player, String field, LocationKey key) {
        if (personalLedger(player, field).getBoolean(key.serialized())) {
            return false;
        }
        // Builds the player record and field lazily, since the tags personalLedger returns for
        // missing entries are detached.
        if (!personal.contains(player.toString())) {
            personal.put(player.toString(), new CompoundTag());
        }
        CompoundTag record = personal.getCompound(player.toString());
        if (!record.contains(field)) {
            record.put(field, new CompoundTag());
        }
        CompoundTag ledger = record.getCompound(field);
        if (ledger.size() >= MAX_LOCATIONS_PER_PARTY) {
            throw new IllegalStateException("Personal location ledger is full");
        }
        ledger.putBoolean(key.serialized(), true);
        setDirty();
        return true;
    }

    public boolean unlock(UUID partyId, LocationKey key) {
        return add(partyId, UNLOCKED, key);
    }

    public boolean isDiscovered(UUID partyId, LocationKey key) {
        return ledger(partyId, DISCOVERED, false).getBoolean(key.serialized());
    }

    public boolean isUnlocked(UUID partyId, LocationKey key) {
        return ledger(partyId, UNLOCKED, false).getBoolean(key.serialized());
    }

    public List<LocationKey> discovered(UUID partyId) {
        // Keys for which LocationKey.parse returns null are skipped.
        return ledger(partyId, DISCOVERED, false).getAllKeys().stream()
                .map(LocationKey::parse).filter(Objects::nonNull).toList();
    }

    /**
     * A duplicate or a full ledger returns false without marking the data dirty.
     */
    private boolean add(UUID partyId, String ledgerName, LocationKey key) {
        CompoundTag ledger = ledger(partyId, ledgerName, true);
        String serialized = key.serialized();
        if (ledger.getBoolean(serialized)) {
            return false;
        }
        if (ledger.size() >= MAX_LOCATIONS_PER_PARTY) {
            return false;
        }
        ledger.putBoolean(serialized, true);
        setDirty();
        return true;
    }

    /**
     * With create false, a missing party or ledger yields a detached empty compound, so queries do
     * not add empty records to the saved data.
     */
    private CompoundTag ledger(UUID partyId, String ledgerName, boolean create) {
        String partyKey = partyId.toString();
        if (!parties.contains(partyKey)) {
            if (!create) {
                return new CompoundTag();
            }
            parties.put(partyKey, new CompoundTag());
        }
        CompoundTag party = parties.getCompound(partyKey);
        if (!party.contains(ledgerName)) {
            if (!create) {
                return new CompoundTag();
            }
            party.put(ledgerName, new CompoundTag());
        }
        return party.getCompound(ledgerName);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Copies, so the tag handed to the save path is not the live state.
        tag.put(PARTIES, parties.copy());
        tag.put("personal", personal.copy());
        return tag;
    }

    private static FastTravelWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        // Sections missing from older or empty saves read as empty compounds.
        FastTravelWorldData data = new FastTravelWorldData(tag.getCompound(PARTIES));
        data.personal = tag.getCompound("personal");
        return data;
    }
}
