// Stand-in for TreeChop's lazily built tree: the base blocks found around the chopped block.
package ht.treechop.common.chop;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LazyTreeData {
    private Set<BlockPos> base = new LinkedHashSet<>();

    /** The base is the chopped log and every log directly beside it on the same layer. */
    public void makeTreeBase(Level world, BlockPos chopped) {
        base.clear();
        base.add(chopped.immutable());
        for (BlockPos pos : BlockPos.betweenClosed(chopped.offset(-1, 0, -1), chopped.offset(1, 0, 1))) {
            if (ChopUtil.isBlockALog(world, pos)) base.add(pos.immutable());
        }
    }
}
