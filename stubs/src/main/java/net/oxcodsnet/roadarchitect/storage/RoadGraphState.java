// Stand-in for RoadArchitect's saved road graph: one node and edge store per level, kept in memory.
package net.oxcodsnet.roadarchitect.storage;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;

public class RoadGraphState {
    private static final Map<ServerLevel, RoadGraphState> STATES = new WeakHashMap<>();

    private final NodeStorage nodes = new NodeStorage();
    private final EdgeStorage edges = new EdgeStorage();
    private boolean dirty;

    public static synchronized RoadGraphState get(ServerLevel level) {
        return STATES.computeIfAbsent(level, ignored -> new RoadGraphState());
    }

    public NodeStorage nodes() {
        return nodes;
    }

    public EdgeStorage edges() {
        return edges;
    }

    public void setDirty() {
        dirty = true;
    }
}
