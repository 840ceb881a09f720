/*
 * Wraps the String.contains checks in the troll's hurt method. When the searched part is "arrow"
 * and PlayerProjectileAccess permits the damage source against this troll, the check reports
 * false, so the arrow match is skipped. Checks for any other substring pass through unchanged.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elneren.megacore.combat.PlayerProjectileAccess;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Lets permitted player arrows past the troll's "arrow" damage-type check. */
@Pseudo
@Mixin(targets = "com.iafenvoy.iceandfire.entity.TrollEntity", remap = false)
public abstract class TrollProjectileAccessMixin {
	@WrapOperation(method = "hurt", at = @At(value = "INVOKE", target = "Ljava/lang/String;contains(Ljava/lang/CharSequence;)Z"))
	private boolean megacore$playerProjectileAccess(String id, CharSequence part, Operation<Boolean> original,
			DamageSource source, float amount) {
		// Example: a matching "arrow" from a permitted source gives true && (false || false) =
		// false. permits is consulted only when the substring matched and the part is "arrow".
		return original.call(id, part) && (!"arrow".contentEquals(part)
				|| !PlayerProjectileAccess.permits((Entity) (Object) this, source));
	}
}
