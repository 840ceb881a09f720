/*
 * Stores per-player arena state in one saved-data record kept on the overworld: a numbered slot, a
 * layout version, and positions plus facings for the boss, reward, entrance, return portal and
 * defeat exit. Each player gets a compound inside the instances tag, keyed by UUID string. Setters
 * create that compound on demand and mark the record dirty. Getters return null or 0 when the
 * entry or a key is absent. Slots come from a counter that only goes up, so a reset never hands a
 * player an earlier slot back.
 */
package com.elneren.megacataclysm.quest;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class AshenArenaData extends SavedData {
    /**
     * Name of the saved-data file; all dimensions share it because get always reads through the
     * overworld.
     */
    private static final String FILE_ID = "megacataclysm_ashen_arena_instances";
    private static final String NEXT_SLOT = "next_slot";
    private static final String INSTANCES = "instances";
    private static final String SLOT = "slot";
    private static final String LAYOUT = "layout";
    private static final String BOSS_X = "boss_x", BOSS_Y = "boss_y", BOSS_Z = "boss_z";
    private static final String REWARD_X = "reward_x", REWARD_Y = "reward_y", REWARD_Z = "reward_z";
    private static final String ENTRANCE_X = "entrance_x", ENTRANCE_Y = "entrance_y", ENTRANCE_Z = "entrance_z";
    private static final String ENTRANCE_OUTWARD = "entrance_outward";
    private static final String RETURN_X = "return_x", RETURN_Y = "return_y", RETURN_Z = "return_z";
    private static final String RETURN_OUTWARD = "return_outward";
    private static final String DEFEAT_EXIT_X = "defeat_exit_x", DEFEAT_EXIT_Y = "defeat_exit_y",
            DEFEAT_EXIT_Z = "defeat_exit_z";
    private static final String DEFEAT_EXIT_OUTWARD = "defeat_exit_outward";

    /**
     * One child compound per player, keyed by key(playerId); writes to a child returned by
     * getCompound land here because the stored tag itself is returned.
     */
    private final CompoundTag instances;
    /**
     * Next slot number to hand out; it is incremented on every allocation and is never decremented
     * or reused.
     */
    private int nextSlot;

    private AshenArenaData() {
        this(0, new CompoundTag());
    }

    private AshenArenaData(int nextSlot, CompoundTag instances) {
        // Clamps a negative value read from disk to 0 so slot numbers start non-negative.
        this.nextSlot = Math.max(0, nextSlot);
        this.instances = instances;
    }

    /**
     * computeIfAbsent loads the record with load when the file exists, or builds an empty one; the
     * passed level only supplies the server.
     */
    static AshenArenaData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(new Factory<>(
                AshenArenaData::new, AshenArenaData::load), FILE_ID);
    }

    /**
     * Allocates a slot lazily on first use. Example: with nextSlot 3, a new player gets 3 and the
     * counter becomes 4; later calls return 3 again without touching the counter.
     */
    int slotFor(UUID playerId) {
        CompoundTag entry = ensureEntry(playerId);
        if (!entry.contains(SLOT)) {
            entry.putInt(SLOT, nextSlot++);
            setDirty();
        }
        return entry.getInt(SLOT);
    }

    /**
     * Returns 0 both for an unknown player and for an entry with no layout stored, since getInt
     * defaults to 0.
     */
    int layoutVersion(UUID playerId) {
        CompoundTag entry = entry(playerId);
        return entry == null ? 0 : entry.getInt(LAYOUT);
    }

    /**
     * Also allocates a slot if missing, so a stored layout always has a slot beside it; negative
     * versions are stored as 0.
     */
    void setLayoutVersion(UUID playerId, int version) {
        CompoundTag entry = ensureEntry(playerId);
        if (!entry.contains(SLOT)) entry.putInt(SLOT, nextSlot++);
        entry.putInt(LAYOUT, Math.max(0, version));
        setDirty();
    }

    /**
     * Allocates a slot if absent, then writes each position as three int keys and each facing as
     * its horizontal data value; the defeat exit is left untouched.
     */
    void setAnchors(UUID playerId, BlockPos boss, BlockPos reward, BlockPos entrance,
                    Direction entranceOutward, BlockPos returnPortal, Direction returnOutward) {
        CompoundTag entry = ensureEntry(playerId);
        if (!entry.contains(SLOT)) entry.putInt(SLOT, nextSlot++);
        put(entry, "boss", boss);
        put(entry, "reward", reward);
        put(entry, "entrance", entrance);
        entry.putInt(ENTRANCE_OUTWARD, entranceOutward.get2DDataValue());
        put(entry, "return", returnPortal);
        entry.putInt(RETURN_OUTWARD, returnOutward.get2DDataValue());
        setDirty();
    }

    /**
     * Null until setAnchors has stored all three boss coordinates.
     */
    BlockPos bossAnchor(UUID playerId) {
        return position(entry(playerId), BOSS_X, BOSS_Y, BOSS_Z);
    }

    BlockPos rewardAnchor(UUID playerId) {
        return position(entry(playerId), REWARD_X, REWARD_Y, REWARD_Z);
    }

    BlockPos entrance(UUID playerId) {
        return position(entry(playerId), ENTRANCE_X, ENTRANCE_Y, ENTRANCE_Z);
    }

    /**
     * The key check comes first because 0 is itself a valid direction value, so a missing key must
     * give null rather than a direction.
     */
    Direction entranceOutward(UUID playerId) {
        CompoundTag entry = entry(playerId);
        return entry == null || !entry.contains(ENTRANCE_OUTWARD)
                ? null : Direction.from2DDataValue(entry.getInt(ENTRANCE_OUTWARD));
    }

    BlockPos returnPortal(UUID playerId) {
        return position(entry(playerId), RETURN_X, RETURN_Y, RETURN_Z);
    }

    Direction returnOutward(UUID playerId) {
        CompoundTag entry = entry(playerId);
        return entry == null || !entry.contains(RETURN_OUTWARD)
                ? null : Direction.from2DDataValue(entry.getInt(RETURN_OUTWARD));
    }

    /**
     * Stored apart from setAnchors and does not allocate a slot.
     */
    void setDefeatExitPortal(UUID playerId, BlockPos portal, Direction outward) {
        CompoundTag entry = ensureEntry(playerId);
        put(entry, "defeat_exit", portal);
        entry.putInt(DEFEAT_EXIT_OUTWARD, outward.get2DDataValue());
        setDirty();
    }

    BlockPos defeatExitPortal(UUID playerId) {
        return position(entry(playerId), DEFEAT_EXIT_X, DEFEAT_EXIT_Y, DEFEAT_EXIT_Z);
    }

    Direction defeatExitOutward(UUID playerId) {
        CompoundTag entry = entry(playerId);
        return entry == null || !entry.contains(DEFEAT_EXIT_OUTWARD)
                ? null : Direction.from2DDataValue(entry.getInt(DEFEAT_EXIT_OUTWARD));
    }

    /**
     * Always takes a fresh slot even when one exists, zeroes the layout and strips every anchor
     * and facing, so every position getter returns null afterwards.
     */
    void reset(UUID playerId) {
        CompoundTag entry = ensureEntry(playerId);
        entry.putInt(SLOT, nextSlot++);
        entry.putInt(LAYOUT, 0);
        for (String key : new String[]{
                BOSS_X, BOSS_Y, BOSS_Z, REWARD_X, REWARD_Y, REWARD_Z, ENTRANCE_X,
                ENTRANCE_Y, ENTRANCE_Z, ENTRANCE_OUTWARD, RETURN_X, RETURN_Y, RETURN_Z,
                RETURN_OUTWARD, DEFEAT_EXIT_X, DEFEAT_EXIT_Y, DEFEAT_EXIT_Z, DEFEAT_EXIT_OUTWARD
        }) entry.remove(key);
        setDirty();
    }

    /**
     * Writes a copy so the saved tag does not share structure with the live instances compound.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt(NEXT_SLOT, nextSlot);
        tag.put(INSTANCES, instances.copy());
        return tag;
    }

    /**
     * A missing counter reads as 0 and a missing instances tag becomes empty, so an old or partial
     * file still loads.
     */
    private static AshenArenaData load(CompoundTag tag, HolderLookup.Provider registries) {
        return new AshenArenaData(tag.getInt(NEXT_SLOT),
                tag.contains(INSTANCES) ? tag.getCompound(INSTANCES) : new CompoundTag());
    }

    /**
     * Prefix plus "_x", "_y", "_z" must match the key constants, for example "boss" gives boss_x,
     * which BOSS_X reads back.
     */
    private void put(CompoundTag entry, String prefix, BlockPos position) {
        entry.putInt(prefix + "_x", position.getX());
        entry.putInt(prefix + "_y", position.getY());
        entry.putInt(prefix + "_z", position.getZ());
    }

    /**
     * All three keys must be present; a partial position yields null rather than a position with
     * zeros filled in.
     */
    private static BlockPos position(CompoundTag entry, String x, String y, String z) {
        return entry != null && entry.contains(x) && entry.contains(y) && entry.contains(z)
                ? new BlockPos(entry.getInt(x), entry.getInt(y), entry.getInt(z)) : null;
    }

    private CompoundTag ensureEntry(UUID playerId) {
        String key = key(playerId);
        if (!instances.contains(key)) instances.put(key, new CompoundTag());
        return instances.getCompound(key);
    }

    private CompoundTag entry(UUID playerId) {
        String key = key(playerId);
        return instances.contains(key) ? instances.getCompound(key) : null;
    }

    /**
     * Lower-cased UUID text, so the same player always maps to the same key.
     */
    private static String key(UUID playerId) {
        return playerId.toString().toLowerCase();
    }
}
