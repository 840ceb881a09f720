/*
 * Persists, in the overworld's saved data, a one-time choice of whether mine geometry is written
 * natively during chunk generation. The first resolve call fixes the choice, and every later call
 * returns the stored value.
 */
package com.elneren.megamining.mine;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class MineChunkGenerationMode extends SavedData {
    private Boolean nativeChunks;

    static MineChunkGenerationMode get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(MineChunkGenerationMode::new, MineChunkGenerationMode::load),
                "megamining_chunk_generation");
    }

    /**
     * Only the first call decides. After that the argument is ignored, and setDirty makes the new
     * choice get saved.
     */
    boolean resolve(boolean newWorld) {
        if (nativeChunks == null) {
            nativeChunks = newWorld;
            setDirty();
        }
        return nativeChunks;
    }

    boolean enabled() {
        return Boolean.TRUE.equals(nativeChunks);
    }

    static MineChunkGenerationMode load(CompoundTag tag, HolderLookup.Provider ignored) {
        MineChunkGenerationMode out = new MineChunkGenerationMode();
        // A tag without the key reads as false, so the mode loads as disabled.
        out.nativeChunks = tag.getBoolean("native_chunks");
        return out;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider ignored) {
        if (nativeChunks == null) {
            throw new IllegalStateException("Mine generation mode has not been selected");
        }
        tag.putBoolean("native_chunks", nativeChunks);
        return tag;
    }
}
