/*
 * Keeps plain ice inside the Yeti arena from changing through random ticks by cancelling
 * IceBlock.randomTick wherever YetiArenaIce.protectedAt reports the position.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megabossesrise.YetiArenaIce;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IceBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(IceBlock.class)
public abstract class YetiArenaIceMixin {
    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true,
            require = 1, allow = 1)
    private void preserveArena(BlockState state, ServerLevel level,
                               BlockPos position, RandomSource random,
                               CallbackInfo callback) {
        // Only the plain ice block is checked, so other blocks that reuse IceBlock's code still
        // tick normally, and protectedAt is never consulted for them.
        if (state.is(Blocks.ICE) && YetiArenaIce.protectedAt(level, position))
            callback.cancel();
    }
}
