/*
 * Keeps each party's instance slot and layout version in saved data attached to the overworld,
 * shared by every level that asks. Entries live in one compound keyed "type/uuid", and each entry
 * holds a slot and a layout version. nextSlot only grows and entries are never removed, so slots
 * are never reused.
 */
package com.elneren.megabic.quest;

import java.util.Locale;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class InstancedDungeonData extends SavedData {
    private static final String FILE_ID = "megabic_authored_dungeon_instances";
    private static final String NEXT_SLOT = "next_slot";
    private static final String INSTANCES = "instances";
    private static final String SLOT = "slot";
    private static final String LAYOUT = "layout";

    /**
     * Maps each "type/uuid" key to a compound holding SLOT and LAYOUT.
     */
    private final CompoundTag instances;
    private int nextSlot;

    private InstancedDungeonData() {
        this(0, new CompoundTag());
    }

    private InstancedDungeonData(int nextSlot, CompoundTag instances) {
        // Clamps a negative stored counter to 0.
        this.nextSlot = Math.max(0, nextSlot);
        this.instances = instances;
    }

    /**
     * Always reads from the overworld's data storage, whatever level is passed, and creates empty
     * data on first use.
     */
    static InstancedDungeonData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(InstancedDungeonData::new, InstancedDungeonData::load), FILE_ID);
    }

    /**
     * Reading a slot for an unknown key allocates the next slot with layout 0 and marks the data
     * dirty. Lookups therefore reserve grid space permanently.
     */
    int slotFor(java.util.UUID playerId, InstancedDungeonType type) {
        String key = key(playerId, type);
        if (instances.contains(key)) {
            return instances.getCompound(key).getInt(SLOT);
        }
        int slot = nextSlot++;
        CompoundTag entry = new CompoundTag();
        entry.putInt(SLOT, slot);
        entry.putInt(LAYOUT, 0);
        instances.put(key, entry);
        setDirty();
        return slot;
    }

    /**
     * Linear scan for the entry holding this slot; its type comes from the key prefix. Returns
     * null when no entry matches or the prefix matches no type.
     */
    InstancedDungeonType typeAtSlot(int slot) {
        for (String key : instances.getAllKeys()) {
            if (instances.getCompound(key).getInt(SLOT) != slot) {
                continue;
            }
            for (InstancedDungeonType type : InstancedDungeonType.values()) {
                if (key.startsWith(type.name().toLowerCase(java.util.Locale.ROOT) + "/")) {
                    return type;
                }
            }
        }
        return null;
    }

    int layoutVersion(java.util.UUID playerId, InstancedDungeonType type) {
        String key = key(playerId, type);
        return instances.contains(key) ? instances.getCompound(key).getInt(LAYOUT) : 0;
    }

    void setLayoutVersion(java.util.UUID playerId, InstancedDungeonType type, int version) {
        String key = key(playerId, type);
        CompoundTag entry = instances.contains(key) ? instances.getCompound(key) : new CompoundTag();
        if (!entry.contains(SLOT)) {
            entry.putInt(SLOT, nextSlot++);
        }
        // Assigns a slot first if the entry has none, and stores a negative version as 0.
        entry.putInt(LAYOUT, Math.max(0, version));
        instances.put(key, entry);
        setDirty();
    }

    /**
     * Keeps the slot and only zeroes the version; an unknown key stays absent.
     */
    void resetLayout(java.util.UUID playerId, InstancedDungeonType type) {
        String key = key(playerId, type);
        if (!instances.contains(key)) {
            return;
        }
        CompoundTag entry = instances.getCompound(key);
        entry.putInt(LAYOUT, 0);
        instances.put(key, entry);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt(NEXT_SLOT, nextSlot);
        // Saves a copy, so later changes to the live compound do not change the tag being written.
        tag.put(INSTANCES, instances.copy());
        return tag;
    }

    private static InstancedDungeonData load(CompoundTag tag, HolderLookup.Provider registries) {
        // Missing tags load as next slot 0 and an empty compound.
        return new InstancedDungeonData(tag.getInt(NEXT_SLOT),
                tag.contains(INSTANCES) ? tag.getCompound(INSTANCES) : new CompoundTag());
    }

    private static String key(java.util.UUID playerId, InstancedDungeonType type) {
        // Lower-cases both parts so keys match the prefix check in typeAtSlot.
        return type.name().toLowerCase(Locale.ROOT) + "/" + playerId.toString().toLowerCase(Locale.ROOT);
    }
}
