/*
 * Hands each melee hit a mob attempts to CombatMobService first. When the service intercepts it,
 * vanilla doHurtTarget is skipped and false is returned, meaning no hit landed.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.combat.CombatMobService;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.hoglin.Hoglin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The subclasses are listed because each declares its own doHurtTarget. A head injection in Mob
 * alone would not run inside their overrides.
 */
@Mixin({
	Mob.class,
	IronGolem.class,
	Hoglin.class,
	Zoglin.class,
	Ravager.class,
	Zombie.class,
	WitherSkeleton.class
})
public abstract class CombatMobAttackMixin {

	@Inject(method = "doHurtTarget", at = @At("HEAD"), cancellable = true)
	private void megacore$schedule(Entity target, CallbackInfoReturnable<Boolean> callback) {
		if (CombatMobService.intercept((Mob) (Object) this, target)) {
			callback.setReturnValue(false);
		}
	}

}
