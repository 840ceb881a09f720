/*
 * Stops Road Architect's loading-overlay render handler from running when WorldLoadingOverlay says
 * to suppress it for the current screen. The target class is named as a string under @Pseudo, so
 * it need not be present when this mixin is compiled.
 */
package com.elneren.megahud.mixin;

import com.elneren.megahud.client.WorldLoadingOverlay;

import net.neoforged.neoforge.client.event.ScreenEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Road Architect renders its own loading overlay. Suppress it while MegaHUD
 * owns the player-facing overlay.
 */
@Pseudo
@Mixin(targets = "net.oxcodsnet.roadarchitect.neoforge.client.hook.LoadingOverlaySubscriber", remap = false)
public abstract class RoadArchitectLoadingOverlayMixin {

    /**
     * require = 1 makes Mixin fail loudly if no onRender with this exact descriptor is found.
     */
    @Inject(method = "onRender(Lnet/neoforged/neoforge/client/event/ScreenEvent$Render$Post;)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private static void megahud$ownedLoading(ScreenEvent.Render.Post event, CallbackInfo callback) {
        // Cancelling at HEAD skips the handler's whole body for this frame; otherwise the handler
        // runs unchanged.
        if (WorldLoadingOverlay.suppressesRoadArchitect(event.getScreen())) callback.cancel();
    }
}
