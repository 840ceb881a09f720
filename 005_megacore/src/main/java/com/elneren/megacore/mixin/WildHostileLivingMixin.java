/*
 * Sends LivingEntity combat entry points through WildHostileCombatPolicy: attack checks, damage,
 * recording the last attacker, direct health writes and effects added with a source entity. Each
 * hook passes this entity as victim or actor, then either cancels the vanilla call, forces a false
 * result or swaps an argument for null. The getBrain hook also tags the returned brain with this
 * entity, and the Brain mixin reads that owner when filtering memories.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elneren.megacore.combat.WildHostileCombatPolicy;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class WildHostileLivingMixin {
    /**
     * The full descriptor selects the single-LivingEntity overload. When the pair is forbidden,
     * false is returned and the vanilla check never runs.
     */
    @Inject(method = "canAttack(Lnet/minecraft/world/entity/LivingEntity;)Z", at = @At("HEAD"), cancellable = true)
    private void megacore$canAttack(LivingEntity victim, CallbackInfoReturnable<Boolean> callback) {
        if (WildHostileCombatPolicy.forbidden((Entity) (Object) this, victim)) callback.setReturnValue(false);
    }

    /**
     * The whole hurt call is handed to applyDamage as a supplier, so the policy decides whether
     * original.call runs at all, and its boolean becomes hurt's result.
     */
    @WrapMethod(method = "hurt")
    private boolean megacore$damage(DamageSource source, float amount, Operation<Boolean> original) {
        return WildHostileCombatPolicy.applyDamage((Entity) (Object) this, source, () -> original.call(source, amount));
    }

    /**
     * Swapping the attacker for null at HEAD means vanilla setLastHurtByMob works on null, so a
     * forbidden attacker is never recorded for retaliation.
     */
    @ModifyVariable(method = "setLastHurtByMob", at = @At("HEAD"), argsOnly = true)
    private LivingEntity megacore$retaliation(LivingEntity attacker) {
        return WildHostileCombatPolicy.forbidden((Entity) (Object) this, attacker) ? null : attacker;
    }

    /**
     * Catches health written directly through setHealth, separately from the hurt wrapper above;
     * cancelling leaves health unchanged.
     */
    @Inject(method = "setHealth", at = @At("HEAD"), cancellable = true)
    private void megacore$directHealth(float health, CallbackInfo callback) {
        LivingEntity victim = (LivingEntity) (Object) this;
        if (WildHostileCombatPolicy.preventsHealthChange(victim, health)) callback.cancel();
    }

    /**
     * This descriptor picks the overload that takes a source entity; returning false reports the
     * effect as not applied.
     */
    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
    private void megacore$harmfulEffects(MobEffectInstance effect, Entity source, CallbackInfoReturnable<Boolean> callback) {
        if (WildHostileCombatPolicy.preventsEffect((Entity) (Object) this, effect, source)) callback.setReturnValue(false);
    }

    // Tags the brain with its entity so memory checks know whose brain it is.
    @ModifyReturnValue(method = "getBrain", at = @At("RETURN"))
    private Brain<?> megacore$brainOwner(Brain<?> brain) {
        ((WildHostileCombatPolicy.BrainOwner) brain).megacore$combatOwner((LivingEntity) (Object) this);
        return brain;
    }
}
