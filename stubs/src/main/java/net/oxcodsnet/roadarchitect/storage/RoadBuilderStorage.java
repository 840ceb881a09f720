// Stand-in for RoadArchitect's builder queue: path index ranges still to build, per chunk, in the level's saved data.
package net.oxcodsnet.roadarchitect.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public class RoadBuilderStorage extends SavedData {
    public record SegmentEntry(String pathKey, int start, int end) {
    }

    private static final Map<ServerLevel, RoadBuilderStorage> STORES = new WeakHashMap<>();

    private final Map<ChunkPos, List<SegmentEntry>> segments = new ConcurrentHashMap<>();

    public static synchronized RoadBuilderStorage get(ServerLevel level) {
        return STORES.computeIfAbsent(level, ignored -> level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RoadBuilderStorage::new, RoadBuilderStorage::load), "roadarchitect_builder"));
    }

    private static RoadBuilderStorage load(CompoundTag tag, HolderLookup.Provider registries) {
        RoadBuilderStorage storage = new RoadBuilderStorage();
        ListTag list = tag.getList("segments", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            storage.addSegment(new ChunkPos(entry.getLong("chunk")), entry.getString("path"), entry.getInt("start"), entry.getInt("end"));
        }
        return storage;
    }

    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        segments.forEach((chunk, entries) -> entries.forEach(segment -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("chunk", chunk.toLong());
            entry.putString("path", segment.pathKey());
            entry.putInt("start", segment.start());
            entry.putInt("end", segment.end());
            list.add(entry);
        }));
        tag.put("segments", list);
        return tag;
    }

    public synchronized void addSegment(ChunkPos chunk, String pathKey, int start, int end) {
        segments.computeIfAbsent(chunk, ignored -> new ArrayList<>()).add(new SegmentEntry(pathKey, start, end));
        setDirty();
    }

    public synchronized List<SegmentEntry> getSegments(ChunkPos chunk) {
        return List.copyOf(segments.getOrDefault(chunk, List.of()));
    }

    public synchronized void removeSegment(ChunkPos chunk, SegmentEntry entry) {
        List<SegmentEntry> list = segments.get(chunk);
        if (list == null) return;
        list.remove(entry);
        if (list.isEmpty()) segments.remove(chunk);
        setDirty();
    }
}
