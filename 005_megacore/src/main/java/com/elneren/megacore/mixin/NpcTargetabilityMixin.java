/*
 * Makes LivingEntity.canBeSeenAsEnemy return false for living entities the NPC dialogue registry
 * marks as combat protected; other entities run the normal method.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.npc.NpcDialogueBodyRegistry;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class NpcTargetabilityMixin {
    @Inject(method = "canBeSeenAsEnemy", at = @At("HEAD"), cancellable = true)
    private void megacore$hideRegisteredNpcFromCombatTargeting(CallbackInfoReturnable<Boolean> callback) {
        LivingEntity entity = (LivingEntity) (Object) this;
        if (NpcDialogueBodyRegistry.isCombatProtected(entity)) {
            // setReturnValue also cancels the call, so the original method body does not run.
            callback.setReturnValue(false);
        }
    }
}
