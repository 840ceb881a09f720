/*
 * Makes chat rescale whenever the active language object changes. Each render compares
 * Language.getInstance() with the last one seen, by reference, and calls rescaleChat when they
 * differ. This rebuilds the lines that were laid out under the previous language.
 */
package com.elneren.megacore.mixin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.locale.Language;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatComponent.class)
public abstract class ChatLanguageCacheMixin {
    /**
     * Null before the first render, so the first frame always triggers one rescale.
     */
    @Unique private Language megacore$renderLanguage;

    @Shadow public abstract void rescaleChat();

    /**
     * require and allow of 1 make the mixin fail unless exactly one injection point matches.
     */
    @Inject(method = "render", at = @At("HEAD"), require = 1, allow = 1)
    private void megacore$refreshLanguage(GuiGraphics graphics, int ticks, int x, int y,
                                          boolean focused, CallbackInfo ci) {
        Language current = Language.getInstance();
        if (megacore$renderLanguage != current) {
            megacore$renderLanguage = current;
            rescaleChat();
        }
    }
}
