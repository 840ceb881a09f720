/*
 * A title-screen button that draws itself by hand: a bordered panel, an accent stripe, a pixel
 * heart from a bitmap and a label cut down with "..." to fit. Clicking opens a link-confirmation
 * screen for the configured URL. Label and tooltip come from PackSupportSettings for the given
 * language code. Every color goes through tint, so the widget's alpha fades the whole thing.
 */
package com.elneren.megacore.client;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public final class PackSupportButton extends Button {
    /**
     * Each '1' fills one pixel, so the heart is 8 px wide and 6 rows tall.
     */
    private static final String[] HEART = {
            "01100110",
            "11111111",
            "11111111",
            "01111110",
            "00111100",
            "00011000"};

    public static int widthFor(int screenWidth) {
        // Width is screen width minus 144, clamped to 20..168. For example, 300 gives 156 and 400
        // gives 168.
        return Math.max(20, Math.min(168, screenWidth - 144));
    }

    public PackSupportButton(TitleScreen parent, PackSupportSettings settings, String languageCode) {
        super(8, 8, widthFor(parent.width), 20, Component.literal(settings.label(languageCode)),
                ConfirmLinkScreen.confirmLink(parent, settings.url()), DEFAULT_NARRATION);
        setTooltip(Tooltip.create(Component.literal(settings.tooltip(languageCode))));
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A fully transparent widget skips drawing entirely, scissor setup included.
        if (alpha <= 0F) {
            return;
        }
        int left = getX();
        int top = getY();
        int right = left + width;
        int bottom = top + height;
        boolean hovered = isHoveredOrFocused();
        graphics.fill(left, top, right, bottom, tint(hovered ? 0xDFAD75 : 0x936A45));
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, tint(hovered ? 0x503628 : 0x241D19));
        // A 2 px accent stripe runs down the inside of the left border.
        graphics.fill(left + 1, top + 1, left + 3, bottom - 1, tint(0xF29A57));

        // The scissor clips the heart and label to the inner panel. It must be closed by the
        // disableScissor at the end.
        graphics.enableScissor(left + 4, top + 1, right - 4, bottom - 1);
        int iconLeft = left + 9;
        // An offset of 7 centers the 6-row heart in the 20 px height, leaving 7 px above and
        // below.
        int iconTop = top + 7;
        for (int row = 0; row < HEART.length; row++) {
            for (int column = 0; column < HEART[row].length(); column++) {
                if (HEART[row].charAt(column) == '1') {
                    graphics.fill(iconLeft + column, iconTop + row, iconLeft + column + 1,
                            iconTop + row + 1, tint(0xF5A667));
                }
            }
        }

        Font font = Minecraft.getInstance().font;
        int textLeft = left + 24;
        // The text area runs from 24 px in to 8 px before the right edge. At the minimum width of
        // 20 it is 0 wide, and the label becomes empty.
        int available = Math.max(0, right - 8 - textLeft);
        String label = getMessage().getString();
        if (font.width(label) > available) {
            // The label is trimmed to leave room for "..." when the ellipsis fits. Otherwise
            // nothing is shown.
            label = available >= font.width("...")
                    ? font.plainSubstrByWidth(label, available - font.width("...")) + "..."
                    : "";
        }
        // Centers the possibly shortened label in the text area.
        int textX = textLeft + Math.max(0, (available - font.width(label)) / 2);
        int textY = top + (height - font.lineHeight) / 2;
        graphics.drawString(font, label, textX, textY, tint(hovered ? 0xFFF2D7 : 0xF4E4C0), true);
        graphics.disableScissor();
    }

    private int tint(int rgb) {
        // Alpha is clamped to 0..1 before scaling, so the top byte always stays in 0..255.
        return (Math.round(Math.clamp(alpha, 0F, 1F) * 255F) << 24) | rgb;
    }
}
