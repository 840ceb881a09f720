// Stand-in for RoadArchitect's saved road graph: one node and edge store per level, kept in the level's saved data.
package net.oxcodsnet.roadarchitect.storage;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class RoadGraphState extends SavedData {
    private static final Map<ServerLevel, RoadGraphState> STATES = new WeakHashMap<>();

    private final NodeStorage nodes = new NodeStorage();
    private final EdgeStorage edges = new EdgeStorage();

    public static synchronized RoadGraphState get(ServerLevel level) {
        return STATES.computeIfAbsent(level, ignored -> level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RoadGraphState::new, RoadGraphState::load), "roadarchitect_graph"));
    }

    private static RoadGraphState load(CompoundTag tag, HolderLookup.Provider registries) {
        RoadGraphState state = new RoadGraphState();
        ListTag nodes = tag.getList("nodes", Tag.TAG_COMPOUND);
        for (int i = 0; i < nodes.size(); i++) {
            CompoundTag node = nodes.getCompound(i);
            state.nodes.put(node.getString("id"), BlockPos.of(node.getLong("pos")), node.getString("type"));
        }
        ListTag edges = tag.getList("edges", Tag.TAG_COMPOUND);
        for (int i = 0; i < edges.size(); i++) {
            CompoundTag edge = edges.getCompound(i);
            state.edges.put(edge.getString("a"), edge.getString("b"), EdgeStorage.Status.valueOf(edge.getString("status")));
        }
        return state;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag nodeList = new ListTag();
        nodes.all().values().forEach(node -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", node.id());
            entry.putLong("pos", node.pos().asLong());
            entry.putString("type", node.type());
            nodeList.add(entry);
        });
        tag.put("nodes", nodeList);
        ListTag edgeList = new ListTag();
        edges.all().forEach((key, edge) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("a", edge.nodeA());
            entry.putString("b", edge.nodeB());
            entry.putString("status", edges.getStatus(key).name());
            edgeList.add(entry);
        });
        tag.put("edges", edgeList);
        return tag;
    }

    /** The stores change without telling this state, so it is written on every save. */
    @Override
    public boolean isDirty() {
        return true;
    }

    public NodeStorage nodes() {
        return nodes;
    }

    public EdgeStorage edges() {
        return edges;
    }

}
