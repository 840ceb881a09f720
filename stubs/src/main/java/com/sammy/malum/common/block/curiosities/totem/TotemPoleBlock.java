// Stand-in for Malum's totem pole block: a carved log that holds its spirit.
package com.sammy.malum.common.block.curiosities.totem;

import com.mojang.serialization.MapCodec;
import com.sammy.malum.registry.common.block.MalumBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TotemPoleBlock extends BaseEntityBlock {
    public TotemPoleBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(TotemPoleBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return MalumBlocks.TOTEM_POLE.create(pos, state);
    }
}
