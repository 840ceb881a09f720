/*
 * Lets rift blocks in this package opt out of holding fluids by implementing this interface, which
 * overrides both LiquidBlockContainer methods.
 */
package com.elneren.megacataclysm.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

// Rift blocks never accept fluids.
interface RiftFluidProtection extends LiquidBlockContainer {
    /**
     * Returning false makes flowing fluid and buckets treat the block as unable to hold liquid, so
     * a rift is never waterlogged.
     */
    @Override default boolean canPlaceLiquid(@Nullable Player player, BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) { return false; }
    @Override default boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) { return false; }
}
