// Stand-in for RoadArchitect's path finder: a straight walk between two columns, on the ground.
package net.oxcodsnet.roadarchitect.util;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.oxcodsnet.roadarchitect.storage.NodeStorage;

public class PathFinder {
    private final NodeStorage nodes;
    private final ServerLevel level;
    private final int maxSteps;

    public PathFinder(NodeStorage nodes, ServerLevel level, int maxSteps) {
        this.nodes = nodes;
        this.level = level;
        this.maxSteps = maxSteps;
    }

    /** Columns one block apart from start to goal, each at its surface; empty when too long. */
    public List<BlockPos> findPath(BlockPos start, BlockPos goal) {
        int dx = goal.getX() - start.getX();
        int dz = goal.getZ() - start.getZ();
        int steps = Math.max(Math.abs(dx), Math.abs(dz));
        if (steps > maxSteps) return List.of();
        List<BlockPos> path = new ArrayList<>(steps + 1);
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0.0D : i / (double) steps;
            int x = start.getX() + (int) Math.round(dx * t);
            int z = start.getZ() + (int) Math.round(dz * t);
            if (sampleStability(x, z, 0) == Double.MAX_VALUE) return List.of();
            path.add(new BlockPos(x, CacheManager.getHeight(level, x, z) - 1, z));
        }
        return path;
    }

    /** Cost of standing on a column; the maximum value marks it as impassable. */
    protected double sampleStability(int x, int z, int y) {
        return 0.0D;
    }
}
