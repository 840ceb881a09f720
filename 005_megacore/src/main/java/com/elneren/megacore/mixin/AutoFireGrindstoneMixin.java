/*
 * Lets a grindstone remove the auto-fire hook. When exactly one input holds a hooked item, the
 * result becomes an unhooked copy.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.archery.AutoFireHookService;

import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GrindstoneMenu.class)
public abstract class AutoFireGrindstoneMixin {
	@Inject(method = "computeResult", at = @At("RETURN"), cancellable = true)
	private void megacore$removeHook(ItemStack top, ItemStack bottom, CallbackInfoReturnable<ItemStack> callback) {
		// If both slots are filled or both are empty, the result is left alone. Only a single
		// filled input qualifies.
		if (top.isEmpty() == bottom.isEmpty()) return;

		ItemStack input = top.isEmpty() ? bottom : top;
		if (!AutoFireHookService.applied(input)) return;

		// With no vanilla result, the input is copied. Otherwise the vanilla result is copied.
		// Either way the copy is unhooked, so the input stack itself is not changed.
		ItemStack output = callback.getReturnValue().isEmpty() ? input.copy() : callback.getReturnValue().copy();
		AutoFireHookService.apply(output, false);
		callback.setReturnValue(output);
	}
}
