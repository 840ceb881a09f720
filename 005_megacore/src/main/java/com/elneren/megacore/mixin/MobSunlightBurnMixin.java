/*
 * Cancels Mob.isSunBurnTick at its start and returns false for every mob.
 */
package com.elneren.megacore.mixin;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mobs never get the sunlight burn condition.
 */
@Mixin(Mob.class)
public abstract class MobSunlightBurnMixin {

    /**
     * At HEAD the vanilla sunlight checks never run. A subclass override that does not call this
     * method is not affected.
     */
    @Inject(method = "isSunBurnTick", at = @At("HEAD"), cancellable = true)
    private void megacore$noSunlightIgnition(CallbackInfoReturnable<Boolean> callback) {
        callback.setReturnValue(false);
    }
}
