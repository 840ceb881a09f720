/*
 * Changes Ferrouslime behaviour only while MineResidentBinding reports the entity as managed.
 * Otherwise, every hook passes the native call or value through unchanged. At the head of each
 * tick, the head-count history and both merge progress fields are pinned. Redirects inside tick
 * then discard the attribute base-value writes and heal calls. Merging, combat splits and the
 * split in remove are refused. doHurtTarget only starts a windup, and the later hurt call in tick
 * uses the ATTACK_DAMAGE attribute.
 */
package com.elneren.megamining.mixin;

import com.github.alexmodguy.alexscaves.server.entity.living.FerrouslimeEntity;
import com.elneren.megamining.mine.MineResidentBinding;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For a managed mine resident, Ferrouslime keeps a stable head state: no head
 * transition changes its stats or heals it, it never merges or splits, and its
 * melee goes through the attack telegraph.
 */
@Mixin(value = FerrouslimeEntity.class, remap = false)
public abstract class ManagedFerrouslimeMixin {
    /**
     * This windup value is written into ATTACK_TICK when a managed melee starts, in place of
     * dealing damage immediately.
     */
    private static final int ATTACK_WINDUP_TICKS = 10;

    @Shadow @Final private static EntityDataAccessor<Integer> ATTACK_TICK;
    @Shadow private float prevMergeProgress;
    @Shadow private float mergeProgress;

    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void megamining$stabilizeManagedHeadState(CallbackInfo callback) {
        if (!managed()) {
            return;
        }

        // Copying the current head count into prevHeadCount makes the previous and current counts
        // equal before the native tick body runs.
        ferrouslime().prevHeadCount = ferrouslime().getHeadCount();
        // Both merge progress fields are held at the same 5.0 every tick, so the previous and
        // current values always match for a managed entity.
        prevMergeProgress = 5.0F;
        mergeProgress = 5.0F;
    }

    @Redirect(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/attributes/AttributeInstance;setBaseValue(D)V"),
            remap = false
    )
    private void megamining$keepAuthoredStatsDuringHeadTransition(
            AttributeInstance attribute,
            double nativeValue) {
        // Every setBaseValue call inside tick is redirected here. A managed entity skips all of
        // them and keeps its authored attribute values.
        if (!managed()) {
            attribute.setBaseValue(nativeValue);
        }
    }

    @Redirect(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lcom/github/alexmodguy/alexscaves/server/entity/living/FerrouslimeEntity;heal(F)V"),
            remap = false
    )
    private void megamining$denyNativeHeadTransitionHealing(
            FerrouslimeEntity ferrouslime,
            float amount) {
        // Only heal calls made inside tick are dropped. Healing from anywhere else still reaches a
        // managed ferrouslime.
        if (!managed()) {
            ferrouslime.heal(amount);
        }
    }

    @Inject(method = "canForm", at = @At("HEAD"), cancellable = true, remap = false)
    private void megamining$denyManagedMerging(CallbackInfoReturnable<Boolean> callback) {
        if (managed()) {
            // Forcing false at the head skips the native canForm check entirely for a managed
            // entity.
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "split", at = @At("HEAD"), cancellable = true, remap = false)
    private void megamining$denyManagedCombatSplit(
            int cooldown,
            CallbackInfoReturnable<Boolean> callback) {
        if (managed()) {
            // The native split body is skipped and false is returned, whatever cooldown was passed
            // in.
            callback.setReturnValue(false);
        }
    }

    @Redirect(
            method = "remove",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/github/alexmodguy/alexscaves/server/entity/living/FerrouslimeEntity;getHeadCount()I",
                    ordinal = 0
            ),
            remap = false
    )
    private int megamining$denyManagedDeathSplit(FerrouslimeEntity ferrouslime) {
        // Only the first getHeadCount call in remove is replaced. A managed entity reports a
        // single head there, whatever its real count.
        return managed() ? 1 : ferrouslime.getHeadCount();
    }

    @Inject(method = "doHurtTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void megamining$deferManagedMeleeToTelegraph(
            Entity target,
            CallbackInfoReturnable<Boolean> callback) {
        if (!managed()) {
            return;
        }

        // Writing ATTACK_TICK through entity data sends the windup to clients. Returning true
        // reports the attack as made, although no damage is dealt here.
        ferrouslime().getEntityData().set(ATTACK_TICK, ATTACK_WINDUP_TICKS);
        callback.setReturnValue(true);
    }

    /**
     * A managed resident's melee hit deals its ATTACK_DAMAGE attribute value
     * instead of the native damage.
     */
    @ModifyArg(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"
            ),
            index = 1,
            remap = false
    )
    private float megamining$useAuthoredMeleeDamage(float nativeDamage) {
        // Every LivingEntity.hurt call in tick is affected. For example, an ATTACK_DAMAGE
        // attribute of 6.0 makes a managed hit deal 6.0, whatever native damage was computed.
        return managed()
                ? (float) ferrouslime().getAttributeValue(Attributes.ATTACK_DAMAGE)
                : nativeDamage;
    }

    /**
     * This is checked on every hook call rather than cached, so a change in binding takes effect
     * on the next call.
     */
    private boolean managed() {
        return MineResidentBinding.isManaged(ferrouslime());
    }

    private FerrouslimeEntity ferrouslime() {
        return (FerrouslimeEntity) (Object) this;
    }
}
