/*
 * Cancels both event handlers of the target progression class at their head, so neither a living
 * death nor a block break reaches that class's logic.
 */
package com.elneren.megabic.mixin;

import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.kingsandmonsters.tribute.BogIronProgression", remap = false)
public abstract class BogIronProgressionMixin {
    /**
     * Cancelling here only returns early from this listener; the death event itself is not
     * cancelled and other listeners still see it.
     */
    @Inject(method = "onLivingDeath", at = @At("HEAD"), cancellable = true, require = 1)
    private static void megabic$disableKingUnlock(LivingDeathEvent event, CallbackInfo callback) {
        callback.cancel();
    }

    /**
     * As with deaths, the block break still happens; only this handler's body is skipped.
     */
    @Inject(method = "onBlockBreak", at = @At("HEAD"), cancellable = true, require = 1)
    private static void megabic$disableMiningProgression(BlockEvent.BreakEvent event, CallbackInfo callback) {
        callback.cancel();
    }
}
