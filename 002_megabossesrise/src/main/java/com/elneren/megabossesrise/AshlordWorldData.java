/*
 * Persists the Ashlord encounter for one server level under a single saved-data key: arena
 * placement, real and test victories, the report and researcher flags, the live boss UUID and
 * position, corpse ledgers and populated points. get loads or creates the record and refuses to
 * return one whose load failed. load checks every field and keeps the first failure instead of
 * throwing, so save also refuses to write that record back. finish, resetTest, finishCorpse and
 * observeMissing are the mutators, and acceptsBoss and acceptsCorpse decide which entity UUIDs
 * count as the live body or as a rewardable corpse.
 */
package com.elneren.megabossesrise;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** One ledger for the singleton, its body, its report, and its generated point. */
final class AshlordWorldData extends SavedData {
    boolean arenaPlaced;
    boolean defeated;
    boolean reported;
    boolean researcherArrived;
    boolean testEncounter;
    boolean testDefeated;
    UUID boss;
    BlockPos bossPosition;
    /**
     * Not saved, so it restarts at zero after every load.
     */
    int missingSeconds;
    /**
     * Holds only non-negative points, because load rejects negatives.
     */
    final Set<Integer> populated = new HashSet<>();
    final Set<UUID> corpses = new HashSet<>();
    /**
     * Always a subset of corpses: load rejects any other ledger and finishCorpse only adds known
     * corpses.
     */
    final Set<UUID> spentCorpses = new HashSet<>();
    /**
     * Failure captured by load; while set, get and save both throw.
     */
    private RuntimeException invalid;

    static AshlordWorldData get(ServerLevel level) {
        AshlordWorldData data = level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(AshlordWorldData::new, AshlordWorldData::load), "megabossesrise_ashlord");
        // The storage keeps the broken instance cached, so every later get throws again rather
        // than falling back to a fresh empty record.
        data.requireValid();
        return data;
    }

    void requireValid() {
        if (invalid != null) throw new IllegalStateException("Invalid saved Ashlord encounter", invalid);
    }

    static AshlordWorldData load(CompoundTag tag, HolderLookup.Provider lookup) {
        AshlordWorldData d = new AshlordWorldData();
        try {
            // A tag with no version reads as 0 and is rejected.
            if (tag.getInt("version") != 1) throw new IllegalArgumentException("Unknown Ashlord version");
            // The five flags must be present as bytes; testDefeated is optional and reads false
            // when absent.
            for (String field : List.of("arena", "defeated", "reported", "researcher", "testEncounter"))
                if (!tag.contains(field, Tag.TAG_BYTE)) throw new IllegalArgumentException("Missing " + field);
            if (!tag.contains("populated", Tag.TAG_INT_ARRAY)) throw new IllegalArgumentException("Missing expedition population ledger");
            d.arenaPlaced = tag.getBoolean("arena"); d.defeated = tag.getBoolean("defeated");
            d.reported = tag.getBoolean("reported"); d.researcherArrived = tag.getBoolean("researcher");
            d.testEncounter = tag.getBoolean("testEncounter"); d.testDefeated = tag.getBoolean("testDefeated");
            d.boss = tag.hasUUID("boss") ? tag.getUUID("boss") : null;
            // An absent ledger is allowed and reads as empty; only a present non-list tag is
            // rejected.
            for (String field : List.of("corpses", "spentCorpses"))
                if (tag.contains(field) && !tag.contains(field, Tag.TAG_LIST))
                    throw new IllegalArgumentException("Invalid corpse ledger: " + field);
            // A malformed UUID string makes fromString throw, which the catch below records.
            for (Tag corpse : tag.getList("corpses", Tag.TAG_STRING)) d.corpses.add(UUID.fromString(corpse.getAsString()));
            for (Tag corpse : tag.getList("spentCorpses", Tag.TAG_STRING)) d.spentCorpses.add(UUID.fromString(corpse.getAsString()));
            // For example, spent {A} with corpses {} fails, since a body is spent only after it
            // was recorded as a corpse.
            if (!d.corpses.containsAll(d.spentCorpses)) throw new IllegalArgumentException("Spent corpse without a confirmed victory");
            d.bossPosition = tag.contains("bossPosition", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("bossPosition")) : null;
            if (d.boss != null && d.bossPosition == null) throw new IllegalArgumentException("Missing boss position");
            // Only a real victory counts here; testDefeated alone does not satisfy it.
            if (d.reported && !d.defeated) throw new IllegalArgumentException("Report without a real victory");
            for (int point : tag.getIntArray("populated")) {
                if (point < 0) throw new IllegalArgumentException("Invalid point");
                d.populated.add(point);
            }
        } catch (RuntimeException failure) { d.invalid = failure; }
        return d;
    }

    boolean finished() { return defeated || testDefeated; }

    void finish() {
        // A test run sets only testDefeated, which resetTest can clear; the real defeated flag is
        // never cleared here.
        if (testEncounter) testDefeated = true; else defeated = true;
        // Moving the body into corpses makes acceptsBoss reject it from now on and acceptsCorpse
        // accept it until finishCorpse.
        if (boss != null) corpses.add(boss);
        boss = null; missingSeconds = 0; setDirty();
    }

    boolean resetTest() {
        // Refuses after a real victory or when no test victory is pending.
        if (defeated || !testDefeated) return false;
        testDefeated = false; setDirty(); return true;
    }

    boolean acceptsBoss(UUID body) {
        // For example, with boss null and no victory, a new UUID is accepted; once a boss is
        // recorded, only that same UUID is accepted.
        return !corpses.contains(body) && !finished() && (boss == null || boss.equals(body));
    }
    boolean acceptsCorpse(UUID body) { return corpses.contains(body) && !spentCorpses.contains(body); }

    void finishCorpse(UUID body) {
        // add returns false for a duplicate, so repeated calls do not mark the data dirty.
        if (corpses.contains(body) && spentCorpses.add(body)) setDirty();
    }

    /**
     * Counts consecutive calls made while entities are loaded: the tenth clears the boss and
     * returns true, and a call with entities unloaded restarts the count.
     */
    boolean observeMissing(boolean entitiesLoaded) {
        if (!entitiesLoaded) { missingSeconds = 0; return false; }
        if (++missingSeconds < 10) return false;
        boss = null; missingSeconds = 0; setDirty(); return true;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        // Stops a failed load from being overwritten with default values.
        requireValid(); tag.putInt("version", 1); tag.putBoolean("arena", arenaPlaced);
        tag.putBoolean("defeated", defeated); tag.putBoolean("reported", reported); tag.putBoolean("researcher", researcherArrived);
        tag.putBoolean("testEncounter", testEncounter); tag.putBoolean("testDefeated", testDefeated);
        if (boss != null) tag.putUUID("boss", boss);
        if (bossPosition != null) tag.putLong("bossPosition", bossPosition.asLong());
        // Sorting keeps the saved order the same for the same contents.
        ListTag dead = new ListTag(); corpses.stream().sorted().forEach(id -> dead.add(StringTag.valueOf(id.toString())));
        tag.put("corpses", dead);
        ListTag spent = new ListTag(); spentCorpses.stream().sorted().forEach(id -> spent.add(StringTag.valueOf(id.toString())));
        tag.put("spentCorpses", spent);
        tag.putIntArray("populated", populated.stream().sorted().mapToInt(Integer::intValue).toArray());
        return tag;
    }
}
