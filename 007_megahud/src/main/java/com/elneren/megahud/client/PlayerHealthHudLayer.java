/*
 * Draws the local player's card, using fixed offsets from the panel top for each element. It draws
 * a name header, health and stamina bars, food and armour icons, and an experience badge. Below
 * that fixed block come up to two context rows for air and mount, then status effect rows and the
 * party combat frame. baseCardHeight and cardHeight must count exactly the rows renderCard draws,
 * because the party layer uses that height to place the sections below the card. formatHealth,
 * formatMana and renderResourceBar are package-visible helpers.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.skills.ManaPool;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.player.Player;

public final class PlayerHealthHudLayer {
    static final int HEADER_HEIGHT = 14;
    static final int HEALTH_BAR_HEIGHT = 10;
    static final int STAMINA_BAR_HEIGHT = 10;
    static final int RESOURCE_BAR_HEIGHT = 9;
    static final int EXPERIENCE_BAR_HEIGHT = 10;
    /**
     * This is the fixed block from the header through the experience row: EXPERIENCE_TOP_OFFSET 58
     * plus EXPERIENCE_BAR_HEIGHT 10 gives 68.
     */
    static final int BASE_CARD_HEIGHT = 68;
    static final int CONTEXT_ROW_HEIGHT = 11;

    private static final int INNER_LEFT = 8;
    private static final int INNER_RIGHT = 7;
    private static final int BAR_GAP = 4;
    /**
     * The offsets are measured from the panel top. Health starts at HEADER_HEIGHT 14 and ends at
     * 24, which leaves a 2-pixel gap before stamina at 26.
     */
    private static final int STAMINA_TOP_OFFSET = 26;
    private static final int FOOD_TOP_OFFSET = 37;
    private static final int ARMOR_TOP_OFFSET = 47;
    private static final int EXPERIENCE_TOP_OFFSET = 58;
    /**
     * Colours are ARGB, so the 0xDD alpha makes the card background partly see-through.
     */
    static final int CARD_BACKGROUND_COLOR = 0xDD111318;
    static final int CARD_BORDER_COLOR = 0xFF4A4F58;
    static final int HEALTH_TRACK_COLOR = 0xFF342429;
    static final int HEALTH_FILL_COLOR = 0xFFC64550;
    private static final int STAMINA_TRACK_COLOR = 0xFF16243C;
    private static final int STAMINA_FILL_COLOR = 0xFF327AD1;
    private static final int STAMINA_HIGHLIGHT_COLOR = 0xFF70B5FF;
    private static final int EXPERIENCE_TRACK_COLOR = 0xFF5B4829;
    private static final int EXPERIENCE_FILL_COLOR = 0xFFD2A84F;
    private static final int EXPERIENCE_BADGE_COLOR = 0xFF18150F;
    private static final int EXPERIENCE_BADGE_BORDER_COLOR = 0xFFA88643;

    private PlayerHealthHudLayer() {
    }

    /**
     * Air takes one row, and mount health and mount jump share a second row. For example, a player
     * underwater on a jumping mount gets 68 + 2 * 11 = 90.
     */
    static int baseCardHeight(final Player player) {
        int contextRows = 0;
        if (airVisible(player)) {
            contextRows++;
        }
        if (vehicleVisible(player) || jumpVisible(player)) {
            contextRows++;
        }
        return BASE_CARD_HEIGHT + contextRows * CONTEXT_ROW_HEIGHT;
    }

    /**
     * Each effect row adds 20 pixels, and negative counts are treated as zero, so 2 rows on a 68
     * base give 108.
     */
    static int cardHeight(final Player player, final int effectRows) {
        return baseCardHeight(player) + Math.max(0, effectRows) * 20;
    }

    static void renderCard(
        final GuiGraphics graphics,
        final Minecraft minecraft,
        final int panelLeft,
        final int panelTop,
        final int panelWidth,
        final int effectRows
    ) {
        final LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        // The height includes the effect rows so the background and combat frame cover them.
        final int cardHeight = cardHeight(player, effectRows);
        final int panelRight = panelLeft + panelWidth;
        final int left = panelLeft + INNER_LEFT;
        final int right = panelRight - INNER_RIGHT;
        // The background is filled first so every later fill draws over it.
        graphics.fill(panelLeft, panelTop, panelRight, panelTop + cardHeight, CARD_BACKGROUND_COLOR);

        renderHeader(graphics, minecraft.font, player, left, right, panelTop);
        renderHealth(graphics, minecraft.font, player, left, right, panelTop + HEADER_HEIGHT);

        final int contentWidth = right - left;
        renderStamina(graphics, player, left, right, panelTop + STAMINA_TOP_OFFSET);
        // This centres a span of width 81 in the content area and pins it to the left when the
        // content is narrower. Content width 165 gives an offset of 42.
        final int iconLeft = left + Math.max(0, (contentWidth - 81) / 2);
        SurvivalHudIcons.drawFood(graphics, iconLeft, panelTop + FOOD_TOP_OFFSET, player.getFoodData().getFoodLevel());
        SurvivalHudIcons.drawArmor(graphics, iconLeft, panelTop + ARMOR_TOP_OFFSET, player.getArmorValue());
        renderExperience(graphics, minecraft.font, player, left, right, panelTop + EXPERIENCE_TOP_OFFSET);

        // Context rows start below the fixed block, in the same order baseCardHeight counts them:
        // air first, then vehicle.
        int contextTop = panelTop + BASE_CARD_HEIGHT;
        if (airVisible(player)) {
            renderResourceBar(
                graphics,
                minecraft.font,
                left,
                contextTop,
                contentWidth,
                (float) player.getAirSupply() / Math.max(1, player.getMaxAirSupply()),
                0F,
                0xFF3E9FBD,
                0xFF3E9FBD,
                Component.translatable("hud.megahud.air_short").getString()
            );
            contextTop += CONTEXT_ROW_HEIGHT;
        }
        if (vehicleVisible(player) || jumpVisible(player)) {
            renderVehicleContext(graphics, minecraft.font, player, left, contextTop, contentWidth);
            contextTop += CONTEXT_ROW_HEIGHT;
        }
        // contextTop now sits below whichever context rows were drawn, so effect rows follow them
        // directly.
        PlayerStatusEffectHud.render(graphics, minecraft, player, left, contextTop, contentWidth, effectRows);
        PartyCombatFrame.render(graphics, player.getUUID(), panelLeft, panelTop, panelWidth, cardHeight);
    }

    private static void renderHeader(
        final GuiGraphics graphics,
        final Font font,
        final Player player,
        final int left,
        final int right,
        final int top
    ) {
        // The 10-pixel portrait sits 2 pixels down, and the name starts 14 pixels right of it.
        PartyPortraitHud.render(graphics, player.getUUID(), left, top + 2, 10);
        final int contentLeft = left + 14;
        final String playerName = TargetHudLayer.fitText(
            font,
            player.getDisplayName().getString(),
            Math.max(1, right - contentLeft)
        );
        graphics.drawString(font, playerName, contentLeft, top + 3, 0xFFFFFFFF, true);
    }

    private static void renderHealth(
        final GuiGraphics graphics,
        final Font font,
        final Player player,
        final int left,
        final int right,
        final int top
    ) {
        final float health = Math.max(0F, player.getHealth());
        // Raising maxHealth to at least health keeps the ratio at or below 1. Health 15 with a
        // maximum of 10 shows as a full bar reading "15 / 15".
        final float maxHealth = Math.max(health, player.getMaxHealth());
        final float ratio = maxHealth <= 0F ? 0F : Mth.clamp(health / maxHealth, 0F, 1F);
        final int width = Math.max(1, right - left);
        // The fill spans the inner width inside the 1-pixel border. Width 165 at ratio 0.5 gives
        // round(81.5) = 82.
        final int fill = Math.round((width - 2) * ratio);
        graphics.fill(left, top, right, top + HEALTH_BAR_HEIGHT, 0xFF09090C);
        graphics.fill(left + 1, top + 1, right - 1, top + HEALTH_BAR_HEIGHT - 1, HEALTH_TRACK_COLOR);
        if (fill > 0) {
            graphics.fill(left + 1, top + 1, left + 1 + fill, top + HEALTH_BAR_HEIGHT - 1, HEALTH_FILL_COLOR);
        }
        // While the player is invulnerable the top edge flashes, on for ticks 0–2, off for 3–5,
        // and so on.
        if (player.invulnerableTime > 0 && (player.tickCount / 3) % 2 == 0) {
            graphics.fill(left, top, right, top + 1, 0xFFFFE3E3);
        }

        String healthText = formatHealth(health) + " / " + formatHealth(maxHealth);
        // The 0.05 threshold matches formatHealth's rounding window, so a tiny absorption never
        // shows as "+0".
        if (player.getAbsorptionAmount() >= 0.05F) {
            healthText += " +" + formatHealth(player.getAbsorptionAmount());
        }
        final String fitted = TargetHudLayer.fitText(font, healthText, width - 2);
        graphics.drawString(font, fitted, left + (width - font.width(fitted)) / 2, top, 0xFFFFFFFF, true);
    }

    private static void renderStamina(
        final GuiGraphics graphics,
        final LocalPlayer player,
        final int left,
        final int right,
        final int top
    ) {
        final ManaHudState.Stamina stamina = ManaHudState.stamina(player);
        final int width = Math.max(1, right - left);
        graphics.fill(left, top, right, top + STAMINA_BAR_HEIGHT, 0xFF09090C);
        graphics.fill(left + 1, top + 1, right - 1, top + STAMINA_BAR_HEIGHT - 1, STAMINA_TRACK_COLOR);
        // The fill ratio comes from ManaHudState; zero fill draws only the track.
        final int fill = Math.round((width - 2) * stamina.ratio());
        if (fill > 0) {
            graphics.fill(left + 1, top + 1, left + 1 + fill, top + STAMINA_BAR_HEIGHT - 1, STAMINA_FILL_COLOR);
            graphics.fill(left + 1, top + 1, left + 1 + fill, top + 2, STAMINA_HIGHLIGHT_COLOR);
        }
        // When stamina is unavailable, a grey layer covers the whole track including any fill, and
        // the label becomes a dash.
        if (!stamina.available()) graphics.fill(left + 1, top + 1, right - 1, top + STAMINA_BAR_HEIGHT - 1, 0xFF34373C);
        final Font font = Minecraft.getInstance().font;
        final String text = stamina.available()
            ? formatMana(stamina.current()) + " / " + formatMana(stamina.maximum()) : "—";
        final String fitted = TargetHudLayer.fitText(font, text, Math.max(1, width - 4));
        graphics.drawString(
            font,
            fitted,
            left + (width - font.width(fitted)) / 2,
            top,
            0xFFFFFFFF,
            true
        );
    }

    /**
     * ManaPool.units gives an integer read here as thousandths, floored to one decimal place with
     * trailing zeros removed. 12345 becomes "12.3", and 5000 becomes "5" instead of "5.0".
     */
    static String formatMana(final float value) {
        return BigDecimal.valueOf(ManaPool.units(value), 3)
            .setScale(1, RoundingMode.FLOOR)
            .stripTrailingZeros()
            .toPlainString();
    }

    private static void renderExperience(
        final GuiGraphics graphics,
        final Font font,
        final LocalPlayer player,
        final int left,
        final int right,
        final int top
    ) {
        final int width = Math.max(1, right - left);
        // The 3-pixel progress track sits 4 pixels below the row top, behind the centre of the
        // level badge.
        final int trackTop = top + 4;
        final int trackHeight = 3;
        graphics.fill(left, trackTop, right, trackTop + trackHeight, 0xFF09090C);
        graphics.fill(left + 1, trackTop + 1, right - 1, trackTop + trackHeight - 1, EXPERIENCE_TRACK_COLOR);
        final int fill = Math.round((width - 2) * Mth.clamp(player.experienceProgress, 0F, 1F));
        if (fill > 0) {
            graphics.fill(left + 1, trackTop + 1, left + 1 + fill, trackTop + trackHeight - 1, EXPERIENCE_FILL_COLOR);
        }

        final String level = Integer.toString(Math.max(0, player.experienceLevel));
        // The badge is at least 12 pixels wide, otherwise the text width plus 6. It is drawn after
        // the track, so it covers the track's middle.
        final int badgeWidth = Math.max(12, font.width(level) + 6);
        final int badgeLeft = left + (width - badgeWidth) / 2;
        graphics.fill(badgeLeft, top, badgeLeft + badgeWidth, top + 10, EXPERIENCE_BADGE_COLOR);
        graphics.renderOutline(badgeLeft, top, badgeWidth, 10, EXPERIENCE_BADGE_BORDER_COLOR);
        graphics.drawString(
            font,
            level,
            badgeLeft + (badgeWidth - font.width(level)) / 2,
            top + 1,
            0xFFFFE6A1,
            false
        );
    }

    /**
     * Draws a bordered bar with a full-height primary fill and a 2-pixel secondary strip along the
     * bottom. The strip is drawn after the primary fill, so it overlays it. Both ratios are
     * clamped to 0–1, and the label is fitted and centred. Every caller in this class passes a
     * secondary ratio of 0, so the strip never appears here.
     */
    static void renderResourceBar(
        final GuiGraphics graphics,
        final Font font,
        final int left,
        final int top,
        final int width,
        final float ratio,
        final float secondaryRatio,
        final int color,
        final int secondaryColor,
        final String label
    ) {
        final float clamped = Mth.clamp(ratio, 0F, 1F);
        final float secondary = Mth.clamp(secondaryRatio, 0F, 1F);
        graphics.fill(left, top, left + width, top + RESOURCE_BAR_HEIGHT, 0xFF09090C);
        graphics.fill(left + 1, top + 1, left + width - 1, top + RESOURCE_BAR_HEIGHT - 1, 0xFF292B30);
        final int primary = Math.round((width - 2) * clamped);
        if (primary > 0) {
            graphics.fill(left + 1, top + 1, left + 1 + primary, top + RESOURCE_BAR_HEIGHT - 1, color);
        }
        final int secondFill = Math.round((width - 2) * secondary);
        if (secondFill > 0) {
            graphics.fill(
                left + 1,
                top + RESOURCE_BAR_HEIGHT - 3,
                left + 1 + secondFill,
                top + RESOURCE_BAR_HEIGHT - 1,
                secondaryColor
            );
        }
        final String fitted = TargetHudLayer.fitText(font, label, width - 2);
        graphics.drawString(font, fitted, left + (width - font.width(fitted)) / 2, top, 0xFFFFFFFF, true);
    }

    private static void renderVehicleContext(
        final GuiGraphics graphics,
        final Font font,
        final LocalPlayer player,
        final int left,
        final int top,
        final int width
    ) {
        final boolean healthVisible = vehicleVisible(player);
        final boolean jumpVisible = jumpVisible(player);
        // When both bars show, the row splits around a 4-pixel gap. Width 165 gives a health bar
        // of (165 - 4) / 2 = 80, and the jump bar gets the remaining 81.
        final int gap = healthVisible && jumpVisible ? BAR_GAP : 0;
        final int firstWidth = healthVisible && jumpVisible ? (width - gap) / 2 : width;
        int nextLeft = left;
        // The pattern match binds the vehicle needed for its health. It also drops the health bar
        // if the vehicle is no longer a living entity.
        if (healthVisible && player.getVehicle() instanceof LivingEntity vehicle) {
            renderResourceBar(
                graphics,
                font,
                nextLeft,
                top,
                firstWidth,
                vehicle.getHealth() / Math.max(1F, vehicle.getMaxHealth()),
                0F,
                0xFF8F4D39,
                0xFF8F4D39,
                Component.translatable("hud.megahud.mount_health_short").getString()
            );
            nextLeft += firstWidth + gap;
        }
        if (jumpVisible) {
            final int jumpWidth = healthVisible ? width - firstWidth - gap : width;
            renderResourceBar(
                graphics,
                font,
                nextLeft,
                top,
                jumpWidth,
                player.getJumpRidingScale(),
                0F,
                0xFF70A7D8,
                0xFF70A7D8,
                Component.translatable("hud.megahud.mount_jump_short").getString()
            );
        }
    }

    private static boolean airVisible(final Player player) {
        // Air shows whenever supply is below the maximum, not only while the player is submerged.
        return player.getAirSupply() < player.getMaxAirSupply();
    }

    private static boolean vehicleVisible(final Player player) {
        return player.getVehicle() instanceof LivingEntity;
    }

    private static boolean jumpVisible(final Player player) {
        return player.getVehicle() instanceof PlayerRideableJumping;
    }

    /**
     * Values within 0.05 of a whole number print as integers, and others print with one decimal
     * and a dot separator. 19.97 gives "20", and 7.46 gives "7.5".
     */
    static String formatHealth(final float value) {
        final int rounded = Math.round(value);
        return Math.abs(value - rounded) < 0.05F ? Integer.toString(rounded) : String.format(Locale.ROOT, "%.1f", value);
    }
}
