// Stand-in for TreeChop's neighbour sets: the 26 positions around a block.
package ht.treechop.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;

public class BlockNeighbors {
    public static final BlockNeighbors ADJACENTS = new BlockNeighbors();

    private final List<int[]> offsets = new ArrayList<>();

    private BlockNeighbors() {
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++)
                    if (x != 0 || y != 0 || z != 0) offsets.add(new int[] {x, y, z});
    }

    public Stream<BlockPos> asStream(BlockPos pos) {
        return offsets.stream().map(offset -> pos.offset(offset[0], offset[1], offset[2]));
    }
}
