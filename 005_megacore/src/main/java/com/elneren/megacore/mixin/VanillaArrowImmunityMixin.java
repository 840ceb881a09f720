/*
 * In the Wither's and Shulker's hurt methods, feeds the result of the instanceof AbstractArrow
 * test to PlayerProjectileAccess.retainGuard, along with this entity and the damage source, and
 * uses its answer in place of the test. require = 1 makes application fail if the expression is
 * not found.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.expression.Definition;
import com.llamalad7.mixinextras.expression.Expression;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.elneren.megacore.combat.PlayerProjectileAccess;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin({WitherBoss.class, Shulker.class})
public abstract class VanillaArrowImmunityMixin {
	@ModifyExpressionValue(method = "hurt",
			at = @At("MIXINEXTRAS:EXPRESSION"),
			require = 1)
	@Definition(id = "arrow", type = AbstractArrow.class)
	@Expression("? instanceof arrow")
	private boolean megacore$playerArrowAccess(boolean original, DamageSource source, float amount) {
		// original is the raw instanceof result, handed over so retainGuard can keep or clear the
		// arrow check.
		return PlayerProjectileAccess.retainGuard(original, (Entity) (Object) this, source);
	}
}
