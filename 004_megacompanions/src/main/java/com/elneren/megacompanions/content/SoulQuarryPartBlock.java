/*
 * Defines the quarry's part block, a full cube that points back to the quarry controller. It keeps
 * its own state as it is instead of copying anything from the controller.
 */
package com.elneren.megacompanions.content;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Station part block of the quarry. Quarry parts carry no visual state of their own.
 */
public final class SoulQuarryPartBlock extends SoulStationPartBlock {
    public static final MapCodec<SoulQuarryPartBlock> CODEC = simpleCodec(SoulQuarryPartBlock::new);

    public SoulQuarryPartBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0.0, 0.0, 0.0, 16.0, 16.0, 16.0));
    }

    @Override
    protected Block controllerBlock() {
        return MegaCompanionsContent.SOUL_QUARRY.get();
    }

    @Override
    protected boolean matchesController(BlockState controllerState) {
        // Any state of the quarry controller block counts as a match; no property is compared.
        return controllerState.is(controllerBlock());
    }

    @Override
    protected BlockState copyVisualState(BlockState partState, BlockState controllerState) {
        // The part state is returned unchanged, so controller state changes never alter a quarry
        // part.
        return partState;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
