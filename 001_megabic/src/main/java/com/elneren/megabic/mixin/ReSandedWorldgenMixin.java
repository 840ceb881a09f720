/*
 * Neutralises two hooks of the targeted biome class. The surface rule adapter hands back its input
 * unchanged, and the server-about-to-start handler is cancelled, so neither does any of its own
 * work.
 */
package com.elneren.megabic.mixin;

import net.minecraft.core.Holder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.desertsanddunes.init.DesertsanddunesModBiomes", remap = false)
public abstract class ReSandedWorldgenMixin {
	/**
	 * setReturnValue on a cancellable callback also cancels the method body. The dimension
	 * argument is therefore ignored, and every dimension gets the original rule back.
	 */
	@Inject(method = "adaptSurfaceRule", at = @At("HEAD"), cancellable = true)
	private static void megabic$existingTerrain(SurfaceRules.RuleSource original, Holder<DimensionType> dimension,
			CallbackInfoReturnable<SurfaceRules.RuleSource> callback) {
		callback.setReturnValue(original);
	}

	/**
	 * Cancelled at HEAD, so none of the handler's startup work runs.
	 */
	@Inject(method = "onServerAboutToStart", at = @At("HEAD"), cancellable = true)
	private static void megabic$deferredBiomes(ServerAboutToStartEvent event, CallbackInfo callback) {
		callback.cancel();
	}
}
