/*
 * Checks every block write made through a world-generation region. PreparedLocationWorldgen
 * decides from the server level, the position and the new state whether the write is allowed. A
 * refused write returns false without changing the block.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.location.PreparedLocationWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldGenRegion.class)
abstract class ReservedTerrainWorldGenRegionMixin {
    /**
     * Running at HEAD with cancellation means a refused write never reaches the vanilla setBlock
     * body.
     */
    @Inject(method = "setBlock", at = @At("HEAD"), cancellable = true)
    private void megacore$preserveReservedTerrain(BlockPos pos, BlockState state, int flags,
            int recursion, CallbackInfoReturnable<Boolean> callback) {
        if (!PreparedLocationWorldgen.permitsReservedTerrainWrite(
                ((WorldGenRegion) (Object) this).getLevel(), pos, state)) callback.setReturnValue(false);
    }
}
