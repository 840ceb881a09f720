/*
 * Cancels ServerPlayer.isCreative at its head with false whenever
 * CreativeAggroService.shouldTreatAsSurvivalForAi accepts the player; otherwise the real game-mode
 * answer is returned.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.combat.CreativeAggroService;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports creative players as non-creative whenever CreativeAggroService says mob AI
 * should treat them as survival targets.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerCreativeAggroMixin {
    @Inject(method = "isCreative", at = @At("HEAD"), cancellable = true)
    private void megacore$hideCreativeFlagFromForcedMobAi(
            final CallbackInfoReturnable<Boolean> callback) {
        // The hook covers every caller of isCreative, not only mob AI, so whatever the service
        // decides is seen by all code that asks about this player.
        if (CreativeAggroService.shouldTreatAsSurvivalForAi((ServerPlayer) (Object) this)) {
            callback.setReturnValue(false);
        }
    }
}
