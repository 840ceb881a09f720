/*
 * Gives CombatTridentReturn first say over each tick of a thrown trident. When it returns true,
 * vanilla tick logic is skipped for that tick, and otherwise it runs normally.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.combat.CombatTridentReturn;

import net.minecraft.world.entity.projectile.ThrownTrident;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ThrownTrident.class)
public abstract class CombatTridentReturnMixin {

	@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
	private void megacore$recall(CallbackInfo callback) {
		if (CombatTridentReturn.tick((ThrownTrident) (Object) this)) {
			callback.cancel();
		}
	}

}
