/*
 * Blocks creative-screen clicks that would throw a drop-protected stack, whether from a slot or
 * from the cursor, and tells the player why.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.loot.DevelopingWeaponProtection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreativeModeInventoryScreen.class)
public abstract class DevelopingWeaponCreativeDropMixin {
	@Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true)
	private void megacore$protectCreativeToss(Slot slot, int slotId, int button, ClickType clickType, CallbackInfo ci) {
		final var player = Minecraft.getInstance().player;
		// Without a local player nothing is checked, and the click proceeds normally.
		if (player == null) return;
		final var menu = (CreativeModeInventoryScreen.ItemPickerMenu) (Object) ((CreativeModeInventoryScreen) (Object) this).getMenu();
		// In vanilla, slot id -999 with PICKUP is a click outside the window, which drops the
		// carried stack.
		final var clickedOutside = slotId == -999 && clickType == ClickType.PICKUP;
		final var throwingSlot = clickType == ClickType.THROW && slot != null && DevelopingWeaponProtection.isDropProtected(slot.getItem());
		// A THROW on a protected slot item is blocked on its own; a click outside the window or a
		// THROW is also blocked when the cursor carries a protected stack.
		if (throwingSlot || (clickedOutside || clickType == ClickType.THROW) && DevelopingWeaponProtection.isDropProtected(menu.getCarried())) {
			player.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.megacore.weapon.cannot_drop"), true);
			ci.cancel();
		}
	}
}
