/*
 * Replaces the result of the enderman type comparison in AbstractArrow.onHitEntity. The result is
 * routed through PlayerProjectileAccess.retainGuard, together with the hit entity and an arrow
 * damage source built from this arrow and its owner.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.expression.Definition;
import com.llamalad7.mixinextras.expression.Expression;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.elneren.megacore.combat.PlayerProjectileAccess;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(AbstractArrow.class)
public abstract class ArrowEndermanImpactMixin {
	/**
	 * require = 1 makes mixin application fail when the comparison cannot be found, instead of
	 * skipping it silently.
	 */
	@ModifyExpressionValue(
		method = "onHitEntity",
		at = @At("MIXINEXTRAS:EXPRESSION"),
		require = 1
	)
	@Definition(id = "enderman", field = "Lnet/minecraft/world/entity/EntityType;ENDERMAN:Lnet/minecraft/world/entity/EntityType;")
	@Expression("? == enderman")
	private boolean megacore$ordinaryAcceptedHit(boolean original, EntityHitResult hit) {
		AbstractArrow arrow = (AbstractArrow) (Object) this;
		return PlayerProjectileAccess.retainGuard(original, hit.getEntity(), arrow.damageSources().arrow(arrow, arrow.getOwner()));
	}
}
