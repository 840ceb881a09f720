/*
 * Draws the gold repair price in place of AnvilScreen's own labels whenever GoldRepair accepts the
 * menu's two inputs. The text reads the creative key for instabuild players and is coloured red
 * when the result slot refuses pickup, reusing the menu's mayPickup gate. The label is scaled down
 * to fit the screen width and drawn right-aligned on a dark strip.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.repair.GoldRepair;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.gui.screens.inventory.ItemCombinerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AnvilScreen.class)
public abstract class GoldRepairScreenMixin extends ItemCombinerScreen<AnvilMenu> {
    public GoldRepairScreenMixin(
            AnvilMenu menu, Inventory inventory, Component title, ResourceLocation texture) {
        super(menu, inventory, title, texture);
    }

    @Inject(method = "renderLabels", at = @At("HEAD"), cancellable = true)
    private void megacore$goldLabel(GuiGraphics graphics, int mouseX, int mouseY, CallbackInfo callback) {
        if (!GoldRepair.accepts(menu.getSlot(0).getItem(), menu.getSlot(1).getItem())) return;
        // Draws the parent screen's labels, then cancels at the end, so AnvilScreen's own label
        // code is skipped for gold repairs.
        super.renderLabels(graphics, mouseX, mouseY);
        MutableComponent label = Component.translatable(minecraft.player.getAbilities().instabuild
                ? "container.megacore.repair.creative"
                : "container.megacore.repair.gold",
                GoldRepair.price(menu.getSlot(0).getItem()));
        int color = menu.getSlot(2).mayPickup(minecraft.player) ? 0xE6BB69 : 0xFF6060;
        // Scale drops below 1 only when the label is wider than imageWidth minus 20. Math.max
        // keeps the divisor at least 1 when the width is 0. Example: imageWidth 176 and a label
        // 195 wide give 156 / 195 = 0.8.
        float scale = Math.min(1f, (imageWidth - 20f) / Math.max(1, font.width(label)));
        // Dark strip behind the right-aligned, scaled price label.
        graphics.fill(8, 67, imageWidth - 8, 79, 0xB0000000);
        graphics.pose().pushPose();
        // Places the scaled text so it ends 10 pixels from the right edge, inside the strip.
        // Example: with imageWidth 176 and a scaled width of 156, x starts at 10.
        graphics.pose().translate(imageWidth - 10f - font.width(label) * scale, 69f, 0f);
        graphics.pose().scale(scale, scale, 1f);
        graphics.drawString(font, label, 0, 0, color);
        graphics.pose().popPose();
        callback.cancel();
    }
}
