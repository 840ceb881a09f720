/*
 * Stops the client's drop action when DevelopingWeaponProtection rejects the selected hotbar
 * stack, and shows a translated message on the action bar.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.loot.DevelopingWeaponProtection;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LocalPlayer.class)
public abstract class DevelopingWeaponClientDropMixin {
	@Inject(method = "drop(Z)Z", at = @At("HEAD"), cancellable = true)
	private void megacore$protectToss(final boolean all, final CallbackInfoReturnable<Boolean> cir) {
		final var tossedPlayer = (LocalPlayer) (Object) this;
		if (DevelopingWeaponProtection.rejectDrop(tossedPlayer, tossedPlayer.getInventory().getSelected())) {
			tossedPlayer.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.megacore.weapon.cannot_drop"), true);
			// Returning false at HEAD skips the whole method, so nothing is tossed whether all was
			// true or false.
			cir.setReturnValue(false);
		}
	}
}
