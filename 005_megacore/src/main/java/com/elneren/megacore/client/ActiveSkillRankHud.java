/*
 * Draws three small plus-shaped dots on a dark backing bar, with each dot lit or dimmed according
 * to ActiveSkillRules.rankDotLit for the given rank.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.skills.ActiveSkillRules;

import net.minecraft.client.gui.GuiGraphics;

public final class ActiveSkillRankHud {
    private ActiveSkillRankHud() {
    }

    /**
     * The backing spans centerX-8 to centerX+9 and is 4 pixels tall. The dots sit at centerX-5,
     * centerX and centerX+5, and each is a 3x3 cross made from two fills.
     */
    public static void drawDots(GuiGraphics graphics, int centerX, int centerY, int rank) {
        graphics.fill(centerX - 8, centerY - 2, centerX + 9, centerY + 2, 0xEE17191B);
        for (int dot = 0; dot < 3; dot++) {
            int x = centerX + (dot - 1) * 5;
            int color = ActiveSkillRules.rankDotLit(rank, dot) ? 0xFF76D890 : 0xFF555A60;
            graphics.fill(x, centerY - 1, x + 1, centerY + 2, color);
            graphics.fill(x - 1, centerY, x + 2, centerY + 1, color);
        }
    }
}
