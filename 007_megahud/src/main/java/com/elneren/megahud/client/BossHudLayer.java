/*
 * Renders up to three custom boss panels stacked from the top centre of the screen, one per entry
 * from BossHudState.entries(). Each panel shows the boss name, a health text and a meta line with
 * an optional phase-two tag and armor icons, above a segmented health bar. Health is shown as
 * numbers when a live entity is resolved, or as a percent of the bar's progress otherwise. Panel
 * width grows with its text and is bounded between 190 and 264 pixels. HudSafeLayout decides the
 * final rectangle and whether the panel is shown.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.client.HudSafeLayout;
import com.elneren.megacore.combat.SimpleArmorRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class BossHudLayer {

    static final int DEFAULT_TARGET_Y = 10;
    static final int PANEL_TOP = 8;
    static final int PANEL_HEIGHT = 47;
    static final int PANEL_GAP = 5;
    /**
     * Entries past the third are not drawn, and BossHudState.targetHudY counts at most this many
     * panels when placing the target HUD.
     */
    static final int MAX_RENDERED_BOSSES = 3;

    private static final int MIN_PANEL_WIDTH = 190;
    private static final int MAX_PANEL_WIDTH = 264;
    private static final int INNER_MARGIN = 7;
    private static final int BAR_HEIGHT = 9;

    private BossHudLayer() {
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        // Skips drawing while any screen is open, as well as without a player or level, or with
        // the GUI hidden.
        if (minecraft.player == null || minecraft.level == null || minecraft.options.hideGui || minecraft.screen != null) {
            return;
        }

        List<BossHudState.BossEntry> entries = BossHudState.entries();
        int renderCount = Math.min(entries.size(), MAX_RENDERED_BOSSES);
        for (int index = 0; index < renderCount; index++) {
            renderBoss(graphics, minecraft, entries.get(index), index);
        }
    }

    private static void renderBoss(GuiGraphics graphics, Minecraft minecraft, BossHudState.BossEntry boss, int index) {
        Font font = minecraft.font;
        LivingEntity entity = boss.entity();
        // Without a resolved entity, the boss event's progress is used as the health ratio.
        float aliveRatio = entity == null ? boss.progress() : healthRatio(entity);
        String title = bossTitle(boss);
        String health;
        if (entity == null) {
            health = Math.round(aliveRatio * 100.0F) + "%";
        } else {
            // The shown maximum is never below current health, so a boss at 120 health with 100
            // max reads 120 / 120.
            health = TargetHudLayer.formatHealth(Math.max(0.0F, entity.getHealth()))
                    + " / "
                    + TargetHudLayer.formatHealth(Math.max(entity.getHealth(), entity.getMaxHealth()));
        }
        String meta = bossMeta(boss, entity);
        double armor = entity == null ? 0.0 : SimpleArmorRules.armorPercent(entity);
        int armorWidth = ArmorHudIcons.width(armor);
        // The meta width includes the armor strip and one margin only when the armor percent is
        // above zero.
        int metaWidth = font.width(meta) + (armorWidth > 0 ? INNER_MARGIN + armorWidth : 0);
        // Width is the largest of 190, title plus health plus four margins, or meta plus two
        // margins, capped at 264 below; e.g. title 120 and health 50 give 198.
        int desiredWidth = Math.max(
                MIN_PANEL_WIDTH,
                Math.max(font.width(title) + font.width(health) + INNER_MARGIN * 4, metaWidth + INNER_MARGIN * 2));
        // Panels stack downward 52 pixels apart (47 high plus a 5 gap) from a top that clears any
        // native boss bars.
        int preferredTop = BossHudState.panelTop() + index * (PANEL_HEIGHT + PANEL_GAP);
        HudSafeLayout.Rect layout = HudSafeLayout.topCenteredPanel(
                graphics.guiWidth(),
                graphics.guiHeight(),
                preferredTop,
                Math.min(desiredWidth, MAX_PANEL_WIDTH),
                PANEL_HEIGHT,
                MIN_PANEL_WIDTH,
                PANEL_HEIGHT);
        if (!layout.visible()) {
            // A hidden panel only skips this entry; the caller's loop still tries later indices.
            return;
        }
        int x0 = layout.left();
        int y0 = layout.top();
        int x1 = layout.right();
        int y1 = layout.bottom();
        // time swings between 0 and 1 with a period of about 2.6 seconds (2π × 420 ms), so alpha
        // runs 0x2A to 0x54 and red runs 0xA4 to 0xDB.
        double time = (Math.sin(Util.getMillis() / 420.0) + 1.0) * 0.5;
        int glow = 0x2A + (int) Math.round(0x2A * time);
        int red = 0xA4 + (int) Math.round(0x37 * time);
        // Pulsing alpha and red channel over a fixed green/blue base.
        int outerColor = glow << 24 | red << 16 | 0x1018;
        int rimColor = 0xA84E0A12;
        int panelColor = 0xEB08090C;

        drawBorder(graphics, x0, y0, x1, y1, outerColor);
        drawBorder(graphics, x0 + 1, y0 + 1, x1 - 1, y1 - 1, rimColor);
        graphics.fill(x0 + 2, y0 + 2, x1 - 2, y1 - 2, panelColor);
        graphics.fill(x0 + 3, y0 + 3, x1 - 3, y0 + 4, 0xFFD34232);

        // A bright inner border flashes while the entity's hurtTime is positive.
        if (entity != null && entity.hurtTime > 0) {
            drawBorder(graphics, x0 + 2, y0 + 2, x1 - 2, y1 - 2, 0xFFFFA083);
        }

        int textLeft = x0 + INNER_MARGIN;
        int textRight = x1 - INNER_MARGIN;
        int healthWidth = font.width(health);
        // The title gets the width the health text leaves, but never less than 20 pixels.
        String clipped = TargetHudLayer.fitText(
                font, title, Math.max(20, textRight - textLeft - healthWidth - INNER_MARGIN));
        // Clips all following text and bar drawing to the panel; it is paired with disableScissor
        // at the end.
        graphics.enableScissor(x0, y0, x1, y1);
        graphics.drawString(font, clipped, textLeft, y0 + 7, 0xFFFFE7D5, true);
        graphics.drawString(font, health, textRight - healthWidth, y0 + 7, -1, true);
        int metaAvailable = textRight - textLeft - (armorWidth > 0 ? armorWidth + INNER_MARGIN : 0);
        graphics.drawString(
                font, TargetHudLayer.fitText(font, meta, Math.max(20, metaAvailable)),
                textLeft, y0 + 18, 0xFFD9A69D, false);
        if (armorWidth > 0) {
            ArmorHudIcons.draw(graphics, textRight - armorWidth, y0 + 17, armor);
        }

        int barLeft = textLeft;
        int barTop = y0 + 31;
        int barRight = textRight;
        // floor means the bar never looks full until health is exactly full; e.g. a 250-pixel bar
        // at 0.999 fills 249.
        int fill = Mth.floor((barRight - barLeft) * aliveRatio);
        graphics.fill(barLeft - 1, barTop - 1, barRight + 1, barTop + BAR_HEIGHT + 1, 0xFF020305);
        graphics.fill(barLeft, barTop, barRight, barTop + BAR_HEIGHT, 0xFF25151A);
        if (fill > 0) {
            graphics.fill(barLeft, barTop, barLeft + fill, barTop + BAR_HEIGHT, bossHealthColor(aliveRatio));
        }
        // Nine tick marks split the bar into tenths.
        for (int segment = 1; segment < 10; segment++) {
            int x = barLeft + Mth.floor((barRight - barLeft) * segment / 10.0F);
            graphics.fill(x, barTop + 1, x + 1, barTop + BAR_HEIGHT - 1, 0x75000000);
        }
        graphics.fill(barLeft, barTop, barRight, barTop + 1, 0x80FFB09B);
        graphics.disableScissor();
    }

    private static String bossTitle(BossHudState.BossEntry boss) {
        return boss.name().getString();
    }

    private static String bossMeta(BossHudState.BossEntry boss, LivingEntity entity) {
        List<String> parts = new ArrayList<>();
        parts.add(Component.translatable("hud.megahud.boss").getString());
        if (entity != null) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
            // A phase-two tag is added when the entity type's registry path contains stage_2 or
            // phase_2.
            if (id.contains("stage_2") || id.contains("phase_2")) {
                parts.add(Component.translatable("hud.megahud.phase_two").getString());
            }
        }
        return String.join("  ·  ", parts);
    }

    private static float healthRatio(LivingEntity entity) {
        float health = Math.max(0.0F, entity.getHealth());
        float maxHealth = Math.max(health, entity.getMaxHealth());
        // Max health is raised to at least current health, so the ratio stays within 0..1; a zero
        // max yields 0.
        return maxHealth <= 0.0F ? 0.0F : Mth.clamp(health / maxHealth, 0.0F, 1.0F);
    }

    private static int bossHealthColor(float ratio) {
        // The colour shifts in three bands as health drops: above 55%, above 22%, and the rest.
        if (ratio > 0.55F) {
            return 0xFFB21F32;
        }
        if (ratio > 0.22F) {
            return 0xFFD13B2E;
        }
        return 0xFFE46B2D;
    }

    /**
     * Draws a one-pixel outline just inside the rectangle; the side strips skip the corners
     * already covered by the top and bottom rows.
     */
    private static void drawBorder(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        graphics.fill(x0, y0, x1, y0 + 1, color);
        graphics.fill(x0, y1 - 1, x1, y1, color);
        graphics.fill(x0, y0 + 1, x0 + 1, y1 - 1, color);
        graphics.fill(x1 - 1, y0 + 1, x1, y1 - 1, color);
    }
}
