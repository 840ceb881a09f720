/*
 * Outlines a party member row in red when ClientPartyState reports that player in combat, and in
 * grey otherwise.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.client.ClientPartyState;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;

final class PartyCombatFrame {
    private PartyCombatFrame() {}

    static void render(GuiGraphics graphics, UUID playerId, int left,
            int top, int width, int height) {
        graphics.renderOutline(left, top, width, height,
                border(ClientPartyState.isInCombat(playerId)));
    }

    static int border(boolean inCombat) {
        return inCombat ? 0xFFFF4141 : 0xFF4A4F58;
    }
}
