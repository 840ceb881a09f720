/*
 * Refuses server-side drops of the selected stack when DevelopingWeaponProtection rejects them;
 * unlike the client hook, it shows no message.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.loot.DevelopingWeaponProtection;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class DevelopingWeaponServerDropMixin {
	@Inject(method = "drop(Z)Z", at = @At("HEAD"), cancellable = true)
	private void megacore$protectToss(final boolean all, final CallbackInfoReturnable<Boolean> cir) {
		final var tossedPlayer = (ServerPlayer) (Object) this;
		// The false result tells the caller that nothing was dropped.
		if (DevelopingWeaponProtection.rejectDrop(tossedPlayer, tossedPlayer.getInventory().getSelected())) cir.setReturnValue(false);
	}
}
