/*
 * Keeps a per-player record of private Void Citadel instances in one saved file shared by the
 * whole server. Each player gets a slot number and a layout version, plus optional boss, entrance,
 * return-portal and defeat-exit positions with facings. Every record sits in one compound keyed by
 * player UUID, and `nextSlot` counts up to hand out slots. Every write calls `setDirty` so the
 * storage layer saves the change, and `save`/`load` round-trip the counter and the compound.
 */
package com.elneren.megacataclysm.quest;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Slots come only from `nextSlot++`, so this class never hands the same slot out twice. A slot
 * left behind by `reset` is never reused here.
 */
final class VoidCitadelData extends SavedData {
    private static final String FILE_ID = "megacataclysm_void_citadel_instances";
    private static final String NEXT_SLOT = "next_slot";
    private static final String INSTANCES = "instances";
    private static final String SLOT = "slot";
    private static final String LAYOUT = "layout";
    private static final String BOSS_X = "boss_x";
    private static final String BOSS_Y = "boss_y";
    private static final String BOSS_Z = "boss_z";
    private static final String ENTRANCE_X = "entrance_x";
    private static final String ENTRANCE_Y = "entrance_y";
    private static final String ENTRANCE_Z = "entrance_z";
    private static final String ENTRANCE_OUTWARD = "entrance_outward";
    private static final String RETURN_X = "return_x";
    private static final String RETURN_Y = "return_y";
    private static final String RETURN_Z = "return_z";
    private static final String RETURN_OUTWARD = "return_outward";
    private static final String DEFEAT_EXIT_X = "defeat_exit_x";
    private static final String DEFEAT_EXIT_Y = "defeat_exit_y";
    private static final String DEFEAT_EXIT_Z = "defeat_exit_z";
    private static final String DEFEAT_EXIT_OUTWARD = "defeat_exit_outward";

    /**
     * Maps each lowercase UUID string from `key` to that player's entry compound. `save` writes a
     * copy of it and `load` supplies the compound read from disk.
     */
    private final CompoundTag instances;
    /**
     * The next slot to hand out. Starting from 3, a new player gets slot 3 and this becomes 4.
     */
    private int nextSlot;

    private VoidCitadelData() {
        this(0, new CompoundTag());
    }

    private VoidCitadelData(int nextSlot, CompoundTag instances) {
        // Clamps negative stored counters to 0, so slot numbers handed out are never negative.
        this.nextSlot = Math.max(0, nextSlot);
        this.instances = instances;
    }

