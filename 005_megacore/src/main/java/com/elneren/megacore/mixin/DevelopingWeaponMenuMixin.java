/*
 * Cancels any container-menu click for which DevelopingWeaponProtection.rejectClick returns true,
 * on whichever side doClick runs.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.loot.DevelopingWeaponProtection;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class DevelopingWeaponMenuMixin {
	@Inject(method = "doClick", at = @At("HEAD"), cancellable = true)
	private void megacore$protectToss(int slotId, int button, ClickType clickType, Player player, CallbackInfo ci) {
		// Cancelling at HEAD leaves the slots and the carried stack exactly as they were before
		// the click.
		if (DevelopingWeaponProtection.rejectClick((AbstractContainerMenu) (Object) this, slotId, clickType, player)) ci.cancel();
	}
}
