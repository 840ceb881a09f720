/*
 * Guards every setBlock on a WorldGenRegion by asking MineChunkWorldgen.permitsFeatureWrite about
 * the position. A refusal cancels the write and returns false to the caller.
 */
package com.elneren.megamining.mixin;

import com.elneren.megamining.mine.MineChunkWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Block writes made during chunk generation are rejected, reporting false,
 * wherever MineChunkWorldgen does not permit a feature write.
 */
@Mixin(WorldGenRegion.class)
abstract class MineFeatureReservationMixin {
    @Inject(method = "setBlock", at = @At("HEAD"), cancellable = true)
    private void megamining$preserveNativeMine(
            BlockPos position,
            BlockState state,
            int flags,
            int recursionLeft,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // getLevel() hands the check the underlying server level rather than the region. When the
        // write is permitted, the native setBlock runs unchanged with its flags and recursion
        // limit.
        if (!MineChunkWorldgen.permitsFeatureWrite(((WorldGenRegion) (Object) this).getLevel(), position)) {
            callback.setReturnValue(false);
        }
    }
}
