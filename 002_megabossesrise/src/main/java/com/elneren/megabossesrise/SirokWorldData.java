/*
 * Keeps one Sirok boss encounter per level in the vanilla saved-data storage: arena, victory and
 * report flags, the live boss UUID and its position, killed bodies and which of those corpses are
 * used up, and a set of non-negative integer points. get loads or creates the record and then
 * rethrows any load error, so a bad save is kept in invalid and raised on first access and on save
 * instead of inside the loader. finish, resetTest, finishCorpse and observeMissing change state
 * and mark it dirty, while acceptsBoss and acceptsCorpse are read-only checks callers make before
 * acting on an entity.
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

final class SirokWorldData extends SavedData {
    boolean arenaPlaced;
    boolean defeated;
    boolean reported;
    boolean researcherArrived;
    boolean testEncounter;
    boolean testDefeated;
    UUID boss;
    BlockPos bossPosition;
    /**
     * Neither save nor load touches this counter, so it starts again at zero after a reload.
     */
    int missingSeconds;
    /**
     * Saved as a sorted int array, and load rejects any negative entry.
     */
    final Set<Integer> populated = new HashSet<>();
    /**
     * Bodies recorded by finish; spentCorpses must stay a subset of this set, which load enforces.
     */
    final Set<UUID> corpses = new HashSet<>();
    final Set<UUID> spentCorpses = new HashSet<>();
    /**
     * Holds the first failure from load so that get and save can report it later with the cause
     * attached.
     */
    private RuntimeException invalid;
    static SirokWorldData get(ServerLevel level) {
        // The no-argument constructor runs when nothing is stored under this key; otherwise load
        // parses the stored tag.
        SirokWorldData data = level.getDataStorage().computeIfAbsent(
                new Factory<>(SirokWorldData::new, SirokWorldData::load),
                "megabossesrise_sirok");
        data.requireValid();
        return data;
    }

    void requireValid() {
        if (invalid != null) {
            throw new IllegalStateException("Invalid saved Sirok encounter", invalid);
        }
    }

    /**
     * Any RuntimeException, including a malformed UUID string, is caught and stored, so this
     * returns a partly filled record rather than throwing.
     */
    static SirokWorldData load(CompoundTag tag, HolderLookup.Provider lookup) {
        var d = new SirokWorldData();
        try {
            // getInt gives 0 for an absent key, so a tag with no version also fails here.
            if (tag.getInt("version") != 1)
                throw new IllegalArgumentException("Unknown Sirok version");
            // These five flags are required, but testDefeated is optional and reads as false when
            // absent.
            for (String field : List.of("arena", "defeated", "reported", "researcher", "testEncounter"))
                if (!tag.contains(field, Tag.TAG_BYTE)) throw new IllegalArgumentException("Missing " + field);
            if (!tag.contains("populated", Tag.TAG_INT_ARRAY))
                throw new IllegalArgumentException("Missing expedition population ledger");
            d.arenaPlaced = tag.getBoolean("arena");
            d.defeated = tag.getBoolean("defeated");
            d.reported = tag.getBoolean("reported");
            d.researcherArrived = tag.getBoolean("researcher");
            d.testEncounter = tag.getBoolean("testEncounter");
            d.testDefeated = tag.getBoolean("testDefeated");
            d.boss = tag.hasUUID("boss") ? tag.getUUID("boss") : null;
            // Either ledger may be absent and then loads as empty, but a present value of any
            // non-list type is rejected.
            for (String field : List.of("corpses", "spentCorpses"))
                if (tag.contains(field) && !tag.contains(field, Tag.TAG_LIST))
                    throw new IllegalArgumentException("Invalid corpse ledger: " + field);
            for (var corpse : tag.getList("corpses", Tag.TAG_STRING)) d.corpses.add(UUID.fromString(corpse.getAsString()));
            for (var corpse : tag.getList("spentCorpses", Tag.TAG_STRING)) d.spentCorpses.add(UUID.fromString(corpse.getAsString()));
            if (!d.corpses.containsAll(d.spentCorpses))
                throw new IllegalArgumentException("Spent corpse without a confirmed victory");
            d.bossPosition = tag.contains("bossPosition", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("bossPosition")) : null;
            if (d.boss != null && d.bossPosition == null)
                throw new IllegalArgumentException("Missing boss position");
            // Only a real victory allows a report; testDefeated alone does not count.
            if (d.reported && !d.defeated) throw new IllegalArgumentException("Report without a real victory");
            for (int point : tag.getIntArray("populated")) {
                if (point < 0) throw new IllegalArgumentException("Invalid point");
                d.populated.add(point);
            }
        } catch (RuntimeException failure) {
            d.invalid = failure;
        }
        return d;
    }

    boolean finished() { return defeated || testDefeated; }

    /**
     * Credits the test flag during a test encounter and the real flag otherwise, and it moves the
     * boss UUID into corpses so acceptsBoss rejects that body from then on.
     */
    void finish() {
        if (testEncounter) testDefeated = true;
        else defeated = true;
        if (boss != null) corpses.add(boss);
        boss = null;
        missingSeconds = 0;
        setDirty();
    }

    /**
     * Returns true only when a test victory exists and no real one, so a real win can never be
     * undone through this path.
     */
    boolean resetTest() {
        if (defeated || !testDefeated) return false;
        testDefeated = false;
        setDirty();
        return true;
    }

    /**
     * With no boss set, any body that is not a corpse is accepted before the fight ends, for
     * example a fresh UUID while both victory flags are false; once a boss is set, only that same
     * UUID passes.
     */
    boolean acceptsBoss(UUID body) {
        return !corpses.contains(body) && !finished() && (boss == null || boss.equals(body));
    }

    boolean acceptsCorpse(UUID body) { return corpses.contains(body) && !spentCorpses.contains(body); }

    void finishCorpse(UUID body) {
        // Set.add returns false for a body already spent, so repeated calls do not mark the data
        // dirty again.
        if (corpses.contains(body) && spentCorpses.add(body)) setDirty();
    }

    /**
     * Counts consecutive calls made while entities are loaded: the first nine return false and the
     * tenth clears the boss and returns true; a call with entities unloaded resets the count.
     */
    boolean observeMissing(boolean entitiesLoaded) {
        if (!entitiesLoaded) {
            missingSeconds = 0;
            return false;
        }
        if (++missingSeconds < 10) return false;
        boss = null;
        missingSeconds = 0;
        setDirty();
        return true;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        // Throws instead of writing the partly read state of a record whose load failed.
        requireValid();
        tag.putInt("version", 1);
        tag.putBoolean("arena", arenaPlaced);
        tag.putBoolean("defeated", defeated);
        tag.putBoolean("reported", reported);
        tag.putBoolean("researcher", researcherArrived);
        tag.putBoolean("testEncounter", testEncounter);
        tag.putBoolean("testDefeated", testDefeated);
        if (boss != null) tag.putUUID("boss", boss);
        if (bossPosition != null) tag.putLong("bossPosition", bossPosition.asLong());
        var dead = new ListTag();
        // Sorting the UUIDs gives the same list order on every save.
        corpses.stream().sorted().forEach(id -> dead.add(StringTag.valueOf(id.toString())));
        tag.put("corpses", dead);
        var spent = new ListTag();
        spentCorpses.stream().sorted().forEach(id -> spent.add(StringTag.valueOf(id.toString())));
        tag.put("spentCorpses", spent);
        tag.putIntArray("populated", populated.stream().sorted().mapToInt(Integer::intValue).toArray());
        return tag;
    }
}
