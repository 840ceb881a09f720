/*
 * Draws a small panel for the equipped active trophy just above the right-side HUD stack. The
 * panel holds the item icon, a ready or cooldown line and a progress bar. It returns early when
 * there is no player, the GUI is hidden, no supported trophy is equipped, or the panel would come
 * within 8 pixels of the top or left edge. After drawing, it raises minecraft.gui.rightHeight so
 * right-side elements drawn later stack above it.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.client.ClientActiveTrophyState;
import com.elneren.megacore.trophy.ActiveTrophyInventory;
import com.elneren.megacore.trophy.ActiveTrophyRegistry;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class ActiveTrophyHudLayer {

    private static final int PANEL_WIDTH = 142;
    private static final int PANEL_HEIGHT = 24;

    private ActiveTrophyHudLayer() {
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.options.hideGui) {
            return;
        }
        ItemStack trophy = ActiveTrophyInventory.findEquipped(minecraft.player)
                .filter(ActiveTrophyRegistry::supports)
                .orElse(ItemStack.EMPTY);
        if (trophy.isEmpty()) {
            return;
        }

        int right = graphics.guiWidth() - 8;
        // The left edge is the smaller of a right-aligned position and half the width plus 101;
        // e.g. at width 480, right is 472, so min(330, 341) gives 330.
        int left = Math.min(right - PANEL_WIDTH, graphics.guiWidth() / 2 + 101);
        // The panel sits directly above the height that rightHeight already reserves, counted up
        // from the screen bottom.
        int top = graphics.guiHeight() - minecraft.gui.rightHeight - PANEL_HEIGHT;
        if (left < 8 || top < 8) {
            return;
        }
        int accent = ClientActiveTrophyState.isReady() ? 0xFFCB7C35 : 0xFF75665B;
        graphics.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xCF111318);
        graphics.fill(left, top, left + 3, top + PANEL_HEIGHT, accent);
        graphics.fill(left + 6, top + 3, left + 24, top + 21, 0xFF090A0D);
        graphics.renderItem(trophy, left + 7, top + 4);

        // Cooldown ticks become seconds at 20 ticks per second, e.g. 50 ticks shows "2.5";
        // Locale.ROOT keeps a dot as the decimal separator.
        Component stateText = ClientActiveTrophyState.isReady()
                ? Component.translatable("hud.megacore.active_trophy.ready")
                : Component.translatable(
                        "hud.megacore.active_trophy.cooldown",
                        String.format(Locale.ROOT, "%.1f", ClientActiveTrophyState.remainingCooldownTicks() / 20.0F));
        Font font = minecraft.font;
        String fittedText = TargetHudLayer.fitText(font, stateText.getString(), 108);
        graphics.drawString(font, fittedText, left + 29, top + 5, 0xFFF0E7DC, false);

        int barLeft = left + 29;
        int barRight = left + PANEL_WIDTH - 6;
        int barTop = top + 17;
        // readyProgress scales a 107-pixel bar (from left + 29 to left + 136); e.g. 0.5 fills
        // round(53.5) = 54 pixels.
        int fill = barLeft + Math.round((barRight - barLeft) * ClientActiveTrophyState.readyProgress());
        graphics.fill(barLeft, barTop, barRight, barTop + 3, 0xFF30333A);
        graphics.fill(barLeft, barTop, fill, barTop + 3, accent);
        // Reserves the panel height plus a 4-pixel gap.
        minecraft.gui.rightHeight += PANEL_HEIGHT + 4;
    }
}
