/*
 * Cancels the targeted procedure's per-entity tick handler at HEAD, so its checks never run for
 * any entity.
 */
package com.elneren.megabic.mixin;

import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.pinguin.procedures.FrozenzombieeProcedure", remap = false)
public abstract class WinterHabitatConversionMixin {
	/**
	 * Static to match the static event handler it targets.
	 */
	@Inject(method = "onEntityTick", at = @At("HEAD"), cancellable = true)
	private static void megabic$spawnerOwnsSelection(EntityTickEvent.Pre event, CallbackInfo callback) {
		callback.cancel();
	}
}
