// Stand-in for Malum's spirit altar block: a placed block that holds the altar's block entity.
package com.sammy.malum.common.block.curiosities.spirit_altar;

import com.mojang.serialization.MapCodec;
import com.sammy.malum.registry.common.block.MalumBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SpiritAltarBlock extends BaseEntityBlock {
    public SpiritAltarBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(SpiritAltarBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return MalumBlocks.SPIRIT_ALTAR_ENTITY.create(pos, state);
    }
}
