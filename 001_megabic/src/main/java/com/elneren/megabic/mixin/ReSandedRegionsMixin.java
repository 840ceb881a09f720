/*
 * Stops the targeted mod class's common and client setup handlers by cancelling each one at its
 * first instruction.
 */
package com.elneren.megabic.mixin;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.desertsanddunes.DesertsanddunesMod", remap = false)
public abstract class ReSandedRegionsMixin {
	/**
	 * Cancelling at HEAD means no part of commonSetup runs, including anything it would have
	 * queued.
	 */
	@Inject(method = "commonSetup", at = @At("HEAD"), cancellable = true)
	private void megabic$deferredRegions(FMLCommonSetupEvent event, CallbackInfo callback) {
		callback.cancel();
	}

	/**
	 * clientSetup is cancelled the same way. Its event fires only on the physical client, so
	 * dedicated servers never reach this hook.
	 */
	@Inject(method = "clientSetup", at = @At("HEAD"), cancellable = true)
	private void megabic$deferredFog(FMLClientSetupEvent event, CallbackInfo callback) {
		callback.cancel();
	}
}
