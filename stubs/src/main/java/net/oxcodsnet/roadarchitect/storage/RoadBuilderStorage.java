// Stand-in for RoadArchitect's builder queue: path index ranges still to build, per chunk.
package net.oxcodsnet.roadarchitect.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class RoadBuilderStorage {
    public record SegmentEntry(String pathKey, int start, int end) {
    }

    private static final Map<ServerLevel, RoadBuilderStorage> STORES = new WeakHashMap<>();

    private final Map<ChunkPos, List<SegmentEntry>> segments = new ConcurrentHashMap<>();

    public static synchronized RoadBuilderStorage get(ServerLevel level) {
        return STORES.computeIfAbsent(level, ignored -> new RoadBuilderStorage());
    }

    public synchronized void addSegment(ChunkPos chunk, String pathKey, int start, int end) {
        segments.computeIfAbsent(chunk, ignored -> new ArrayList<>()).add(new SegmentEntry(pathKey, start, end));
    }

    public synchronized List<SegmentEntry> getSegments(ChunkPos chunk) {
        return List.copyOf(segments.getOrDefault(chunk, List.of()));
    }

    public synchronized void removeSegment(ChunkPos chunk, SegmentEntry entry) {
        List<SegmentEntry> list = segments.get(chunk);
        if (list == null) return;
        list.remove(entry);
        if (list.isEmpty()) segments.remove(chunk);
    }
}
