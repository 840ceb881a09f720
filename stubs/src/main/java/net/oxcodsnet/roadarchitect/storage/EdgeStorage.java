// Stand-in for RoadArchitect's edge store: undirected edges with a calculation status.
package net.oxcodsnet.roadarchitect.storage;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.oxcodsnet.roadarchitect.storage.components.Node;
import net.oxcodsnet.roadarchitect.util.KeyUtil;

public class EdgeStorage {
    public enum Status { NEW, SUCCESS, FAILURE }

    public record Edge(String nodeA, String nodeB) {
    }

    private final Map<String, Edge> edges = new LinkedHashMap<>();
    private final Map<String, Status> statuses = new LinkedHashMap<>();

    public Map<String, Edge> all() {
        return edges;
    }

    public Map<String, Status> allWithStatus() {
        return statuses;
    }

    public void add(Node a, Node b) {
        String key = KeyUtil.edgeKey(a.id(), b.id());
        String[] ids = KeyUtil.parseEdgeKey(key);
        if (edges.putIfAbsent(key, new Edge(ids[0], ids[1])) == null) {
            statuses.put(key, Status.NEW);
        }
    }

    /** A saved edge read back with its status. */
    void put(String nodeA, String nodeB, Status status) {
        String key = KeyUtil.edgeKey(nodeA, nodeB);
        edges.put(key, new Edge(nodeA, nodeB));
        statuses.put(key, status);
    }

    public void remove(String key) {
        edges.remove(key);
        statuses.remove(key);
    }

    public Set<String> neighbors(String id) {
        Set<String> result = new LinkedHashSet<>();
        for (Edge edge : edges.values()) {
            if (edge.nodeA().equals(id)) result.add(edge.nodeB());
            else if (edge.nodeB().equals(id)) result.add(edge.nodeA());
        }
        return result;
    }

    public Status getStatus(String key) {
        return statuses.get(key);
    }

    public void setStatus(String key, Status status) {
        if (edges.containsKey(key)) statuses.put(key, status);
    }
}
