// Stand-in for TreeChop's detected tree: the log positions found from the chopped block.
package ht.treechop.api;

import java.util.Set;
import net.minecraft.core.BlockPos;

public class TreeData {
    private final Set<BlockPos> logBlocks;

    public TreeData(Set<BlockPos> logBlocks) {
        this.logBlocks = Set.copyOf(logBlocks);
    }

}
