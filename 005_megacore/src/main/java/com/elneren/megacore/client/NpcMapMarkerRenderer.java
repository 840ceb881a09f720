/*
 * Draws NPC markers on the player map. It filters the client's known marker entries to those
 * visible in the player's current dimension and draws each marker's icon centred on a point, with
 * a small white square when the caller flags it as outside. It also builds translated tooltip and
 * title strings with English fallbacks.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.NpcQuestMarkerPayload;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.text.SafeTranslation;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Player-map presentation for visible NPC markers. */
final class NpcMapMarkerRenderer {
    static final int EDGE_MARGIN = 9;

    private NpcMapMarkerRenderer() {
    }

    static List<NpcQuestMarkerPayload.Entry> visibleEntries(Minecraft minecraft) {
        // Without a player or level there is no dimension to filter by, so nothing is shown.
        if (minecraft.player == null || minecraft.level == null) {
            return List.of();
        }
        // The dimension is compared as its resource-location string, such as minecraft:overworld.
        String dimension = minecraft.level.dimension().location().toString();
        return NpcQuestMarkerVisibility.visibleMapEntries(ClientNpcQuestMarkerState.entries(), dimension);
    }

    static void renderMarker(GuiGraphics graphics, Minecraft minecraft,
                             int x, int y, NpcQuestMarkerPayload.Entry entry, boolean outside) {
        renderMarker(graphics, x, y, entry.marker(), outside);
    }

    private static void renderMarker(GuiGraphics graphics, int x, int y,
                                     NpcQuestMarker marker, boolean outside) {
        NpcQuestMarkerPresentation.Icon icon = NpcQuestMarkerPresentation.resolve(marker);
        // Draws the icon's source region scaled to its map size, centred on (x, y). Integer
        // halving shifts odd sizes up and left: a 9px-wide icon at x=50 covers 46 to 54.
        graphics.blit(icon.texture(), x - icon.mapWidth() / 2, y - icon.mapHeight() / 2,
                icon.mapWidth(), icon.mapHeight(), icon.sourceX(), icon.sourceY(),
                icon.sourceWidth(), icon.sourceHeight(), icon.textureWidth(), icon.textureHeight());

        if (outside) {
            // A 3×3 white square centred on x that straddles the icon's bottom edge.
            graphics.fill(x - 1, y + icon.mapHeight() / 2 - 2,
                    x + 2, y + icon.mapHeight() / 2 + 1, 0xFFFFFFFF);
        }
    }

    /**
     * Without a player the distance is left out. Otherwise it is the horizontal X/Z distance
     * rounded to whole blocks; offsets of 3 and 4 give 5.
     */
    static String tooltip(Minecraft minecraft, NpcQuestMarkerPayload.Entry entry) {
        String name = SafeTranslation.string(entry.nameKey());
        String description = markerDescription(entry.marker());
        if (minecraft.player == null) {
            return SafeTranslation.stringWithFallback("map.megacore.npc_marker", "%s — %s", name, description);
        }
        int distance = (int) Math.round(Math.hypot(
                minecraft.player.getX() - entry.x(), minecraft.player.getZ() - entry.z()));
        return SafeTranslation.stringWithFallback(
                "map.megacore.npc_marker_distance", "%s — %s — %s blocks", name, description, distance);
    }

    static String mapTitle(NpcQuestMarker marker, String name) {
        // The service check comes first, so a merchant is titled as one even if it is also flagged
        // as a turn-in.
        if (marker.isServiceMarker()) {
            return SafeTranslation.stringWithFallback(
                    "map.megacore.npc_merchant_named", "Merchant: %s", name);
        }
        if (marker.isTurnIn()) {
            return SafeTranslation.stringWithFallback("map.megacore.quest_turn_in", "Turn in: %s", name);
        }
        return SafeTranslation.stringWithFallback("map.megacore.quest_available", "Quest available: %s", name);
    }

    /**
     * Non-merchant descriptions join two parts; with the fallbacks, a main-story turn-in reads
     * "Main story: talk or turn in".
     */
    private static String markerDescription(NpcQuestMarker marker) {
        if (marker.isServiceMarker()) {
            return SafeTranslation.stringWithFallback("map.megacore.npc_merchant", "Merchant");
        }
        String questKind = marker.isMainStory()
                ? SafeTranslation.stringWithFallback("map.megacore.npc_main_story", "Main story")
                : SafeTranslation.stringWithFallback("map.megacore.npc_side_quest", "Side quest");
        String action = marker.isTurnIn()
                ? SafeTranslation.stringWithFallback("map.megacore.npc_turn_in", "talk or turn in")
                : SafeTranslation.stringWithFallback("map.megacore.npc_available", "new quest available");
        return SafeTranslation.stringWithFallback("map.megacore.npc_quest_marker", "%s: %s", questKind, action);
    }
}
