/*
 * Keeps one saved record of the single bird reserved for an encounter, its last known position,
 * and the cooldown before another bird may be reserved. reserve claims the slot only when it is
 * empty, and release frees it only for the owning id. seen, missing and elapse each count one call
 * as 20 ticks. missing releases the bird after 400 ticks unseen, using a cooldown from
 * StymphalianEncounterPolicy.
 */
package com.elneren.megadragons.runtime;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

final class StymphalianEncounterData extends SavedData {
    UUID bird;
    BlockPos birdPosition;
    int cooldown;
    /**
     * Never saved, so after a reload the absence count restarts from zero.
     */
    private int missing;
    boolean announced;
    boolean placed;
    BlockPos bait;

    /**
     * Always reads the overworld's storage, whatever level is passed, so every dimension shares
     * this one record.
     */
    static StymphalianEncounterData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(StymphalianEncounterData::new, (tag, provider) -> load(tag)),
                "megadragons_stymphalian_encounters"
        );
    }

    static StymphalianEncounterData load(CompoundTag tag) {
        var data = new StymphalianEncounterData();
        if (tag.hasUUID("bird")) data.bird = tag.getUUID("bird");
        if (tag.contains("birdPosition")) data.birdPosition = BlockPos.of(tag.getLong("birdPosition"));
        // Clamping keeps an out-of-range saved cooldown between zero and the longest kill
        // cooldown.
        data.cooldown = Math.clamp(tag.getInt("cooldown"), 0, StymphalianEncounterPolicy.KILLED_COOLDOWN_MAX);
        data.announced = tag.getBoolean("announced");
        data.placed = tag.getBoolean("placed");
        if (tag.contains("bait")) data.bait = BlockPos.of(tag.getLong("bait"));
        return data;
    }

    /**
     * Fails with no change while a bird is held. On success it also clears the cooldown and the
     * announced flag, but leaves placed and bait as they were.
     */
    boolean reserve(UUID id, BlockPos position) {
        if (bird != null) return false;
        bird = id;
        birdPosition = position.immutable();
        missing = 0;
        announced = false;
        cooldown = 0;
        setDirty();
        return true;
    }

    boolean owns(UUID id) {
        return id != null && id.equals(bird);
    }

    void seen(BlockPos position) {
        missing = 0;
        // Only mark dirty when the bird moves into another chunk
        if (birdPosition == null || ChunkPos.asLong(birdPosition) != ChunkPos.asLong(position)) {
            birdPosition = position.immutable();
            setDirty();
        }
    }

    // Counts in steps of 20 ticks; a bird absent from loaded entities for 400 ticks is released
    void missing(boolean entitiesLoaded) {
        // The count restarts whenever entities aren't loaded, so a bird is released only after 20
        // calls in a row with entities loaded (20 × 20 = 400).
        missing = entitiesLoaded ? missing + 20 : 0;
        if (bird != null && missing >= 400) {
            release(bird, StymphalianEncounterPolicy.afterEncounter(announced));
        }
    }

    void elapse() {
        int next = StymphalianEncounterPolicy.elapse(cooldown, 20);
        // Marks the record dirty only when the value changes, so a cooldown already at zero
        // triggers no save.
        if (next != cooldown) {
            cooldown = next;
            setDirty();
        }
    }

    /**
     * Returns false for any other id, so a caller holding an old id can't clear the current bird;
     * placed and bait survive the release.
     */
    boolean release(UUID id, int delay) {
        if (!owns(id)) return false;
        bird = null;
        birdPosition = null;
        cooldown = delay;
        missing = 0;
        announced = false;
        setDirty();
        return true;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("version", 3);
        if (bird != null) tag.putUUID("bird", bird);
        if (birdPosition != null) tag.putLong("birdPosition", birdPosition.asLong());
        tag.putInt("cooldown", cooldown);
        tag.putBoolean("announced", announced);
        tag.putBoolean("placed", placed);
        if (bait != null) tag.putLong("bait", bait.asLong());
        return tag;
    }
}
