/*
 * Keeps one saved record per player for Soul Forge instances, stored in the overworld's data
 * storage, so callers in any level share the same set. Each player's lowercased UUID string maps
 * to a compound with a slot number, a layout version, and optional boss anchor, entrance and
 * defeat-exit positions with facings. Slots come from a counter that is only ever incremented.
 * Every setter creates a missing entry and gives it a slot, and reset gives the player a fresh
 * slot and clears everything else. Each mutation calls setDirty so the record is written on the
 * next save.
 */
package com.elneren.megacataclysm.quest;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class SoulForgeData extends SavedData {
    private static final String FILE_ID = "megacataclysm_soul_forge_instances";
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
    private static final String DEFEAT_EXIT_X = "defeat_exit_x";
    private static final String DEFEAT_EXIT_Y = "defeat_exit_y";
    private static final String DEFEAT_EXIT_Z = "defeat_exit_z";
    private static final String DEFEAT_EXIT_OUTWARD = "defeat_exit_outward";

    /**
     * Map from key(playerId) to that player's entry. Entries read with getCompound are edited in
     * place and then put back.
     */
    private final CompoundTag instances;
    /**
     * Next slot number to hand out. It is persisted under next_slot and advanced by one for each
     * new or reset entry.
     */
    private int nextSlot;

    private SoulForgeData() {
        this(0, new CompoundTag());
    }

    private SoulForgeData(int nextSlot, CompoundTag instances) {
        // A negative stored counter is clamped, so a loaded value of -5 starts handing out slots
        // at 0.
        this.nextSlot = Math.max(0, nextSlot);
        this.instances = instances;
    }

    /**
     * Always goes to the overworld's storage, whatever level is passed. The no-arg constructor is
     * used when no file exists yet, and load is used otherwise.
     */
    static SoulForgeData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SoulForgeData::new, SoulForgeData::load),
                FILE_ID);
    }

    /**
     * An existing slot is returned without marking the data dirty. Otherwise a new entry takes the
     * counter's value: with nextSlot 3 the player gets slot 3 and the counter moves to 4.
     */
    int slotFor(UUID playerId) {
        String key = key(playerId);
        if (instances.contains(key)) {
            return instances.getCompound(key).getInt(SLOT);
        }
        CompoundTag entry = new CompoundTag();
        entry.putInt(SLOT, nextSlot++);
        entry.putInt(LAYOUT, 0);
        instances.put(key, entry);
        setDirty();
        return entry.getInt(SLOT);
    }

    /**
     * Unknown players read as layout 0, the same as a newly created entry, and no entry is
     * created.
     */
    int layoutVersion(UUID playerId) {
        String key = key(playerId);
        return instances.contains(key) ? instances.getCompound(key).getInt(LAYOUT) : 0;
    }

    void setLayoutVersion(UUID playerId, int version) {
        String key = key(playerId);
        // Creates the entry when absent and stores a negative version as 0.
        CompoundTag entry = instances.contains(key) ? instances.getCompound(key) : new CompoundTag();
        // A new entry must get a slot here, otherwise a later slotFor would find the key and read
        // 0 from the missing slot field.
        if (!entry.contains(SLOT)) {
            entry.putInt(SLOT, nextSlot++);
        }
        entry.putInt(LAYOUT, Math.max(0, version));
        instances.put(key, entry);
        setDirty();
    }

    void setBossAnchor(UUID playerId, BlockPos anchor) {
        String key = key(playerId);
        // Same pattern as setLayoutVersion: create if absent, make sure a slot exists, then
        // overwrite only the boss fields.
        CompoundTag entry = instances.contains(key) ? instances.getCompound(key) : new CompoundTag();
        if (!entry.contains(SLOT)) {
            entry.putInt(SLOT, nextSlot++);
        }
        entry.putInt(BOSS_X, anchor.getX());
        entry.putInt(BOSS_Y, anchor.getY());
        entry.putInt(BOSS_Z, anchor.getZ());
        instances.put(key, entry);
        setDirty();
    }

    BlockPos bossAnchor(UUID playerId) {
        String key = key(playerId);
        if (!instances.contains(key)) {
            return null;
        }
        CompoundTag entry = instances.getCompound(key);
        // Returns null unless all three coordinates are present, so a partly written entry never
        // yields a position.
        return entry.contains(BOSS_X) && entry.contains(BOSS_Y) && entry.contains(BOSS_Z)
                ? new BlockPos(entry.getInt(BOSS_X), entry.getInt(BOSS_Y), entry.getInt(BOSS_Z))
                : null;
    }

    void setEntrance(UUID playerId, BlockPos entrance, Direction outward) {
        String key = key(playerId);
        CompoundTag entry = instances.contains(key) ? instances.getCompound(key) : new CompoundTag();
        if (!entry.contains(SLOT)) {
            entry.putInt(SLOT, nextSlot++);
        }
        entry.putInt(ENTRANCE_X, entrance.getX());
        entry.putInt(ENTRANCE_Y, entrance.getY());
        entry.putInt(ENTRANCE_Z, entrance.getZ());
        // The facing is stored as its horizontal index and rebuilt with from2DDataValue when read.
        entry.putInt(ENTRANCE_OUTWARD, outward.get2DDataValue());
        instances.put(key, entry);
        setDirty();
    }

    BlockPos entrance(UUID playerId) {
        // Uses entry() so that reading never creates an entry or consumes a slot.
        CompoundTag entry = entry(playerId);
        return entry != null
                && entry.contains(ENTRANCE_X)
                && entry.contains(ENTRANCE_Y)
                && entry.contains(ENTRANCE_Z)
                ? new BlockPos(entry.getInt(ENTRANCE_X), entry.getInt(ENTRANCE_Y), entry.getInt(ENTRANCE_Z))
                : null;
    }

    Direction entranceOutward(UUID playerId) {
        CompoundTag entry = entry(playerId);
        return entry != null && entry.contains(ENTRANCE_OUTWARD)
                ? Direction.from2DDataValue(entry.getInt(ENTRANCE_OUTWARD))
                : null;
    }

    void setDefeatExitPortal(
            UUID playerId,
            BlockPos portal,
            Direction outward) {
        String key = key(playerId);
        CompoundTag entry = instances.contains(key)
                ? instances.getCompound(key)
                : new CompoundTag();
        if (!entry.contains(SLOT)) {
            entry.putInt(SLOT, nextSlot++);
        }
        entry.putInt(DEFEAT_EXIT_X, portal.getX());
        entry.putInt(DEFEAT_EXIT_Y, portal.getY());
        entry.putInt(DEFEAT_EXIT_Z, portal.getZ());
        entry.putInt(DEFEAT_EXIT_OUTWARD, outward.get2DDataValue());
        instances.put(key, entry);
        setDirty();
    }

    BlockPos defeatExitPortal(UUID playerId) {
        CompoundTag entry = entry(playerId);
        return entry != null
                && entry.contains(DEFEAT_EXIT_X)
                && entry.contains(DEFEAT_EXIT_Y)
                && entry.contains(DEFEAT_EXIT_Z)
                ? new BlockPos(
                        entry.getInt(DEFEAT_EXIT_X),
                        entry.getInt(DEFEAT_EXIT_Y),
                        entry.getInt(DEFEAT_EXIT_Z))
                : null;
    }

    Direction defeatExitOutward(UUID playerId) {
        CompoundTag entry = entry(playerId);
        return entry != null && entry.contains(DEFEAT_EXIT_OUTWARD)
                ? Direction.from2DDataValue(entry.getInt(DEFEAT_EXIT_OUTWARD))
                : null;
    }

    /**
     * Does nothing for a player with no entry. Otherwise the old slot is not reused: with slot 2
     * and nextSlot 7 the entry becomes slot 7 and the counter becomes 8. The layout goes back to 0
     * and every stored position and facing is removed.
     */
    void reset(UUID playerId) {
        String key = key(playerId);
        if (!instances.contains(key)) {
            return;
        }
        CompoundTag entry = instances.getCompound(key);
        entry.putInt(SLOT, nextSlot++);
        entry.putInt(LAYOUT, 0);
        entry.remove(BOSS_X);
        entry.remove(BOSS_Y);
        entry.remove(BOSS_Z);
        entry.remove(ENTRANCE_X);
        entry.remove(ENTRANCE_Y);
        entry.remove(ENTRANCE_Z);
        entry.remove(ENTRANCE_OUTWARD);
        entry.remove(DEFEAT_EXIT_X);
        entry.remove(DEFEAT_EXIT_Y);
        entry.remove(DEFEAT_EXIT_Z);
        entry.remove(DEFEAT_EXIT_OUTWARD);
        instances.put(key, entry);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt(NEXT_SLOT, nextSlot);
        // Writes a deep copy, so the written tag is detached from the live map.
        tag.put(INSTANCES, instances.copy());
        return tag;
    }

    /**
     * A missing next_slot reads as 0 and a missing instances tag gives an empty map. The loaded
     * compound becomes the live map directly.
     */
    private static SoulForgeData load(CompoundTag tag, HolderLookup.Provider registries) {
        return new SoulForgeData(
                tag.getInt(NEXT_SLOT),
                tag.contains(INSTANCES) ? tag.getCompound(INSTANCES) : new CompoundTag());
    }

    private static String key(UUID playerId) {
        return playerId.toString().toLowerCase();
    }

    /**
     * Null when the player has no entry. The getters use it because they must not create entries.
     */
    private CompoundTag entry(UUID playerId) {
        String key = key(playerId);
        return instances.contains(key) ? instances.getCompound(key) : null;
    }
}
