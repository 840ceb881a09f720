// Stand-in for RoadArchitect's path store: the calculated block path and status of each route.
package net.oxcodsnet.roadarchitect.storage;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.oxcodsnet.roadarchitect.util.KeyUtil;

public class PathStorage {
    public enum Status { PENDING, READY, FAILED }

    private static final Map<ServerLevel, PathStorage> STORES = new WeakHashMap<>();

    private final Map<String, List<BlockPos>> paths = new ConcurrentHashMap<>();
    private final Map<String, Status> statuses = new ConcurrentHashMap<>();

    public static synchronized PathStorage get(ServerLevel level) {
        return STORES.computeIfAbsent(level, ignored -> new PathStorage());
    }

    public void putPath(String from, String to, List<BlockPos> path, Status status) {
        updatePath(KeyUtil.pathKey(from, to), path, status);
    }

    public void updatePath(String key, List<BlockPos> path, Status status) {
        paths.put(key, List.copyOf(path));
        statuses.put(key, status);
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
