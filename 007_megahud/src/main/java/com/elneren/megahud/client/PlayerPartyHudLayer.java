/*
 * Renders the left HUD column each frame. It returns early for a missing or spectating player or a
 * hidden GUI. It sizes the player card, including as many effect rows as fit below the base card,
 * and draws nothing if that card alone does not fit. Unit and teammate row heights go to
 * PlayerPartyColumnLayout. HudSafeLayout then fixes the panel rectangle, and the card, units and
 * party are drawn top-down inside a scissor clip.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.client.ClientControlledUnitState;
import com.elneren.megacore.client.ClientPartyState;
import com.elneren.megacore.client.HudSafeLayout;
import com.elneren.megacore.network.ControlledUnitSnapshotPayload;
import com.elneren.megacore.network.PartySnapshotPayload;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class PlayerPartyHudLayer {
    static final int PREFERRED_TOP = 8;
    static final int PREFERRED_WIDTH = 180;
    static final int MINIMUM_WIDTH = 148;
    static final int SECTION_GAP = 4;

    private PlayerPartyHudLayer() {
    }

    public static void render(final GuiGraphics graphics, final DeltaTracker deltaTracker) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.player.isSpectator() || minecraft.options.hideGui) return;
        // This reserves 8 pixels above and below, so a GUI height of 240 leaves 224.
        final int availableHeight = Math.max(0, graphics.guiHeight() - PREFERRED_TOP - 8);
        // Effect rows may use only the space left below the base card.
        final int effectRows = PlayerStatusEffectHud.visibleRowCount(
            minecraft.player,
            Math.max(0, availableHeight - PlayerHealthHudLayer.baseCardHeight(minecraft.player))
        );
        final int playerHeight = PlayerHealthHudLayer.cardHeight(minecraft.player, effectRows);
        // When the card does not fit, the units and party are skipped as well.
        if (playerHeight > availableHeight) return;
        final List<PartySnapshotPayload.Member> teammates = teammates(minecraft);
        final List<ControlledUnitSnapshotPayload.Unit> units = ClientControlledUnitState.units();
        // Each height array lines up index-for-index with its list, so counts from the allocation
        // index the same lists.
        final PlayerPartyColumnLayout.Allocation allocation = PlayerPartyColumnLayout.allocate(
            availableHeight,
            playerHeight,
            units.stream().mapToInt(ControlledUnitHudLayer::rowHeight).toArray(),
            teammates.stream().mapToInt(PartyHudLayer::rowHeight).toArray()
        );
        final int desiredHeight = allocation.totalHeight();
        final HudSafeLayout.Rect panel = HudSafeLayout.leftAnchoredPanel(
            graphics.guiWidth(),
            graphics.guiHeight(),
            PREFERRED_TOP,
            PREFERRED_WIDTH,
            desiredHeight,
            MINIMUM_WIDTH,
            playerHeight
        );
        if (!panel.visible()) return;

        // Every early return happens before this point, so enableScissor and disableScissor always
        // run as a pair.
        graphics.enableScissor(panel.left(), panel.top(), panel.right(), panel.bottom());
        PlayerHealthHudLayer.renderCard(graphics, minecraft, panel.left(), panel.top(), panel.width(), effectRows);
        // The gaps added here match SECTION_GAP in combinedHeight, so the sections land where the
        // allocation measured them.
        int nextTop = panel.top() + playerHeight;
        if (allocation.unitHeight() > 0) {
            nextTop += SECTION_GAP;
            ControlledUnitHudLayer.render(
                graphics,
                minecraft.font,
                panel.left(),
                nextTop,
                panel.width(),
                allocation.unitHeight(),
                units,
                allocation.visibleUnits()
            );
            nextTop += allocation.unitHeight();
        }
        if (allocation.partyHeight() > 0) {
            nextTop += SECTION_GAP;
            PartyHudLayer.render(
                graphics,
                minecraft.font,
                panel.left(),
                nextTop,
                panel.width(),
                allocation.partyHeight(),
                teammates,
                allocation.visibleTeammates()
            );
        }
        graphics.disableScissor();
    }

    private static List<PartySnapshotPayload.Member> teammates(final Minecraft minecraft) {
        // Without a party id the list is empty; otherwise the local player is removed from the
        // members by UUID.
        return ClientPartyState.partyId() == null
            ? List.of()
            : ClientPartyState.members().stream()
                .filter(member -> !member.playerId().equals(minecraft.player.getUUID()))
                .toList();
    }
}
