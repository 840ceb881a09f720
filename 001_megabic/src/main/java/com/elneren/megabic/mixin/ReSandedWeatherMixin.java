/*
 * Disables the targeted sandstorm procedure's per-player tick handler by cancelling it at HEAD, so
 * it does no work for any player.
 */
package com.elneren.megabic.mixin;

import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.desertsanddunes.procedures.SandstormWeatherProcedure", remap = false)
public abstract class ReSandedWeatherMixin {
	/**
	 * The target handler is static, so the injected method must be static too.
	 */
	@Inject(method = "onPlayerTick", at = @At("HEAD"), cancellable = true)
	private static void megabic$deferredWeather(PlayerTickEvent.Post event, CallbackInfo callback) {
		callback.cancel();
	}
}
