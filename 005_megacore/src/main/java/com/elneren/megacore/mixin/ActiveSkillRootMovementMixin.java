/*
 * Cancels horizontal movement of rooted living entities at the start of Entity.move. Only downward
 * vertical motion is kept, so a rooted entity can still fall but cannot walk, rise or be pushed
 * sideways.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.skills.ActiveSkillEffects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Entity.class)
public abstract class ActiveSkillRootMovementMixin {
	@ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
	private Vec3 megacore$rootMovement(Vec3 movement) {
		if ((Object) this instanceof LivingEntity living && ActiveSkillEffects.isRooted(living)) {
			// The stored velocity is clamped as well as this move's vector, so it stays consistent
			// with the clamped move. Math.min(0, y) keeps falling speed but zeroes any rise, e.g.
			// y=0.42 becomes 0 and y=-0.3 stays -0.3.
			living.setDeltaMovement(0.0D, Math.min(0.0D, living.getDeltaMovement().y), 0.0D);
			return new Vec3(0.0D, Math.min(0.0D, movement.y), 0.0D);
		}
		return movement;
	}
}
