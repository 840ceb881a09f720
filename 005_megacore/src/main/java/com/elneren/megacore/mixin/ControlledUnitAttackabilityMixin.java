/*
 * Makes any entity that ClientControlledUnitState reports as the local controlled unit answer
 * false to isAttackable, before vanilla checks run. All other entities keep vanilla behaviour.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.ClientControlledUnitState;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class ControlledUnitAttackabilityMixin {
	@Inject(method = "isAttackable", at = @At("HEAD"), cancellable = true)
	private void megacore$rejectLocalControlledUnitAttack(final CallbackInfoReturnable<Boolean> callback) {
		final Entity self = (Entity) (Object) this;
		if (ClientControlledUnitState.isLocalControlledUnit(self)) {
			callback.setReturnValue(false);
		}
	}
}
