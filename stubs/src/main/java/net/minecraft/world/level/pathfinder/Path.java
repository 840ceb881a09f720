// Stand-in for Minecraft's Path: the block positions a mob walks through, and how far it got.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public BlockPos getNodePos(int index) {
        return nodes.get(index);
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public void setNextNodeIndex(int index) {
        nextNodeIndex = index;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public boolean canReach() {
        return reached;
    }

    public BlockPos getTarget() {
        return target;
    }

    /** Where the entity stands at a node: the block's centre, on its floor. */
    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        BlockPos node = nodes.get(index);
        return new Vec3(node.getX() + 0.5D, node.getY(), node.getZ() + 0.5D);
    }
}
