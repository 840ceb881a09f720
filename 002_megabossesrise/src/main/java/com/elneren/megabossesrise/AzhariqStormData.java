/*
 * Stores the desert storm's counters and angles per level under one saved-data key as public
 * fields that other code changes. Callers must call setDirty after a change for save to write it.
 * load accepts only version 1 and throws on values out of range rather than clamping them.
 */
package com.elneren.megabossesrise;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved state of the Azhariq desert storm. */
public final class AzhariqStormData extends SavedData {
    public boolean initialized;
    public int phase, remaining, tick, direction, lightning;
    public float angle, target;

    public static AzhariqStormData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(AzhariqStormData::new, AzhariqStormData::load), "megabossesrise_azhariq_weather");
    }

    public static AzhariqStormData load(CompoundTag tag, HolderLookup.Provider lookup) {
        // A tag with no version reads as 0, so it is rejected too.
        if (tag.getInt("version") != 1) throw new IllegalStateException("Unknown Azhariq weather version");
        AzhariqStormData data = new AzhariqStormData();
        // Absent keys read as false or zero before the range checks below.
        data.initialized = tag.getBoolean("initialized"); data.phase = tag.getInt("phase");
        data.remaining = tag.getInt("remaining"); data.tick = tag.getInt("tick");
        data.direction = tag.getInt("direction"); data.lightning = tag.getInt("lightning");
        data.angle = tag.getFloat("angle"); data.target = tag.getFloat("target");
        // Accepts phase 0 to 4, remaining 0 to 1,728,000, direction 0 to 6,000 and finite angles;
        // tick and lightning are not range-checked.
        if (data.phase < 0 || data.phase > 4 || data.remaining < 0 || data.remaining > 1_728_000
                || data.direction < 0 || data.direction > 6_000 || !Float.isFinite(data.angle) || !Float.isFinite(data.target))
            throw new IllegalStateException("Invalid saved Azhariq weather");
        return data;
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.putInt("version", 1); tag.putBoolean("initialized", initialized); tag.putInt("phase", phase);
        tag.putInt("remaining", remaining); tag.putInt("tick", tick); tag.putInt("direction", direction);
        tag.putInt("lightning", lightning); tag.putFloat("angle", angle); tag.putFloat("target", target);
        return tag;
    }
}
