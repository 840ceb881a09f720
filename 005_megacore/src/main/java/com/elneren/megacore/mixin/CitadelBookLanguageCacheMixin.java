/*
 * On each render of the target book screen, checks whether the active language object has changed
 * and, if so, clears prevPageJSON. Clearing it drops the screen's record of its last loaded page.
 * The same one-reference cache is used for chat elsewhere in this package.
 */
package com.elneren.megacore.mixin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "com.github.alexthe666.citadel.client.gui.GuiBasicBook",
        remap = false
)
public abstract class CitadelBookLanguageCacheMixin {
    @Shadow protected ResourceLocation prevPageJSON;
    /**
     * Compared by reference; null at first, so the first render also clears the page record.
     */
    @Unique private Language megacore$renderLanguage;

    /**
     * The full descriptor selects the four-argument render; require and allow of 1 demand exactly
     * one match.
     */
    @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
            at = @At("HEAD"), require = 1, allow = 1)
    private void megacore$refreshLanguage(GuiGraphics graphics, int x, int y,
                                          float partialTick, CallbackInfo ci) {
        Language current = Language.getInstance();
        if (megacore$renderLanguage != current) {
            megacore$renderLanguage = current;
            prevPageJSON = null;
        }
    }
}
