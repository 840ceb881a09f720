/*
 * Shows a living entity's debuffs as a grid of icon cells with remaining time and level.
 * activeDebuffs builds the list on each call: the entity's harmful effects and glowing, or, for a
 * player found in ClientPartyState, the party effect list as supplied. render draws rows of six,
 * each centered, above a point in a world-space pose, and renderGui draws a screen grid limited to
 * two rows. guiHeight reports the height renderGui fills for the same width. Both paths share
 * durationText, and world cells fade their icons with expiryPulseAlpha when time is short.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.client.ClientPartyState;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;

final class MobDebuffHud {
    static final int MAX_EFFECTS_PER_ROW = 6;
    /**
     * Effects with at most this many seconds left count as expiring.
     */
    static final int EXPIRY_WARNING_SECONDS = 3;
    static final long EXPIRY_PULSE_PERIOD_MS = 1600L;
    private static final int CELL_WIDTH = 24;
    private static final int CELL_HEIGHT = 26;
    private static final int ICON_SIZE = 16;
    /**
     * Packed light at maximum block and sky level, so icons and text are not darkened by world
     * lighting.
     */
    private static final int FULL_BRIGHT = 0x00F0_00F0;

    private MobDebuffHud() {
    }

    static boolean hasDebuffs(LivingEntity entity) {
        return !activeDebuffs(entity).isEmpty();
    }

    static List<MobEffectInstance> activeDebuffs(LivingEntity entity) {
        // Party members' effects come from ClientPartyState and are returned without the isDebuff
        // filter.
        if (entity instanceof Player && ClientPartyState.member(entity.getUUID()).isPresent()) {
            return ClientPartyState.effects(entity.getUUID());
        }
        // Sorted by MobEffectInstance's natural ordering.
        return entity.getActiveEffects().stream()
                .filter(MobDebuffHud::isDebuff)
                .sorted()
                .toList();
    }

    static void render(
            Minecraft minecraft,
            LivingEntity entity,
            Matrix4f pose,
            MultiBufferSource bufferSource,
            float bottomY
    ) {
        List<MobEffectInstance> debuffs = activeDebuffs(entity);
        if (debuffs.isEmpty()) {
            return;
        }
        Font font = minecraft.font;
        // Ceiling division: eight debuffs give two rows, six cells and then two, each row centered
        // on x = 0.
        int rows = (debuffs.size() + MAX_EFFECTS_PER_ROW - 1) / MAX_EFFECTS_PER_ROW;
        for (int row = 0; row < rows; row++) {
            int firstIndex = row * MAX_EFFECTS_PER_ROW;
            int columns = Math.min(MAX_EFFECTS_PER_ROW, debuffs.size() - firstIndex);
            float rowWidth = columns * CELL_WIDTH;
            float left = -rowWidth / 2.0F;
            // Rows stack upward from bottomY without overlapping.
            float top = bottomY - (row + 1) * CELL_HEIGHT;
            for (int column = 0; column < columns; column++) {
                MobEffectInstance debuff = debuffs.get(firstIndex + column);
                float x = left + column * CELL_WIDTH;
                drawCell(minecraft, font, debuff, pose, bufferSource, x, top);
            }
        }
    }

    /** Height of the screen debuff grid, capped at two rows of cells. */
    static int guiHeight(LivingEntity entity, int availableWidth) {
        // Columns never drop below 1. Width 100 gives 4 columns; 9 debuffs would need 3 rows,
        // which caps to 2 for a height of 52, and no debuffs give 0.
        int columns = Math.max(1, availableWidth / CELL_WIDTH);
        int rows = Math.min(2, (activeDebuffs(entity).size() + columns - 1) / columns);
        return rows * CELL_HEIGHT;
    }

    static void renderGui(GuiGraphics graphics, LivingEntity entity, int left, int top, int availableWidth) {
        Minecraft minecraft = Minecraft.getInstance();
        List<MobEffectInstance> debuffs = activeDebuffs(entity);
        int columns = Math.max(1, availableWidth / CELL_WIDTH);
        int visible = columns * 2;
        int drawn = Math.min(debuffs.size(), visible);
        for (int index = 0; index < drawn; index++) {
            int cellLeft = left + (index % columns) * CELL_WIDTH;
            int cellTop = top + (index / columns) * CELL_HEIGHT;
            // When debuffs overflow the two rows, the last visible slot shows a count instead of
            // an icon. With 4 columns and 11 debuffs, slot 7 shows "+4", counting itself and the
            // three effects after it.
            if (index == visible - 1 && debuffs.size() > visible) {
                graphics.drawString(minecraft.font, "+" + (debuffs.size() - index),
                        cellLeft, cellTop + 5, 0xFFE9E5DF, true);
                break;
            }
            MobEffectInstance debuff = debuffs.get(index);
            graphics.blit(cellLeft + 2, cellTop, 0, ICON_SIZE, ICON_SIZE,
                    minecraft.getMobEffectTextures().get(debuff.getEffect()));
            // Duration is centered over the first 20 px of the cell.
            String duration = durationText(debuff, minecraft.level.tickRateManager().tickrate());
            graphics.drawString(minecraft.font, duration,
                    cellLeft + (20 - minecraft.font.width(duration)) / 2,
                    cellTop + CELL_HEIGHT - 9, 0xFFE9E5DF, true);
            // Amplifier 0 is level one and gets no label; higher amplifiers show the level, so
            // amplifier 1 shows "2".
            if (debuff.getAmplifier() > 0) {
                graphics.drawString(minecraft.font, Integer.toString(debuff.getAmplifier() + 1),
                        cellLeft + 12, cellTop, 0xFFFFD36A, true);
            }
        }
    }

    static boolean isDebuff(MobEffectInstance effect) {
        // Glowing counts as a debuff as well.
        return effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                || effect.is(MobEffects.GLOWING);
    }

    static String durationText(MobEffectInstance effect, float ticksPerSecond) {
        if (effect.isInfiniteDuration()) {
            return "∞";
        }

        // Seconds round up, with a minimum of one. The tick rate is floored at 1 so the division
        // never uses zero or a fraction.
        int seconds = Math.max(1, Mth.ceil(effect.getDuration() / Math.max(1.0F, ticksPerSecond)));
        if (seconds < 60) {
            return Integer.toString(seconds);
        }
        // 60 to 599 seconds show minutes and padded seconds, so 125 gives "2:05". Under an hour
        // shows whole minutes such as "15m". Beyond that shows whole hours, capped at "99h".
        if (seconds < 600) {
            return seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
        }
        if (seconds < 3600) {
            return (seconds / 60) + "m";
        }
        return Math.min(99, seconds / 3600) + "h";
    }

    static boolean isExpiring(MobEffectInstance effect, float ticksPerSecond) {
        if (effect.isInfiniteDuration()) {
            return false;
        }
        // At 20 ticks per second, the warning starts at 60 ticks left.
        int warningTicks = Mth.ceil(Math.max(1.0F, ticksPerSecond) * EXPIRY_WARNING_SECONDS);
        return effect.getDuration() <= warningTicks;
    }

    static int expiryPulseAlpha(MobEffectInstance effect, float ticksPerSecond, long nowMillis) {
        if (!isExpiring(effect, ticksPerSecond)) {
            return 216;
        }
        // A cosine with a 1.6 s period: phase 0 gives wave 1 and alpha 255, and 800 ms gives wave
        // 0 and alpha 88. Expiring icons pulse between these values; others stay at a steady 216.
        double phase = (nowMillis % EXPIRY_PULSE_PERIOD_MS) / (double) EXPIRY_PULSE_PERIOD_MS;
        double wave = (Math.cos(phase * Math.PI * 2.0D) + 1.0D) * 0.5D;
        int alpha = 88 + (int) Math.round(wave * 167.0D);
        return Mth.clamp(alpha, 88, 255);
    }

    private static void drawCell(
            Minecraft minecraft,
            Font font,
            MobEffectInstance debuff,
            Matrix4f pose,
            MultiBufferSource bufferSource,
            float left,
            float top
    ) {
        // With no level loaded, the tick rate falls back to 20.
        float ticksPerSecond = minecraft.level == null ? 20.0F : minecraft.level.tickRateManager().tickrate();
        int alpha = expiryPulseAlpha(debuff, ticksPerSecond, Util.getMillis());
        TextureAtlasSprite sprite = minecraft.getMobEffectTextures().get(debuff.getEffect());
        VertexConsumer iconBuffer = bufferSource.getBuffer(RenderType.text(sprite.atlasLocation()));
        // Centers the 16 px icon in the 24 px cell, 4 px from the left edge.
        float iconLeft = left + (CELL_WIDTH - ICON_SIZE) / 2.0F;
        float iconTop = top + 1.0F;
        // Alpha goes in the top byte over white, so the sprite keeps its colors and only its
        // opacity changes.
        drawSprite(iconBuffer, pose, sprite, iconLeft, iconTop, ICON_SIZE, ICON_SIZE, (alpha << 24) | 0x00FF_FFFF);

        if (debuff.getAmplifier() > 0) {
            String amplifier = Integer.toString(debuff.getAmplifier() + 1);
            // Level text is right-aligned 2 px inside the cell's right edge, level with the icon's
            // top.
            float amplifierX = left + CELL_WIDTH - 2 - font.width(amplifier);
            font.drawInBatch(amplifier, amplifierX, top + 1.0F, 0xFFFFD36A, true,
                    pose, bufferSource, Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
        }

        String duration = durationText(debuff, ticksPerSecond);
        float durationX = left + (CELL_WIDTH - font.width(duration)) / 2.0F;
        // Duration sits one pixel below the icon, centered across the full cell width.
        font.drawInBatch(duration, durationX, top + ICON_SIZE + 1.0F, 0xFFE9E5DF, true,
                pose, bufferSource, Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
    }

    private static void drawSprite(
            VertexConsumer buffer,
            Matrix4f pose,
            TextureAtlasSprite sprite,
            float left,
            float top,
            float width,
            float height,
            int color
    ) {
        float right = left + width;
        float bottom = top + height;
        // Small depth offset from the z = 0 plane that the cell's text is drawn on.
        float z = -0.01F;
        // Emits one quad corner by corner (top-left, bottom-left, bottom-right, top-right), each
        // with the matching sprite UV corner, so the atlas region maps upright.
        buffer.addVertex(pose, left, top, z)
                .setColor(color)
                .setUv(sprite.getU0(), sprite.getV0())
                .setLight(FULL_BRIGHT);
        buffer.addVertex(pose, left, bottom, z)
                .setColor(color)
                .setUv(sprite.getU0(), sprite.getV1())
                .setLight(FULL_BRIGHT);
        buffer.addVertex(pose, right, bottom, z)
                .setColor(color)
                .setUv(sprite.getU1(), sprite.getV1())
                .setLight(FULL_BRIGHT);
        buffer.addVertex(pose, right, top, z)
                .setColor(color)
                .setUv(sprite.getU1(), sprite.getV0())
                .setLight(FULL_BRIGHT);
    }
}
