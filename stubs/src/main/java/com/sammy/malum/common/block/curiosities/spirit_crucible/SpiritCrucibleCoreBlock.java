// Stand-in for Malum's spirit crucible block: a placed block that holds the crucible's core block entity.
package com.sammy.malum.common.block.curiosities.spirit_crucible;

import com.mojang.serialization.MapCodec;
import com.sammy.malum.registry.common.block.MalumBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SpiritCrucibleCoreBlock extends BaseEntityBlock {
    public SpiritCrucibleCoreBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(SpiritCrucibleCoreBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return MalumBlocks.SPIRIT_CRUCIBLE_ENTITY.create(pos, state);
    }
}
