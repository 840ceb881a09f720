/*
 * Stops Weather2's client scene ticking outright, so its client-side weather presentation never
 * updates.
 */
package com.elneren.megabossesrise.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import weather2.client.SceneEnhancer;

@Mixin(value = SceneEnhancer.class, remap = false)
public abstract class Weather2EnvironmentMixin {
    /**
     * require and allow of 2 demand that both named methods are found, each once. Every call then
     * returns immediately.
     */
    @Inject(method = {"tickClient", "tickClientThreaded"}, at = @At("HEAD"),
            cancellable = true, require = 2, allow = 2)
    private void islandControlsPresentation(CallbackInfo callback) {
        callback.cancel();
    }
}
