/*
 * Inside the hurt method of two Cataclysm boss base classes, replaces the value returned by
 * RangeLimit() with Double.MAX_VALUE when PlayerProjectileAccess permits the damage source.
 * Otherwise the boss's own limit is kept.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.elneren.megacore.combat.PlayerProjectileAccess;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Lifts the Cataclysm bosses' damage range limit for hits that PlayerProjectileAccess permits. */
@Pseudo
@Mixin(targets = {
		"com.github.L_Ender.cataclysm.entity.InternalAnimationMonster.IABossMonsters.IABoss_monster",
		"com.github.L_Ender.cataclysm.entity.AnimationMonster.BossMonsters.LLibrary_Boss_Monster"
}, remap = false)
public abstract class NativeProjectileRangeMixin {

	// Two @At targets cover both class hierarchies, and require = 1 demands at least one matching
	// call. The handler receives the captured value first, then hurt's own (source, amount)
	// parameters.
	@ModifyExpressionValue(
			method = "hurt",
			at = {
					@At(value = "INVOKE", target = "Lcom/github/L_Ender/cataclysm/entity/InternalAnimationMonster/IABossMonsters/IABoss_monster;RangeLimit()D"),
					@At(value = "INVOKE", target = "Lcom/github/L_Ender/cataclysm/entity/AnimationMonster/BossMonsters/LLibrary_Boss_Monster;RangeLimit()D")
			},
			require = 1
	)
	private double megacore$allowArrivingProjectile(double rangeLimit, DamageSource source, float amount) {
		return PlayerProjectileAccess.permits((Entity) (Object) this, source) ? Double.MAX_VALUE : rangeLimit;
	}
}
