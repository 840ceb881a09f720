/*
 * Exposes atlas and minimap marker entry points that both forward to
 * QuestTargetMarkerRenderer.renderMap with the ORDINARY style. The outside flag passes through
 * unchanged, and each entry point also names its own radius constant.
 */
package com.elneren.megacore.client;

import net.minecraft.client.gui.GuiGraphics;

/** Atlas and minimap adapters over the quest 2D target marker renderer. */
final class QuestMapMarkerRenderer {
    static final int ATLAS_RADIUS = 9;
    static final int MINIMAP_RADIUS = 9;
    static final int JOURNEYMAP_TARGET_FALLBACK_RGB = 0xF2C14E;

    private QuestMapMarkerRenderer() {
    }

    static void renderAtlasMarker(GuiGraphics graphics, int x, int y, boolean outside) {
        renderMarker(graphics, x, y, ATLAS_RADIUS, outside);
    }

    static void renderMinimapMarker(GuiGraphics graphics, int x, int y, boolean outside) {
        renderMarker(graphics, x, y, MINIMAP_RADIUS, outside);
    }

    private static void renderMarker(GuiGraphics graphics, int x, int y, int radius, boolean outside) {
        QuestTargetMarkerRenderer.renderMap(graphics, x, y,
                QuestTargetMarkerRenderer.Style.ORDINARY, outside);
    }
}
