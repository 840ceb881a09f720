/*
 * Makes any living entity that ClientControlledUnitState reports as the local controlled unit
 * answer false to canBeSeenAsEnemy, so targeting that asks this check will pass it over. Other
 * entities use the vanilla answer.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.ClientControlledUnitState;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class ControlledUnitEnemyVisibilityMixin {
	@Inject(method = "canBeSeenAsEnemy", at = @At("HEAD"), cancellable = true)
	private void megacore$hideLocalControlledUnitFromCombatTargeting(final CallbackInfoReturnable<Boolean> callback) {
		final LivingEntity self = (LivingEntity) (Object) this;
		if (ClientControlledUnitState.isLocalControlledUnit(self)) {
			callback.setReturnValue(false);
		}
	}
}
