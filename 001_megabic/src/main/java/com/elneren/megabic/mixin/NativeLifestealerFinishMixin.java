/*
 * After the listed effect-expiry procedure runs, its entity is passed to
 * NativeBossMechanicEffects.finish, the counterpart of the recover call made in
 * NativeBossHurtEffectsMixin.
 */
package com.elneren.megabic.mixin;

import com.elneren.megabic.combat.NativeBossMechanicEffects;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.mcreator.borninchaosv.procedures.DarkSplashPriIstiechieniiEffiektaProcedure", remap = false)
public abstract class NativeLifestealerFinishMixin {
    /**
     * RETURN injects before each return point, so finish runs on every normal exit of execute but
     * not if it throws.
     */
    @Inject(method = "execute", at = @At("RETURN"), require = 1)
    private static void megabic$finishRecovery(Entity boss, CallbackInfo callback) {
        NativeBossMechanicEffects.finish(boss);
    }
}
