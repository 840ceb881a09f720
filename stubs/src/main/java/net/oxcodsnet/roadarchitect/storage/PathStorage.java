// Stand-in for RoadArchitect's path store: the calculated block path and status of each route, in the level's saved data.
package net.oxcodsnet.roadarchitect.storage;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.oxcodsnet.roadarchitect.util.KeyUtil;

public class PathStorage extends SavedData {
    public enum Status { PENDING, READY, FAILED }

    private static final Map<ServerLevel, PathStorage> STORES = new WeakHashMap<>();

    private final Map<String, List<BlockPos>> paths = new ConcurrentHashMap<>();
    private final Map<String, Status> statuses = new ConcurrentHashMap<>();

    public static synchronized PathStorage get(ServerLevel level) {
        return STORES.computeIfAbsent(level, ignored -> level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PathStorage::new, PathStorage::load), "roadarchitect_paths"));
    }

    private static PathStorage load(CompoundTag tag, HolderLookup.Provider registries) {
        PathStorage storage = new PathStorage();
        for (String key : tag.getAllKeys()) {
            CompoundTag entry = tag.getCompound(key);
            storage.paths.put(key, java.util.Arrays.stream(entry.getLongArray("path")).mapToObj(BlockPos::of).toList());
            storage.statuses.put(key, Status.valueOf(entry.getString("status")));
        }
        return storage;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        statuses.forEach((key, status) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("path", new LongArrayTag(getPath(key).stream().mapToLong(BlockPos::asLong).toArray()));
            entry.putString("status", status.name());
            tag.put(key, entry);
        });
        return tag;
    }

    public void putPath(String from, String to, List<BlockPos> path, Status status) {
        updatePath(KeyUtil.pathKey(from, to), path, status);
    }

    public void updatePath(String key, List<BlockPos> path, Status status) {
        paths.put(key, List.copyOf(path));
        statuses.put(key, status);
        setDirty();
    }

    public List<BlockPos> getPath(String key) {
        return paths.getOrDefault(key, List.of());
    }

    public List<BlockPos> getPath(String from, String to) {
        return getPath(KeyUtil.pathKey(from, to));
    }

    public Map<String, Status> allStatuses() {
        return statuses;
    }
}
