/*
 * Stops the first renderItemFrames call in draw for the JEI spirit infusion, focusing and repair
 * categories, so those frames are not drawn. With @Pseudo the mixin still applies when these
 * classes are not present.
 */
package com.elneren.megamalum.mixin;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = {
        "com.sammy.malum.compat.jei.categories.SpiritInfusionRecipeCategory",
        "com.sammy.malum.compat.jei.categories.SpiritFocusingRecipeCategory",
        "com.sammy.malum.compat.jei.categories.SpiritRepairRecipeCategory"
}, remap = false)
public abstract class JeiSpiritFramesMixin {
    // Ordinal 0 with require, expect and allow all at 1 replaces only the first call; later
    // renderItemFrames calls in draw still run.
    @Redirect(method = "draw", require = 1, expect = 1, allow = 1, remap = false,
            at = @At(value = "INVOKE", ordinal = 0, target = "Lcom/sammy/malum/client/screen/codex/helper/CodexItemHelper;renderItemFrames(Lnet/minecraft/client/gui/GuiGraphics;IIIZ)V"))
    private void megamalum$unframedSpirits(GuiGraphics graphics, int requiredRows, int startRow, int xOffset, boolean doPendant) {
    }
}
