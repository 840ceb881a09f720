/*
 * Keeps, for each player UUID, a reserved instance slot number and a layout version, stored in
 * saved data that always lives in the overworld's data storage. Slots come from a counter that
 * only grows, so each player keeps the first slot they were given. slotFor reserves a slot on
 * first use, and the layout methods read, set or zero the version. Each change marks the data
 * dirty so the game writes it on its next save.
 */
package com.elneren.megabic.quest;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class SpiderLairInstanceData extends SavedData {
    private static final String FILE_ID = "megabic_spider_lair_instances";
    private static final String NEXT_SLOT = "next_slot";
    private static final String PLAYERS = "players";
    private static final String SLOT = "slot";
    private static final String LAYOUT = "layout";

    /**
     * Keyed by the player UUID string; each value is a compound holding SLOT and LAYOUT ints.
     */
    private final CompoundTag players;
    /**
     * Next slot to hand out; a negative stored value is clamped to 0 when loaded.
     */
    private int nextSlot;

    private SpiderLairInstanceData() { this(0, new CompoundTag()); }
    private SpiderLairInstanceData(int nextSlot, CompoundTag players) {
        this.nextSlot = Math.max(0, nextSlot);
        this.players = players;
    }

    static SpiderLairInstanceData get(ServerLevel level) {
        // The overworld's storage is used whatever level is passed, so every dimension reads and
        // writes the same file; the no-argument constructor makes an empty record on first access.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(new Factory<>(
                SpiderLairInstanceData::new, SpiderLairInstanceData::load), FILE_ID);
    }

    int slotFor(UUID playerId) {
        String key = playerId.toString();
        // A known player gets back the slot recorded earlier; a compound without SLOT reads as 0.
        if (players.contains(key)) return players.getCompound(key).getInt(SLOT);
        // Example: with nextSlot at 3, a new player gets slot 3 and the counter moves to 4.
        int slot = nextSlot++;
        CompoundTag assignment = new CompoundTag();
        assignment.putInt(SLOT, slot);
        assignment.putInt(LAYOUT, 0);
        players.put(key, assignment);
        setDirty();
        return slot;
    }

    int layoutVersion(UUID playerId) {
        String key = playerId.toString();
        // Unknown players report layout 0 without having a slot reserved.
        return players.contains(key) ? players.getCompound(key).getInt(LAYOUT) : 0;
    }

    void setLayoutVersion(UUID playerId, int version) {
        String key = playerId.toString();
        CompoundTag assignment = players.contains(key) ? players.getCompound(key) : new CompoundTag();
        // Setting a layout for an unknown player also reserves a slot, so a later slotFor returns
        // that slot rather than a new one.
        if (!assignment.contains(SLOT)) assignment.putInt(SLOT, nextSlot++);
        assignment.putInt(LAYOUT, Math.max(0, version));
        players.put(key, assignment);
        setDirty();
    }

    /** Clears the stored layout version of a known player, keeping the reserved slot. */
    void resetLayout(UUID playerId) {
        // Unknown players are left alone, so no slot is reserved here.
        if (!players.contains(playerId.toString())) return;
        CompoundTag assignment = players.getCompound(playerId.toString());
        assignment.putInt(LAYOUT, 0);
        players.put(playerId.toString(), assignment);
        setDirty();
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt(NEXT_SLOT, nextSlot);
        // A copy is written so the saved tag does not share the live players compound.
        tag.put(PLAYERS, players.copy());
        return tag;
    }

    private static SpiderLairInstanceData load(CompoundTag tag, HolderLookup.Provider provider) {
        // Missing keys read as 0 and an empty map, so an absent record loads the same as a fresh
        // one.
        return new SpiderLairInstanceData(tag.getInt(NEXT_SLOT),
                tag.contains(PLAYERS) ? tag.getCompound(PLAYERS) : new CompoundTag());
    }
}
