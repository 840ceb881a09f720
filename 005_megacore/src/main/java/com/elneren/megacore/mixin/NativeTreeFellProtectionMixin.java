/*
 * Wraps the block-breaker consumer returned by FellTreeResult.makeBlockBreaker in a filter. A
 * position is forwarded only when NativeTreeChop.mayFell allows the player to fell it, and refused
 * positions are skipped without breaking.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.tree.NativeTreeChop;

import ht.treechop.common.chop.FellTreeResult;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Wraps TreeChop's block breaker so only blocks the player may fell are passed on to it. */
@Mixin(value = FellTreeResult.class, remap = false)
abstract class NativeTreeFellProtectionMixin {

    @Inject(method = "makeBlockBreaker", at = @At("RETURN"), cancellable = true)
    private static void megacore$protectFelledBlocks(ServerPlayer player, ServerLevel level,
            CallbackInfoReturnable<Consumer<BlockPos>> callback) {
        // At RETURN the native breaker already exists; the lambda closes over it, the player and
        // the level, and runs once for each position TreeChop tries to break.
        final var nativeBreaker = callback.getReturnValue();
        callback.setReturnValue((BlockPos pos) -> {
            if (NativeTreeChop.mayFell(player, level, pos)) nativeBreaker.accept(pos);
        });
    }
}
