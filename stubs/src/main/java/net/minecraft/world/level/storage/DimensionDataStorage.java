// Stand-in for Minecraft's DimensionDataStorage: a level's SavedData by name, read from and saved to its data folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    /** The level's data folder: each entry is <name>.dat there, its tag under "data". */
    private final Path folder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            Path file = folder.resolve(name + ".dat");
            if (!Files.isRegularFile(file)) return null;
            CompoundTag tag;
            try {
                tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            } catch (IOException e) {
                // A read error throws here, while Minecraft logs it and gives null, so there
                // computeIfAbsent would go on to make fresh data.
                throw new UncheckedIOException("Cannot read saved data " + file, e);
            }
            data = factory.deserializer().apply(tag.getCompound("data"), registries);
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

    /** Writes every dirty entry to its file. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (entry.getValue().isDirty()) {
                CompoundTag file = new CompoundTag();
                file.put("data", entry.getValue().save(new CompoundTag(), registries));
                try {
                    Files.createDirectories(folder);
                    NbtIo.writeCompressed(file, folder.resolve(entry.getKey() + ".dat"));
                } catch (IOException e) {
                    // A write error throws here and ends the loop, while Minecraft logs it and
                    // goes on to the other entries.
                    throw new UncheckedIOException(e);
                }
                entry.getValue().setDirty(false);
            }
        }
    }
}
