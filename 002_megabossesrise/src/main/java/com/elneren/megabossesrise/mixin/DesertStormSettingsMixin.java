/*
 * Cancels the storm mod's screen-init handler at its head, so its body never runs after a screen
 * initializes.
 */
package com.elneren.megabossesrise.mixin;

import com.BreadRes.DesertStorms.client.gui.StormSettingsButtonHandler;

import net.neoforged.neoforge.client.event.ScreenEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StormSettingsButtonHandler.class, remap = false)
public abstract class DesertStormSettingsMixin {
    /**
     * Keeps the storm mod from adding its settings button to screens.
     */
    @Inject(method = "onScreenInit", at = @At("HEAD"), cancellable = true,
            require = 1, allow = 1)
    private static void megabossesrise$noSettingsButton(
            ScreenEvent.Init.Post event, CallbackInfo ci) {
        // With require and allow both 1, applying the mixin fails unless onScreenInit yields
        // exactly one injection point.
        ci.cancel();
    }
}
