// Stand-in for TreeChop's tree detector builder: a log test, a neighbour scanner and a log cap.
package ht.treechop.api;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class TreeDetectorBuilder {
    @FunctionalInterface
    public interface LogPredicate {
        boolean isLog(Level world, BlockPos pos, BlockState state);
    }

    @FunctionalInterface
    public interface TreeScanner {
        Stream<BlockPos> neighbors(Level world, BlockPos pos);
    }

    private LogPredicate logs = (world, pos, state) -> false;
    private TreeScanner scanner = (world, pos) -> Stream.empty();
    private int maxLogCount = 256;

    public TreeDetectorBuilder logs(LogPredicate logs) { this.logs = logs; return this; }

    public TreeDetectorBuilder treeScanner(TreeScanner scanner) { this.scanner = scanner; return this; }

    public TreeDetectorBuilder maxLogCount(int maxLogCount) { this.maxLogCount = maxLogCount; return this; }

    public Detector build() {
        LogPredicate logTest = logs;
        TreeScanner neighbours = scanner;
        int cap = maxLogCount;
        return (level, origin) -> {
            Set<BlockPos> found = new LinkedHashSet<>();
            ArrayDeque<BlockPos> open = new ArrayDeque<>();
            if (logTest.isLog(level, origin, level.getBlockState(origin))) {
                found.add(origin.immutable());
                open.add(origin.immutable());
            }
            while (!open.isEmpty() && found.size() < cap) {
                BlockPos current = open.poll();
                neighbours.neighbors(level, current).forEach(next -> {
                    if (found.size() < cap && !found.contains(next)
                            && logTest.isLog(level, next, level.getBlockState(next))) {
                        found.add(next.immutable());
                        open.add(next.immutable());
                    }
                });
            }
            return new TreeData(found);
        };
    }

    @FunctionalInterface
    public interface Detector {
        TreeData getTree(Level level, BlockPos origin);
    }
}
