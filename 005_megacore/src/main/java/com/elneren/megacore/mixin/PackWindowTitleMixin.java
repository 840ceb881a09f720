/*
 * Hands the title string that createTitle computed to PackBranding.windowTitle and returns its
 * result instead.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.PackBranding;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes every window title Minecraft creates through the pack branding.
 */
@Mixin(Minecraft.class)
public abstract class PackWindowTitleMixin {
    /**
     * Uses RETURN with cancellable so setReturnValue can replace the value vanilla has already
     * built.
     */
    @Inject(method = "createTitle", at = @At("RETURN"), cancellable = true)
    private void megacore$packWindowTitle(CallbackInfoReturnable<String> result) {
        result.setReturnValue(PackBranding.windowTitle(result.getReturnValue()));
    }
}
