/*
 * Defines a block with a single boolean state property, supported. The block is wired into the
 * game through the standard codec and block state definition hooks. Every newly created state
 * starts with supported set to false.
 */
package com.elneren.megamining.mine;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Support socket block with a {@code supported} state flag, false by default.
 */
public final class SupportSocketBlock extends Block {
    /**
     * simpleCodec rebuilds the block from its Properties through the constructor below.
     */
    public static final MapCodec<SupportSocketBlock> CODEC = simpleCodec(SupportSocketBlock::new);
    public static final BooleanProperty SUPPORTED = BooleanProperty.create("supported");

    public SupportSocketBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Block's constructor has already called createBlockStateDefinition, so SUPPORTED exists
        // in stateDefinition by the time the default is set here.
        registerDefaultState(stateDefinition.any().setValue(SUPPORTED, false));
    }

    @Override
    protected MapCodec<SupportSocketBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property[]{SUPPORTED});
    }
}
