// Stand-in for RoadArchitect's node store: nodes by id, ids handed out in order.
package net.oxcodsnet.roadarchitect.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.oxcodsnet.roadarchitect.storage.components.Node;

public class NodeStorage {
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private int nextId;

    public Map<String, Node> all() {
        return nodes;
    }

    /** A saved node read back under its own id. */
    synchronized void put(String id, BlockPos pos, String type) {
        nodes.put(id, new Node(id, pos, type));
    }

    public synchronized Node add(BlockPos pos, String type) {
        String id;
        do {
            id = "n" + nextId++;
        } while (nodes.containsKey(id));
        Node node = new Node(id, pos.immutable(), type);
        nodes.put(id, node);
        return node;
    }
}
