/*
 * Lets KrakenCannonSafety veto damage to the boss mod's cannon entity. When it protects the cannon
 * against the given source, hurt returns false at once and the cannon's own damage handling never
 * runs.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megabossesrise.KrakenCannonSafety;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.unusual.block_factorys_bosses.entity.decoration.CannonEntity")
abstract class KrakenCannonMixin {
    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void megabossesrise$protectOperator(
            DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        // When protect returns false, the callback is left alone and the original hurt logic
        // proceeds.
        if (KrakenCannonSafety.protect((Entity) (Object) this, source)) {
            callback.setReturnValue(false);
        }
    }
}
