/*
 * Draws the party panel: a filled, outlined background, then one row per visible teammate stacked
 * downward. Each row holds a portrait, name, distance, an optional overflow count, a food warning,
 * a health bar, an optional mana bar, an effect strip and a combat outline. Row height varies: 27
 * base, plus 10 with mana, plus 20 for a living member with effects. rowHeight both advances the
 * loop and sizes each combat outline, which keeps the two aligned. Panel height is delegated to
 * PlayerPartyColumnLayout.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.network.PartySnapshotPayload;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class PartyHudLayer {
    static final int MAX_VISIBLE_TEAMMATES = 3;
    static final int PARTY_ROW_HEIGHT = 27;
    static final int CRITICAL_FOOD_LEVEL = 6;
    private static final int HEALTH_BAR_HEIGHT = 9;
    private static final int CRITICAL_FOOD_SLOT_WIDTH = 12;

    private PartyHudLayer() {}

    /**
     * visibleCount must not exceed teammates.size(). Only the last visible row gets the hidden
     * count, e.g. 5 teammates with 3 visible pass 2 to the third row.
     */
    static void render(GuiGraphics graphics, Font font, int panelLeft,
                       int panelTop, int panelWidth, int panelHeight,
                       List<PartySnapshotPayload.Member> teammates,
                       int visibleCount) {
        int panelRight = panelLeft + panelWidth;
        graphics.fill(panelLeft, panelTop, panelRight, panelTop + panelHeight, 0xDD111318);
        graphics.renderOutline(panelLeft, panelTop, panelWidth, panelHeight, 0xFF4A4F58);
        int rowTop = panelTop;
        for (int index = 0; index < visibleCount; index++) {
            renderMember(graphics, font, panelLeft, panelRight, rowTop,
                    teammates.get(index), index,
                    index == visibleCount - 1
                            ? teammates.size() - visibleCount : 0);
            rowTop += rowHeight(teammates.get(index));
        }
    }

    private static void renderMember(GuiGraphics graphics, Font font,
                                     int panelLeft, int panelRight, int panelTop,
                                     PartySnapshotPayload.Member member, int index,
                                     int hiddenCount) {
        // Columns are placed from the right: distance at the right edge, the overflow label 5
        // units before it, then a 12-wide food slot if needed, and the name fills what remains.
        int left = panelLeft + 8;
        int right = panelRight - 7;
        int top = panelTop;
        if (index > 0) {
            graphics.fill(left, top, right, top + 1, 0x66404752);
        }
        PartyPortraitHud.render(graphics, member.playerId(), left, top + 3, 18);
        // Keeps the portrait column so the effect strip can start under the portrait. The 24-unit
        // shift clears the 18-wide portrait plus a gap.
        int effectLeft = left;
        left += 24;
        int nameColor = member.simulated() ? 0xFFE6B45B
                : member.alive() ? 0xFFF1F1F1 : 0xFF9A9A9A;
        // A negative distance marks a member in another dimension.
        String distance = member.distanceBlocks() < 0
                ? Component.translatable("hud.megahud.party_other_dimension").getString()
                : Component.translatable(
                        "hud.megahud.distance_short",
                        member.distanceBlocks()).getString();
        // The distance text gets at most half the remaining width, but never less than 24.
        distance = TargetHudLayer.fitText(font, distance,
                Math.max(24, (right - left) / 2));
        int distanceX = right - font.width(distance);
        String overflow = hiddenCount > 0
                ? Component.translatable("hud.megahud.party_more_short", hiddenCount).getString()
                : "";
        int overflowX = distanceX - (overflow.isEmpty()
                ? 0
                : font.width(overflow) + 5);
        // Dead members never show the food warning, whatever their food value.
        boolean criticalFood = member.alive()
                && member.food() <= CRITICAL_FOOD_LEVEL;
        int nameRight = overflowX - (criticalFood
                ? CRITICAL_FOOD_SLOT_WIDTH : 0);
        // The name width is kept at least 1 even when the right-side labels use up the row.
        String name = TargetHudLayer.fitText(font, member.name(),
                Math.max(1, nameRight - left - 6));
        graphics.drawString(font, name, left, top + 2, nameColor, true);
        if (criticalFood) {
            SurvivalHudIcons.drawCriticalFoodWarning(graphics,
                    overflowX - CRITICAL_FOOD_SLOT_WIDTH + 1, top + 1);
        }
        if (!overflow.isEmpty()) {
            graphics.drawString(font, overflow, overflowX,
                    top + 2, 0xFFB8A7C4, false);
        }
        graphics.drawString(font, distance, distanceX,
                top + 2, 0xFF9DA5B0, false);
        drawHealthBar(graphics, font, left, right,
                top + 14, member.health(), member.maxHealth(), member.alive());
        if (member.manaMax() > 0.0f) {
            drawManaBar(graphics, font, left, right, top + 24,
                    member.manaCurrent(), member.manaMax(), member.alive());
        }
        // Effects sit below the bars, offset by the base row height plus the mana bar's height
        // when present.
        PlayerStatusEffectHud.renderParty(graphics, member.playerId(),
                effectLeft, top + PARTY_ROW_HEIGHT + manaHeight(member),
                right - effectLeft, effectRows(member));
        // The outline spans the full panel width and exactly this row's height.
        PartyCombatFrame.render(graphics, member.playerId(), panelLeft,
                top, panelRight - panelLeft, rowHeight(member));
    }

    static int effectRows(PartySnapshotPayload.Member member) {
        // Dead members get no effect row, even if effects are listed.
        return !member.effects().isEmpty() && member.alive() ? 1 : 0;
    }

    static int rowHeight(PartySnapshotPayload.Member member) {
        return PARTY_ROW_HEIGHT + manaHeight(member)
                + effectRows(member) * 20;
    }

    static int manaHeight(PartySnapshotPayload.Member member) {
        return member.manaMax() > 0.0f ? 10 : 0;
    }

    static void drawManaBar(GuiGraphics graphics, Font font, int left,
                            int right, int top, float current, float maximum,
                            boolean alive) {
        // Only called when manaMax is above zero, so current / maximum cannot divide by zero here.
        PlayerHealthHudLayer.renderResourceBar(graphics, font, left, top,
                Math.max(1, right - left), current / maximum, 0.0f,
                alive ? 0xFF327AD1 : 0xFF55585F, 0,
                PlayerHealthHudLayer.formatMana(current) + " / "
                        + PlayerHealthHudLayer.formatMana(maximum));
    }

    static void drawHealthBar(GuiGraphics graphics, Font font, int left,
                              int right, int barTop, float health,
                              float maxHealth, boolean alive) {
        // The bar is 9 tall with a one-unit dark border. The fill is (width - 2) * ratio rounded,
        // e.g. width 100 at 10 of 20 health fills 49. The maximum is floored to 1 to avoid
        // dividing by zero.
        int healthBarWidth = Math.max(1, right - left);
        float healthRatio = Math.clamp(
                health / Math.max(1.0f, maxHealth), 0.0f, 1.0f);
        int healthWidth = Math.round((healthBarWidth - 2) * healthRatio);
        graphics.fill(left, barTop, left + healthBarWidth,
                barTop + HEALTH_BAR_HEIGHT, 0xFF09090C);
        graphics.fill(left + 1, barTop + 1, left + healthBarWidth - 1,
                barTop + HEALTH_BAR_HEIGHT - 1, 0xFF342429);
        if (healthWidth > 0) {
            graphics.fill(left + 1, barTop + 1, left + 1 + healthWidth,
                    barTop + HEALTH_BAR_HEIGHT - 1,
                    alive ? 0xFFC64550 : 0xFF55585F);
        }
        String healthText = PlayerHealthHudLayer.formatHealth(health)
                + " / " + PlayerHealthHudLayer.formatHealth(maxHealth);
        String fittedHealth = TargetHudLayer.fitText(
                font, healthText, healthBarWidth - 2);
        // The fitted text is centred horizontally on the bar.
        graphics.drawString(font, fittedHealth,
                left + (healthBarWidth - font.width(fittedHealth)) / 2,
                barTop, 0xFFFFFFFF, true);
    }

    static int panelHeight(int total, int visible) {
        return PlayerPartyColumnLayout.partyPanelHeight(total, visible);
    }
}
