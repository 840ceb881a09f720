// Stand-in for Minecraft's DimensionDataStorage: a level's SavedData by name; saving writes tags to an in-memory store.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    /** The saved tags of every world of this run, by folder and name: what a disk would keep between servers. */
    private static final Map<String, CompoundTag> SAVED = new ConcurrentHashMap<>();

    private final String folder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(String folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag tag = SAVED.get(folder + "/" + name);
            if (tag == null) return null;
            data = factory.deserializer().apply(tag.copy(), registries);
            cache.put(name, data);
        }
        return (T) data;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty entry's tag to the store. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (entry.getValue().isDirty()) {
                SAVED.put(folder + "/" + entry.getKey(), entry.getValue().save(new CompoundTag(), registries));
                entry.getValue().setDirty(false);
            }
        }
    }
}
