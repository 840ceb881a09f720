/*
 * Renders a top-centered panel for the living entity the player is looking at, showing its name,
 * health numbers, armor icons, distance, a colored health bar and a debuff area beneath. The
 * target is fetched from TargetHudState each frame and skipped when BossHudState already
 * represents it. The panel's Y position comes from TopHudLayout, so it can move with boss bars.
 * Width is measured from the text, capped, and then handed to HudSafeLayout, which may report the
 * panel as not visible. Everything after the background and accent line is drawn inside a scissor
 * clipped to the panel.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.client.HudSafeLayout;
import com.elneren.megacore.combat.SimpleArmorRules;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;

public final class TargetHudLayer {
    private static final int DEFAULT_PANEL_Y = 10;
    private static final int MIN_PANEL_WIDTH = 154;
    private static final int MAX_PANEL_WIDTH = 210;
    private static final int PANEL_HEIGHT = 38;
    private static final int INNER_PADDING = 7;
    private static final int BAR_HEIGHT = 7;
    private static final int MIN_RENDERABLE_WIDTH = 110;
    private static final int HOSTILE_ACCENT = 0xFFC9424B;
    private static final int NEUTRAL_ACCENT = 0xFF7A879C;

    private TargetHudLayer() {
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn without a player and level, with the GUI hidden, or while any screen is
        // open.
        if (minecraft.player == null || minecraft.level == null || minecraft.options.hideGui || minecraft.screen != null) {
            return;
        }

        LivingEntity target = TargetHudState.updateAndGet(minecraft);
        if (target == null || BossHudState.isRepresented(target)) {
            return;
        }

        float currentHealth = Math.max(0.0F, target.getHealth());
        // Max health is never allowed below current health, so the ratio cannot exceed 1 even if
        // reported health is above the maximum.
        float maxHealth = Math.max(currentHealth, target.getMaxHealth());
        // A zero or negative maximum yields an empty bar instead of a division by zero.
        float healthRatio = maxHealth <= 0.0F ? 0.0F : Mth.clamp(currentHealth / maxHealth, 0.0F, 1.0F);

        Font font = minecraft.font;
        String fullName = HudSafeLayout.boundedSingleLine(target.getDisplayName().getString(), 512);
        String rawHealthText = formatHealth(currentHealth) + " / " + formatHealth(maxHealth);
        double armorPercent = SimpleArmorRules.armorPercent(target);
        int armorWidth = ArmorHudIcons.width(armorPercent);
        String distanceText = Component.translatable(
            "hud.megahud.distance_short",
            formatDistance(minecraft.player.distanceTo(target))
        ).getString();
        // Each row needs three paddings: left edge, the gap between its two parts, and right edge.
        // The widest row wins, but never less than 154.
        int desiredWidth = Math.max(
            MIN_PANEL_WIDTH,
            Math.max(
                font.width(fullName) + font.width(rawHealthText) + INNER_PADDING * 3,
                armorWidth + font.width(distanceText) + INNER_PADDING * 3
            )
        );
        // This width is also bounded by the screen minus 16 pixels. It is used only to measure the
        // debuff area, while the panel request below passes the width capped at 210.
        int availableWidth = Math.min(Math.min(desiredWidth, MAX_PANEL_WIDTH), graphics.guiWidth() - 16);
        int effectHeight = MobDebuffHud.guiHeight(target, availableWidth - INNER_PADDING * 2);
        // The preferred top is never above 10, even if the boss layout returns a smaller value.
        int preferredY = Math.max(DEFAULT_PANEL_Y, TopHudLayout.getTargetHudY());
        HudSafeLayout.Rect panel = HudSafeLayout.topCenteredPanel(
            graphics.guiWidth(),
            graphics.guiHeight(),
            preferredY,
            Math.min(desiredWidth, MAX_PANEL_WIDTH),
            PANEL_HEIGHT + effectHeight,
            MIN_RENDERABLE_WIDTH,
            PANEL_HEIGHT + effectHeight
        );
        if (!panel.visible()) {
            return;
        }

        int x = panel.left();
        int y = panel.top();
        int right = panel.right();
        int bottom = panel.bottom();
        int accent = accentColor(minecraft, target);
        graphics.fill(x, y, right, bottom, 0xC8121216);
        graphics.fill(x, y, right, y + 1, accent);
        // The health text gets at most half of the inner width, but at least 24. For a 154 panel
        // that is (154 - 21) / 2 = 66.
        int healthMaxWidth = Math.max(24, (panel.width() - INNER_PADDING * 3) / 2);
        String healthText = fitText(font, rawHealthText, healthMaxWidth);
        // The name gets whatever remains after the fitted health text, with a floor of 20.
        int nameMaxWidth = panel.width() - INNER_PADDING * 3 - font.width(healthText);
        String name = fitText(font, fullName, Math.max(20, nameMaxWidth));
        graphics.enableScissor(panel.left(), panel.top(), panel.right(), panel.bottom());
        graphics.drawString(font, name, x + INNER_PADDING, y + 4, 0xFFF2E7DC, true);
        graphics.drawString(font, healthText, right - INNER_PADDING - font.width(healthText), y + 4, 0xFFFFFFFF, true);
        if (armorWidth > 0) {
            ArmorHudIcons.draw(graphics, x + INNER_PADDING, y + 14, armorPercent);
        }
        graphics.drawString(font, distanceText, right - INNER_PADDING - font.width(distanceText), y + 15, 0xFFAAA7A4, false);

        int barX = x + INNER_PADDING;
        int barY = y + 27;
        int barWidth = panel.width() - INNER_PADDING * 2;
        // The filled part is floored, so a 140-pixel bar at ratio 0.5 fills 70 pixels, and a tiny
        // ratio can fill none.
        int healthWidth = Mth.floor(barWidth * healthRatio);
        graphics.fill(barX - 1, barY - 1, barX + barWidth + 1, barY + BAR_HEIGHT + 1, 0xFF08090B);
        graphics.fill(barX, barY, barX + barWidth, barY + BAR_HEIGHT, 0xFF2B2428);
        if (healthWidth > 0) {
            graphics.fill(barX, barY, barX + healthWidth, barY + BAR_HEIGHT, healthColor(healthRatio));
        }
        // A one-pixel translucent line is drawn over the top of the bar after the fill, so it
        // shows across both the filled and empty parts.
        graphics.fill(barX, barY, barX + barWidth, barY + 1, 0x706F6469);
        // Debuffs start just below the fixed 38-pixel block, inside the extra height reserved as
        // effectHeight.
        MobDebuffHud.renderGui(graphics, target, x + INNER_PADDING, y + PANEL_HEIGHT, panel.width() - INNER_PADDING * 2);
        // Pairs with the enableScissor above so later HUD drawing is not clipped to this panel.
        graphics.disableScissor();
    }

    /**
     * Strictly above 0.60 is green and strictly above 0.30 is amber; exactly 0.60 therefore shows
     * amber, and 0.30 or less shares the hostile red.
     */
    static int healthColor(float ratio) {
        if (ratio > 0.60F) {
            return 0xFF3FA65A;
        }
        if (ratio > 0.30F) {
            return 0xFFD49A32;
        }
        return HOSTILE_ACCENT;
    }

    /**
     * Red is used for any Enemy, and for any Mob whose current target is this player. Everything
     * else gets the neutral grey.
     */
    private static int accentColor(Minecraft minecraft, LivingEntity target) {
        boolean activelyHostile = target instanceof Enemy
            || target instanceof Mob mob && mob.getTarget() == minecraft.player;
        return activelyHostile ? HOSTILE_ACCENT : NEUTRAL_ACCENT;
    }

    /**
     * Values within 0.05 of a whole number print as integers, so 19.97 gives "20" while 19.5 gives
     * "19.5". Locale.ROOT keeps the decimal point a dot.
     */
    static String formatHealth(float value) {
        int rounded = Math.round(value);
        if (Math.abs(value - rounded) < 0.05F) {
            return Integer.toString(rounded);
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * From 10 upward the distance is rounded to a whole number (12.4 gives "12"); below that one
     * decimal is kept (9.46 gives "9.5").
     */
    private static String formatDistance(float value) {
        if (value >= 10.0F) {
            return Integer.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Too-wide text is cut by pixel width to leave room for an ellipsis. If maxWidth is narrower
     * than the ellipsis, the result is the ellipsis alone.
     */
    static String fitText(Font font, String text, int maxWidth) {
        String safeText = HudSafeLayout.boundedSingleLine(text, 512);
        if (font.width(safeText) <= maxWidth) {
            return safeText;
        }
        String ellipsis = "\u2026";
        int available = Math.max(0, maxWidth - font.width(ellipsis));
        return font.plainSubstrByWidth(safeText, available) + ellipsis;
    }
}
