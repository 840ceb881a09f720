/*
 * Changes what the anvil writes back into its first input slot when the result is taken. If an
 * auto-fire hook is being applied to a bow that does not have one yet, only one hook is used up
 * rather than the whole stack.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elneren.megacore.archery.ArcheryEquipment;
import com.elneren.megacore.archery.AutoFireHookService;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(AnvilMenu.class)
public abstract class AutoFireAnvilMixin {
	@WrapOperation(
		method = "onTake",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/world/Container;setItem(ILnet/minecraft/world/item/ItemStack;)V")
	)
	private void megacore$oneHook(Container container, int slot, ItemStack replacement, Operation<Void> original) {
		// This branch matches only the clearing write to slot 0 (an empty replacement), with a
		// hook in slot 0 and an unhooked bow in slot 1. A stack of 5 hooks is then written back as
		// 4. Every other write passes through unchanged.
		if (slot == 0 && replacement.isEmpty() && container.getItem(0).is(ArcheryEquipment.AUTO_FIRE_HOOK.get()) &&
			container.getItem(1).getItem() instanceof BowItem && !AutoFireHookService.applied(container.getItem(1))) {
			ItemStack remainder = container.getItem(0).copy();
			remainder.shrink(1);
			original.call(container, slot, remainder);
		} else original.call(container, slot, replacement);
	}
}
