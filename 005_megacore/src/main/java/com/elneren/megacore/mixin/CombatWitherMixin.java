/*
 * Blocks the wither's head-projectile attacks while CombatBossService reports that the wither is
 * performing.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.combat.CombatBossService;

import net.minecraft.world.entity.boss.wither.WitherBoss;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WitherBoss.class)
public abstract class CombatWitherMixin {

	/**
	 * The descriptor picks the overload that takes a head index, target coordinates and a
	 * blue-skull flag.
	 */
	@Inject(method = "performRangedAttack(IDDDZ)V", at = @At("HEAD"), cancellable = true)
	private void megacore$phaseProjectile(int head, double x, double y, double z, boolean blueSkull, CallbackInfo callback) {
		if (CombatBossService.performing((WitherBoss) (Object) this)) {
			callback.cancel();
		}
	}

}
