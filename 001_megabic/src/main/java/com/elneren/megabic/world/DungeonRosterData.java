/*
 * Per-level saved set of packed origin positions whose defenders have been placed, stored under
 * the data name "megabic_dungeon_rosters" and written as a long array. mark and reset set the
 * dirty flag only when the set actually changes.
 */
package com.elneren.megabic.world;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DungeonRosterData extends SavedData {
    /**
     * Values come from BlockPos.asLong.
     */
    private final Set<Long> placed = new HashSet<>();

    public static DungeonRosterData get(ServerLevel level) {
        // Loads the saved set for this level, or creates an empty one.
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(DungeonRosterData::new, DungeonRosterData::load),
                "megabic_dungeon_rosters");
    }

    public boolean placed(BlockPos origin) {
        return placed.contains(origin.asLong());
    }

    public void mark(BlockPos origin) {
        if (placed.add(origin.asLong())) setDirty();
    }

    public void reset(AABB bounds) {
        // Removes origins whose block centre lies inside bounds.
        if (placed.removeIf(value -> bounds.contains(Vec3.atCenterOf(BlockPos.of(value))))) setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Sorted, so the saved order does not depend on hash-set iteration.
        tag.putLongArray("placed", placed.stream().mapToLong(Long::longValue).sorted().toArray());
        return tag;
    }

    public static DungeonRosterData load(CompoundTag tag, HolderLookup.Provider registries) {
        DungeonRosterData data = new DungeonRosterData();
        // A missing key yields an empty array and so an empty set.
        for (long value : tag.getLongArray("placed")) data.placed.add(value);
        return data;
    }
}
