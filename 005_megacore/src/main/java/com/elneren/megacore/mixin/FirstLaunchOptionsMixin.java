/*
 * After Options.load has finished reading client settings, hands the loaded Options to
 * ClientFirstLaunchOptions.apply, so its changes are applied on top of those values.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.ClientFirstLaunchOptions;

import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Options.class)
public abstract class FirstLaunchOptionsMixin {
	@Inject(method = "load()V", at = @At("RETURN"))
	private void megacore$firstLaunchDefaults(final CallbackInfo callback) {
		ClientFirstLaunchOptions.apply((Options) (Object) this);
	}
}
