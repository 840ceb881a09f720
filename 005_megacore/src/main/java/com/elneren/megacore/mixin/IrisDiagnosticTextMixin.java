/*
 * Passes every message given to LocalPlayer.displayClientMessage through
 * IrisDiagnosticText.localize before the original method sees it. require and allow both set to 1
 * make the injection apply exactly once, failing otherwise.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.text.IrisDiagnosticText;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LocalPlayer.class)
public abstract class IrisDiagnosticTextMixin {
    @ModifyVariable(
            method = "displayClientMessage",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 1,
            allow = 1)
    private Component megacore$irisDiagnostic(Component message) {
        return IrisDiagnosticText.localize(message);
    }
}
