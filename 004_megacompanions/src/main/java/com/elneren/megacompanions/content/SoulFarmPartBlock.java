/*
 * Defines the part block of a soul farm structure: a full-width block five pixels tall whose block
 * state mirrors the controller's crop and growth stage. copyVisualState copies both values from
 * the soul farm controller's state. matchesController accepts only states of the soul farm block,
 * so visuals are copied only from a real controller.
 */
package com.elneren.megacompanions.content;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class SoulFarmPartBlock extends SoulStationPartBlock {
    public static final MapCodec<SoulFarmPartBlock> CODEC = simpleCodec(SoulFarmPartBlock::new);
    /**
     * Both properties span 0..3, which matches the four farm modes and the growth clamp in the
     * farm's setGrowthStage.
     */
    public static final IntegerProperty CROP = IntegerProperty.create("crop", 0, 3);
    public static final IntegerProperty GROWTH = IntegerProperty.create("growth", 0, 3);

    public SoulFarmPartBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0.0, 0.0, 0.0, 16.0, 5.0, 16.0));
        // The default state shows crop 0 at growth 0 until the controller's values are copied in.
        registerDefaultState(defaultBlockState().setValue(CROP, 0).setValue(GROWTH, 0));
    }

    @Override
    protected Block controllerBlock() {
        return MegaCompanionsContent.SOUL_FARM.get();
    }

    @Override
    protected boolean matchesController(BlockState controllerState) {
        return controllerState.is(controllerBlock());
    }

    @Override
    protected BlockState copyVisualState(BlockState partState, BlockState controllerState) {
        return partState
            .setValue(CROP, controllerState.getValue(SoulFarmBlock.CROP))
            .setValue(GROWTH, controllerState.getValue(SoulFarmBlock.GROWTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The base part properties are registered first, then CROP and GROWTH, so copyVisualState
        // can set them on any state of this block.
        builder.add(CROP, GROWTH);
    }
}
