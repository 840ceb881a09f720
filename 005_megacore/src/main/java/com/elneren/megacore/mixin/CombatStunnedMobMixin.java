/*
 * Skips a mob's whole server-side AI step for any tick in which CombatStunService reports it
 * stunned or CombatMobService reports it busy.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.combat.CombatMobService;
import com.elneren.megacore.combat.CombatStunService;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class CombatStunnedMobMixin {

	@Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
	private void megacore$pauseDecisions(CallbackInfo callback) {
		// 眩晕或正忙时跳过 AI 决策
		Mob mob = (Mob) (Object) this;
		if (CombatStunService.stunned(mob) || CombatMobService.busy(mob)) {
			// Cancelling at the head skips the entire method body for that tick. The check runs
			// again on the next one.
			callback.cancel();
		}
	}

}
