/*
 * Hooks the hurt procedures of the two listed classes in two places. On entry,
 * NativeBossMechanicEffects.recover runs for the boss. Each addEffect call inside execute is then
 * handed to NativeBossMechanicEffects.apply instead of running directly. Both handlers read the
 * boss and attacker from execute's own parameters.
 */
package com.elneren.megabic.mixin;

import com.elneren.megabic.combat.NativeBossMechanicEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
        "net.mcreator.borninchaosv.procedures.LifestealerTrueFormPriRanieniiSushchnostiProcedure",
        "net.mcreator.borninchaosv.procedures.NightmareStalkerPriRanieniiSushchnostiProcedure"
}, remap = false)
public abstract class NativeBossHurtEffectsMixin {
    // No cancellable flag: this only adds work at the start, and the original procedure always
    // continues.
    @Inject(method = "execute", at = @At("HEAD"), require = 1)
    private static void megabic$pendingRecovery(LevelAccessor level, double x, double y, double z,
                                                Entity boss, Entity attacker, CallbackInfo callback) {
        // Recovery runs before any of the procedure's own code, so it precedes every effect the
        // procedure adds below.
        NativeBossMechanicEffects.recover(boss);
    }

    // The first two parameters are the call's receiver and effect. The rest capture execute's
    // parameters and must match its list in order, or the redirect cannot attach and require = 1
    // fails loading.
    @Redirect(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z"), require = 1)
    private static boolean megabic$selfEffect(LivingEntity target, MobEffectInstance effect, LevelAccessor level,
                                              double x, double y, double z, Entity boss, Entity attacker) {
        // apply's boolean replaces addEffect's result, so the procedure sees whether apply reports
        // the effect as added; target and boss may differ.
        return NativeBossMechanicEffects.apply(boss, target, effect);
    }
}
