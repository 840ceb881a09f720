// Stand-in for TreeChop's chop helpers: log tests and the chop count of a chopped log.
package ht.treechop.common.chop;

import ht.treechop.common.block.ChoppedLogBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ChopUtil {
    private ChopUtil() {
    }

    public static boolean isBlockALog(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(BlockTags.LOGS) || state.getBlock() instanceof ChoppedLogBlock;
    }

    /** The log a chopped block stands for, or the block itself. */
    public static BlockState getLogState(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof ChoppedLogBlock.MyEntity chopped && chopped.getOriginalState() != null) {
            return chopped.getOriginalState();
        }
        return level.getBlockState(pos);
    }

    public static int getNumChops(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof ChoppedLogBlock.MyEntity chopped ? chopped.getChops() : 0;
    }
}