    static VoidCitadelData get(ServerLevel level) {
        // Always reads from the overworld's data storage, whichever level is passed in, so every
        // dimension shares one instance table. The no-argument constructor builds a fresh table
        // and `load` rebuilds a saved one.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(VoidCitadelData::new, VoidCitadelData::load),
                FILE_ID
        );
    }

    /**
     * Allocates a slot lazily on first request and marks the data dirty only in that case. Later
     * calls just read the stored value back.
     */
    int slotFor(UUID playerId) {
        CompoundTag entry = ensureEntry(playerId);
        if (!entry.contains(SLOT)) {
            entry.putInt(SLOT, nextSlot++);
            setDirty();
        }
        return entry.getInt(SLOT);
    }

    int layoutVersion(UUID playerId) {
        CompoundTag entry = entry(playerId);
        // A player with no entry, or with an entry that has no layout key, reads as version 0,
        // because `getInt` returns 0 for a missing key.
        return entry == null ? 0 : entry.getInt(LAYOUT);
    }

    void setLayoutVersion(UUID playerId, int version) {
        CompoundTag entry = ensureEntry(playerId);
        // Gives the player a slot if they have none yet, so an entry written here always carries
        // one.
        if (!entry.contains(SLOT)) {
            entry.putInt(SLOT, nextSlot++);
        }
        // Negative versions are stored as 0, the same value `layoutVersion` reports for an unknown
        // player.
        entry.putInt(LAYOUT, Math.max(0, version));
        setDirty();
    }

    void setAnchors(
            UUID playerId,
            BlockPos boss,
            BlockPos entrance,
            Direction entranceOutward,
            BlockPos returnPortal,
            Direction returnOutward
    ) {
        // Like `setLayoutVersion`, this allocates a slot first if needed, then overwrites all four
        // anchor groups together.
        CompoundTag entry = ensureEntry(playerId);
        if (!entry.contains(SLOT)) {
            entry.putInt(SLOT, nextSlot++);
        }
        entry.putInt(BOSS_X, boss.getX());
        entry.putInt(BOSS_Y, boss.getY());
        entry.putInt(BOSS_Z, boss.getZ());
        entry.putInt(ENTRANCE_X, entrance.getX());
        entry.putInt(ENTRANCE_Y, entrance.getY());
        entry.putInt(ENTRANCE_Z, entrance.getZ());
        // Stores the facing as Direction's horizontal index. Reading it back through
        // `from2DDataValue` always yields one of the four horizontal directions.
        entry.putInt(ENTRANCE_OUTWARD, entranceOutward.get2DDataValue());
        entry.putInt(RETURN_X, returnPortal.getX());
        entry.putInt(RETURN_Y, returnPortal.getY());
        entry.putInt(RETURN_Z, returnPortal.getZ());
        entry.putInt(RETURN_OUTWARD, returnOutward.get2DDataValue());
        setDirty();
    }

    BlockPos bossAnchor(UUID playerId) {
        CompoundTag entry = entry(playerId);
        // Returns null unless all three axes are present, so an entry written only partly never
        // produces a position.
        return entry == null
                || !entry.contains(BOSS_X)
                || !entry.contains(BOSS_Y)
                || !entry.contains(BOSS_Z)
                ? null : new BlockPos(entry.getInt(BOSS_X), entry.getInt(BOSS_Y), entry.getInt(BOSS_Z));
    }

    BlockPos entrance(UUID playerId) {
        CompoundTag entry = entry(playerId);
        return entry == null
                || !entry.contains(ENTRANCE_X)
                || !entry.contains(ENTRANCE_Y)
                || !entry.contains(ENTRANCE_Z)
                ? null : new BlockPos(entry.getInt(ENTRANCE_X), entry.getInt(ENTRANCE_Y), entry.getInt(ENTRANCE_Z));
    }

    /**
     * Returns null for a missing entry or missing key; otherwise it decodes the stored horizontal
     * index back to a Direction.
     */
    Direction entranceOutward(UUID playerId) {
        CompoundTag entry = entry(playerId);
        return entry == null || !entry.contains(ENTRANCE_OUTWARD)
                ? null : Direction.from2DDataValue(entry.getInt(ENTRANCE_OUTWARD));
    }

    BlockPos returnPortal(UUID playerId) {
        CompoundTag entry = entry(playerId);
        return entry == null
                || !entry.contains(RETURN_X)
                || !entry.contains(RETURN_Y)
                || !entry.contains(RETURN_Z)
                ? null : new BlockPos(entry.getInt(RETURN_X), entry.getInt(RETURN_Y), entry.getInt(RETURN_Z));
    }

    Direction returnOutward(UUID playerId) {
        CompoundTag entry = entry(playerId);
        return entry == null || !entry.contains(RETURN_OUTWARD)
                ? null : Direction.from2DDataValue(entry.getInt(RETURN_OUTWARD));
    }

    void setDefeatExitPortal(UUID playerId, BlockPos portal, Direction outward) {
        // Unlike the other setters, this one does not allocate a slot, so an entry may exist here
        // without one until `slotFor` is called.
        CompoundTag entry = ensureEntry(playerId);
        entry.putInt(DEFEAT_EXIT_X, portal.getX());
        entry.putInt(DEFEAT_EXIT_Y, portal.getY());
        entry.putInt(DEFEAT_EXIT_Z, portal.getZ());
        entry.putInt(DEFEAT_EXIT_OUTWARD, outward.get2DDataValue());
        setDirty();
    }

    BlockPos defeatExitPortal(UUID playerId) {
        CompoundTag entry = entry(playerId);
        return entry == null
                || !entry.contains(DEFEAT_EXIT_X)
                || !entry.contains(DEFEAT_EXIT_Y)
                || !entry.contains(DEFEAT_EXIT_Z)
                ? null : new BlockPos(
                entry.getInt(DEFEAT_EXIT_X),
                entry.getInt(DEFEAT_EXIT_Y),
                entry.getInt(DEFEAT_EXIT_Z)
        );
    }

    Direction defeatExitOutward(UUID playerId) {
        CompoundTag entry = entry(playerId);
        return entry == null || !entry.contains(DEFEAT_EXIT_OUTWARD)
                ? null : Direction.from2DDataValue(entry.getInt(DEFEAT_EXIT_OUTWARD));
    }

    void reset(UUID playerId) {
        CompoundTag entry = ensureEntry(playerId);
        // Always moves the player to a fresh slot. Then it sets the layout back to 0 and removes
        // every anchor and defeat-exit key, so each position getter returns null until new anchors
        // are set.
        entry.putInt(SLOT, nextSlot++);
        entry.putInt(LAYOUT, 0);
        entry.remove(BOSS_X);
        entry.remove(BOSS_Y);
        entry.remove(BOSS_Z);
        entry.remove(ENTRANCE_X);
        entry.remove(ENTRANCE_Y);
        entry.remove(ENTRANCE_Z);
        entry.remove(ENTRANCE_OUTWARD);
        entry.remove(RETURN_X);
        entry.remove(RETURN_Y);
        entry.remove(RETURN_Z);
        entry.remove(RETURN_OUTWARD);
        entry.remove(DEFEAT_EXIT_X);
        entry.remove(DEFEAT_EXIT_Y);
        entry.remove(DEFEAT_EXIT_Z);
        entry.remove(DEFEAT_EXIT_OUTWARD);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt(NEXT_SLOT, nextSlot);
        // Writes a copy, so the live compound can keep changing while the storage layer serializes
        // this snapshot.
        tag.put(INSTANCES, instances.copy());
        return tag;
    }

    private static VoidCitadelData load(CompoundTag tag, HolderLookup.Provider registries) {
        return new VoidCitadelData(
                tag.getInt(NEXT_SLOT),
                tag.contains(INSTANCES) ? tag.getCompound(INSTANCES) : new CompoundTag()
        );
    }

    /**
     * Creates and stores an empty compound on first access. Callers then change the stored
     * compound in place through the returned reference.
     */
    private CompoundTag ensureEntry(UUID playerId) {
        String key = key(playerId);
        if (!instances.contains(key)) {
            instances.put(key, new CompoundTag());
        }
        return instances.getCompound(key);
    }

    /**
     * The read-only form of `ensureEntry`: it returns null instead of creating an entry, so
     * getters never add records.
     */
    private CompoundTag entry(UUID playerId) {
        String key = key(playerId);
        return instances.contains(key) ? instances.getCompound(key) : null;
    }

    private static String key(UUID playerId) {
        // The lowercase string form of the UUID is the entry key, so `ensureEntry` and `entry`
        // build the same key for the same player.
        return playerId.toString().toLowerCase();
    }
}
