/*
 * Makes any block implementing this package-private interface refuse liquid: both liquid-container
 * hooks answer false, so the block can never be filled or waterlogged through them.
 */
package com.elneren.megabic.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/** Refuses any liquid placement into the implementing block. */
interface RiftFluidProtection extends LiquidBlockContainer {
    /**
     * Returning false for every player, position, state and fluid tells the game this block cannot
     * hold liquid.
     */
    @Override
    default boolean canPlaceLiquid(@Nullable Player player, BlockGetter level, BlockPos position,
            BlockState state, Fluid fluid) {
        return false;
    }

    @Override
    default boolean placeLiquid(LevelAccessor level, BlockPos position, BlockState state, FluidState fluid) {
        return false;
    }
}
