// Stand-in for TreeChop's partly chopped log: remembers the original log, its chops and radius.
package ht.treechop.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class ChoppedLogBlock extends Block implements EntityBlock {
    public static BlockEntityType<MyEntity> ENTITY_TYPE;

    public ChoppedLogBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MyEntity(pos, state);
    }

    public static class MyEntity extends BlockEntity {
        private BlockState originalState;
        private int chops;
        private int radius = 8;

        public MyEntity(BlockPos pos, BlockState state) {
            super(ENTITY_TYPE, pos, state);
        }

        public BlockState getOriginalState() { return originalState; }

        public void setOriginalState(BlockState originalState) { this.originalState = originalState; setChanged(); }

        public int getChops() { return chops; }

        public int getRadius() { return radius; }

        /** One more chop narrows the log by one step. */
        public void chop() {
            chops++;
            radius = Math.max(1, radius - 1);
            setChanged();
        }
    }
}
