/*
 * Exposes a setter for the arrow's private firedFromWeapon field, so other code can set which
 * weapon stack the arrow records.
 */
package com.elneren.megacore.mixin;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractArrow.class)
public interface ArrowFiringWeaponAccessor {
	@Accessor("firedFromWeapon")
	void megacore$setFiringWeapon(ItemStack stack);
}
