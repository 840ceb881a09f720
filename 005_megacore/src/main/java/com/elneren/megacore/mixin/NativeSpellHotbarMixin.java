/*
 * Cancels Spell Engine's HudRenderHelper.render at its head, so none of that HUD is drawn.
 */
package com.elneren.megacore.mixin;

import net.minecraft.client.gui.GuiGraphics;
import net.spell_engine.client.gui.HudRenderHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Suppresses Spell Engine's HUD rendering so only one skill row is drawn. */
@Mixin(value = HudRenderHelper.class, remap = false)
public abstract class NativeSpellHotbarMixin {

    /**
     * The full descriptor picks the (GuiGraphics, float, boolean) overload. The cancel has no
     * condition and ignores both the tick delta and the boolean flag.
     */
    @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;FZ)V",
            at = @At("HEAD"), cancellable = true)
    private static void megacore$singleSkillRow(GuiGraphics graphics, float tickDelta,
            boolean config, CallbackInfo callback) {
        callback.cancel();
    }
}
