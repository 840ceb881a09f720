/*
 * Draws ten-icon rows of vanilla HUD sprites for food and armor, with each icon standing for two
 * half-steps of a 0–20 value. drawFood and drawArmor clamp their input and pass it to one shared
 * row routine. That routine tints and paints the empty sprite in every slot, then overlays a full
 * or half sprite according to what is left. The critical food warning draws a single full food
 * sprite tinted orange-red. Each drawing path resets the color to white afterwards, so later GUI
 * draws are not tinted.
 */
package com.elneren.megahud.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

final class SurvivalHudIcons {
    static final int ICON_COUNT = 10;
    static final int ICON_SIZE = 9;
    static final int ICON_SPACING = 8;
    /**
     * Spacing is one pixel less than the sprite size, so neighbours overlap and the row is 9 * 8 +
     * 9 = 81 pixels wide.
     */
    static final int ROW_WIDTH = (ICON_COUNT - 1) * ICON_SPACING + ICON_SIZE;

    private static final ResourceLocation FOOD_EMPTY_SPRITE = ResourceLocation.withDefaultNamespace("hud/food_empty");
    private static final ResourceLocation FOOD_HALF_SPRITE = ResourceLocation.withDefaultNamespace("hud/food_half");
    private static final ResourceLocation FOOD_FULL_SPRITE = ResourceLocation.withDefaultNamespace("hud/food_full");
    private static final ResourceLocation ARMOR_EMPTY_SPRITE = ResourceLocation.withDefaultNamespace("hud/armor_empty");
    private static final ResourceLocation ARMOR_HALF_SPRITE = ResourceLocation.withDefaultNamespace("hud/armor_half");
    private static final ResourceLocation ARMOR_FULL_SPRITE = ResourceLocation.withDefaultNamespace("hud/armor_full");

    private SurvivalHudIcons() {
    }

    static void drawFood(
        GuiGraphics graphics,
        int x,
        int y,
        int foodLevel
    ) {
        drawHalfStepRow(
            graphics,
            x,
            y,
            Mth.clamp(foodLevel, 0, 20),
            FOOD_EMPTY_SPRITE,
            FOOD_HALF_SPRITE,
            FOOD_FULL_SPRITE,
            1.0F
        );
    }

    static void drawCriticalFoodWarning(
        GuiGraphics graphics,
        int x,
        int y
    ) {
        // The color acts as a multiplier on the sprite, so the full food icon comes out in a warm
        // orange-red.
        graphics.setColor(1.0F, 0.42F, 0.28F, 1.0F);
        graphics.blitSprite(FOOD_FULL_SPRITE, x, y, ICON_SIZE, ICON_SIZE);
        // Restores plain white so the tint does not carry over to whatever the GUI draws next.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    static void drawArmor(
        GuiGraphics graphics,
        int x,
        int y,
        int armorPoints
    ) {
        drawHalfStepRow(
            graphics,
            x,
            y,
            Mth.clamp(armorPoints, 0, 20),
            ARMOR_EMPTY_SPRITE,
            ARMOR_HALF_SPRITE,
            ARMOR_FULL_SPRITE,
            1.45F
        );
    }

    private static void drawHalfStepRow(
        GuiGraphics graphics,
        int x,
        int y,
        int halfSteps,
        ResourceLocation emptySprite,
        ResourceLocation halfSprite,
        ResourceLocation fullSprite,
        float emptyBrightness
    ) {
        for (int index = 0; index < ICON_COUNT; index++) {
            int iconX = x + index * ICON_SPACING;
            graphics.setColor(emptyBrightness, emptyBrightness, emptyBrightness, 1.0F);
            graphics.blitSprite(emptySprite, iconX, y, ICON_SIZE, ICON_SIZE);
            // The reset comes before the overlay so full and half sprites are drawn with their own
            // colors, not the empty-slot brightness.
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);

            // Each icon consumes two half-steps. With halfSteps 7, icons 0 to 2 get full sprites,
            // icon 3 has remaining 1 and gets a half, and icon 4 onward go negative and keep only
            // the empty sprite.
            int remaining = halfSteps - index * 2;
            if (remaining >= 2) {
                graphics.blitSprite(fullSprite, iconX, y, ICON_SIZE, ICON_SIZE);
            } else if (remaining == 1) {
                graphics.blitSprite(halfSprite, iconX, y, ICON_SIZE, ICON_SIZE);
            }
        }
    }
}
