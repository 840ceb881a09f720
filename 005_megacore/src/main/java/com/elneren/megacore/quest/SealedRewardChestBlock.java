package com.elneren.megacore.quest;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Seal standing where a quest or boss reward chest will appear. It keeps the chest's horizontal
 * facing; QuestRewardChestService replaces it with the chest once the reward unlocks.
 */
public final class SealedRewardChestBlock extends Block {
    public static final MapCodec<SealedRewardChestBlock> CODEC = simpleCodec(SealedRewardChestBlock::new);

    public SealedRewardChestBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
    }
}
