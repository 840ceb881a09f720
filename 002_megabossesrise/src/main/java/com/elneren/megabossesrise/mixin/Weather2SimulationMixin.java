/*
 * Turns off Weather2's own server weather simulation by returning from its tick before any of it
 * runs.
 */
package com.elneren.megabossesrise.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import weather2.weathersystem.WeatherManagerServer;

@Mixin(value = WeatherManagerServer.class, remap = false)
public abstract class Weather2SimulationMixin {
    /**
     * The injection must match exactly once, and the cancel is unconditional, so nothing in the
     * tick executes.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true,
            require = 1, allow = 1)
    private void authoredWeatherOnly(CallbackInfo callback) {
        callback.cancel();
    }
}
