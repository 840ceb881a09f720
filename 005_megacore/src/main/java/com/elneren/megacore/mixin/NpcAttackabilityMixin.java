/*
 * Makes Entity.isAttackable return false for entities the NPC dialogue registry reports as combat
 * protected. The check runs at the head of the method, and unprotected entities fall through to
 * the normal method body.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.npc.NpcDialogueBodyRegistry;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class NpcAttackabilityMixin {
    @Inject(method = "isAttackable", at = @At("HEAD"), cancellable = true)
    private void megacore$rejectRegisteredNpcAttack(CallbackInfoReturnable<Boolean> callback) {
        Entity entity = (Entity) (Object) this;
        if (NpcDialogueBodyRegistry.isCombatProtected(entity)) {
            callback.setReturnValue(false);
        }
    }
}
