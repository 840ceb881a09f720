/*
 * Draws armor as vanilla armor sprites followed by a percentage label, where each full icon stands
 * for 10 percent and a half icon for 5. The percent is rounded to half steps of 5 and capped at 20
 * steps, so at most ten icons appear. width and draw share the same icon math, so a caller can
 * size a panel with width and then draw at the matching position.
 */
package com.elneren.megahud.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

final class ArmorHudIcons {
    static final double PERCENT_PER_FULL_ICON = 10.0;
    static final double PERCENT_PER_HALF_ICON = 5.0;

    private static final ResourceLocation ARMOR_FULL_SPRITE = ResourceLocation.withDefaultNamespace("hud/armor_full");
    private static final ResourceLocation ARMOR_HALF_SPRITE = ResourceLocation.withDefaultNamespace("hud/armor_half");
    private static final int ICON_SIZE = 9;
    private static final int ICON_SPACING = 8;
    private static final int MAX_HALF_STEPS = 20;

    private ArmorHudIcons() {
    }

    static int width(double armorPercent) {
        // Zero or negative armor takes no space; otherwise the width is the icon strip, a 4-pixel
        // gap and the label width.
        if (armorPercent <= 0.0) return 0;
        return iconsWidth(armorPercent) + 4 + Minecraft.getInstance().font.width(label(armorPercent));
    }

    private static int iconsWidth(double armorPercent) {
        int iconCount = fullIconCount(armorPercent) + (hasHalfIcon(armorPercent) ? 1 : 0);
        // Icons are 9 wide but spaced 8 apart, so neighbours overlap by one pixel; e.g. 3 icons
        // span 9 + 2 * 8 = 25.
        return iconCount <= 0 ? 0 : ICON_SIZE + (iconCount - 1) * ICON_SPACING;
    }

    static void draw(GuiGraphics graphics, int x, int y, double armorPercent) {
        int fullIcons = fullIconCount(armorPercent);
        for (int icon = 0; icon < fullIcons; icon++) {
            graphics.blitSprite(ARMOR_FULL_SPRITE, x + icon * ICON_SPACING, y, ICON_SIZE, ICON_SIZE);
        }
        if (hasHalfIcon(armorPercent)) {
            graphics.blitSprite(ARMOR_HALF_SPRITE, x + fullIcons * ICON_SPACING, y, ICON_SIZE, ICON_SIZE);
        }
        // The label is skipped at zero armor, matching width returning 0.
        if (armorPercent > 0.0) {
            graphics.drawString(
                    Minecraft.getInstance().font,
                    label(armorPercent),
                    x + iconsWidth(armorPercent) + 4,
                    y + 1,
                    0xFFE0DCD1,
                    false);
        }
    }

    private static String label(double percent) {
        // The shown value is clamped to 0..99.9, so the label never reads 100.0%.
        return String.format(Locale.ROOT, "%.1f%%", Math.min(99.9, Math.max(0.0, percent)));
    }

    static int halfSteps(double armorPercent) {
        // e.g. 37% gives round(7.4) = 7 half steps, drawn as three full icons and one half icon.
        return Mth.clamp((int) Math.round(armorPercent / PERCENT_PER_HALF_ICON), 0, MAX_HALF_STEPS);
    }

    private static int fullIconCount(double armorPercent) {
        return halfSteps(armorPercent) / 2;
    }

    private static boolean hasHalfIcon(double armorPercent) {
        return halfSteps(armorPercent) % 2 != 0;
    }
}
