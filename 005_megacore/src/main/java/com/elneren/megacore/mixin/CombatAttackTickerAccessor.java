/*
 * Exposes LivingEntity's private attackStrengthTicker field through a getter and a setter that the
 * mixin generates.
 */
package com.elneren.megacore.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface CombatAttackTickerAccessor {

	@Accessor("attackStrengthTicker")
	int megacore$getAttackTicker();

	@Accessor("attackStrengthTicker")
	void megacore$setAttackTicker(int value);

}
