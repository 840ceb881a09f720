/*
 * Cancels the storm mod's post-GUI overlay handler at its head on every call, so nothing it would
 * draw appears.
 */
package com.elneren.megabossesrise.mixin;

import com.BreadRes.DesertStorms.client.SandstormClientEffects;

import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Suppress the storm's overlay text. */
@Mixin(value = SandstormClientEffects.class, remap = false)
public abstract class DesertStormHudMixin {
    /**
     * require = 1 fails at load if the handler is not found, and allow = 1 fails if more than one
     * method matches, so a renamed or overloaded target surfaces at startup.
     */
    @Inject(
        method = "onRenderOverlay",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        allow = 1
    )
    private static void megabossesrise$noStormText(
            RenderGuiEvent.Post event,
            CallbackInfo ci
    ) {
        ci.cancel();
    }
}
