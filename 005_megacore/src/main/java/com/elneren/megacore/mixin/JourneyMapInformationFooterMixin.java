/*
 * Lets JourneyMapInformationFooter replace the minimap's info labels. When its render returns
 * true, DisplayVars.drawInfoLabels is cancelled and JourneyMap draws none of its own labels; when
 * it returns false, JourneyMap's labels are drawn as usual.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.JourneyMapInformationFooter;

import journeymap.client.ui.minimap.DisplayVars;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DisplayVars.class, remap = false)
public abstract class JourneyMapInformationFooterMixin {
    @Inject(
            method = "drawInfoLabels",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private void megacore$drawInformationFooter(
            GuiGraphics graphics,
            MultiBufferSource buffers,
            long now,
            CallbackInfo callback) {
        // The cast through Object passes the DisplayVars instance being drawn on to the footer.
        if (JourneyMapInformationFooter.render(graphics, (DisplayVars) (Object) this)) {
            callback.cancel();
        }
    }
}
