/*
 * Draws diamond-shaped pixel-art markers for fast-travel locations and builds their hover text.
 * The atlas and minimap entry points differ only in radius and in whether a selected highlight is
 * allowed; both pass the entry's kind to renderMarker. That method paints an outlined diamond,
 * then a small symbol for the kind, using a detail step that is 1 at the atlas radius and 0 at the
 * minimap radius. All drawing goes through GuiGraphics.fill rectangles, whose right and bottom
 * edges are exclusive.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.location.AuthoredLocationKind;
import com.elneren.megacore.network.FastTravelSyncPayload;
import com.elneren.megacore.text.SafeTranslation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Pixel-art fast-travel markers for the atlas and minimap. */
final class FastTravelMapMarkerRenderer {
    static final int ATLAS_RADIUS = 8;
    static final int MINIMAP_RADIUS = 5;
    private static final int OUTLINE_COLOR = 0xFF080B0D;
    private static final int SYMBOL_COLOR = 0xFF171C1F;
    private static final int SELECTED_COLOR = 0xFFFFD16A;

    private FastTravelMapMarkerRenderer() {
    }

    static void renderAtlasMarker(
            GuiGraphics graphics, int x, int y, FastTravelSyncPayload.Entry location, boolean selected) {
        // Only the atlas can show the selected highlight; the minimap always passes false.
        renderMarker(graphics, x, y, ATLAS_RADIUS, location.kind(), selected);
    }

    static void renderMinimapMarker(GuiGraphics graphics, int x, int y, FastTravelSyncPayload.Entry location) {
        renderMarker(graphics, x, y, MINIMAP_RADIUS, location.kind(), false);
    }

    /**
     * The distance is horizontal only (X and Z, Y ignored), rounded to whole blocks; for example,
     * 3 blocks east and 4 south gives 5. Without a player there is nothing to measure from, so the
     * text without a distance is returned.
     */
    static String tooltip(Minecraft minecraft, FastTravelSyncPayload.Entry location) {
        String name = ClientFastTravelState.localizedName(location);
        if (minecraft.player == null) {
            return SafeTranslation.string("map.megacore.location.unlocked", name);
        }
        int distance = (int) Math.round(Math.hypot(
                minecraft.player.getX() - location.x(), minecraft.player.getZ() - location.z()));
        return SafeTranslation.string("map.megacore.location.distance", name, distance);
    }

    private static void renderMarker(
            GuiGraphics graphics,
            int x,
            int y,
            int radius,
            AuthoredLocationKind kind,
            boolean selected) {
        // Selection replaces the kind colour, so the home door and dungeon keyhole, which are
        // drawn in this fill, turn gold along with the diamond.
        int fill = selected ? SELECTED_COLOR : kindColor(kind);
        drawDiamond(graphics, x, y, radius, OUTLINE_COLOR);
        // The inner diamond is two pixels smaller, leaving a two-pixel outline ring at the tips:
        // radius 8 gives a 17-pixel-wide outline and a 13-pixel fill.
        drawDiamond(graphics, x, y, radius - 2, fill);
        // Only the atlas radius of 8 reaches the threshold; the minimap radius of 5 gets the
        // smaller symbols.
        int detail = radius >= 8 ? 1 : 0;
        // Unlike kindColor, this switch statement does not have to be exhaustive, so a kind
        // without a case still gets its diamond but no symbol.
        switch (kind) {
            case HOME -> drawHome(graphics, x, y, detail, fill);
            case TOWER -> drawTower(graphics, x, y, detail);
            case RIFT -> drawRift(graphics, x, y, detail);
            case MINE -> drawMine(graphics, x, y, detail);
            case DUNGEON -> drawDungeon(graphics, x, y, detail, fill);
            case DRAGON_LAIR -> drawDragonLair(graphics, x, y, detail);
            case LANDMARK -> graphics.fill(x - 1, y - 1, x + 2, y + 2, SYMBOL_COLOR);
        }
    }

    /**
     * As an enum switch expression without a default, this must cover every kind, so adding a kind
     * fails compilation until a colour is given here.
     */
    private static int kindColor(AuthoredLocationKind kind) {
        return switch (kind) {
            case HOME -> 0xFFE7C86F;
            case TOWER -> 0xFFD9DED9;
            case RIFT -> 0xFFC5A4E3;
            case MINE, DUNGEON -> 0xFFD5AB7B;
            case DRAGON_LAIR -> 0xFFD77E72;
            case LANDMARK -> 0xFF87BAC8;
        };
    }

    private static void drawDiamond(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        // Each row is 2 * half + 1 pixels wide, centred on centerX; radius 5 gives 11 rows, with
        // widths 1, 3, 5, 7, 9, 11 and back down.
        for (int row = -radius; row <= radius; row++) {
            int half = radius - Math.abs(row);
            graphics.fill(
                    centerX - half,
                    centerY + row,
                    centerX + half + 1,
                    centerY + row + 1,
                    color);
        }
    }

    /**
     * With detail 1, size is 2: roof rows at y-3..y-1 are 1, 3 and 5 pixels wide, the body spans
     * x-2..x+2 over rows y-1..y+2, and a one-pixel door in the fill colour covers rows y+1..y+2.
     */
    private static void drawHome(GuiGraphics graphics, int x, int y, int detail, int roof) {
        int size = 1 + detail;
        int top = y - size - 1;
        for (int row = 0; row <= size; row++) {
            graphics.fill(x - row, top + row, x + row + 1, top + row + 1, SYMBOL_COLOR);
        }
        graphics.fill(x - size, y - 1, x + size + 1, y + size + 1, SYMBOL_COLOR);
        graphics.fill(x, y + 1, x + 1, y + size + 1, roof);
    }

    private static void drawTower(GuiGraphics graphics, int x, int y, int detail) {
        int half = 2 + detail;
        graphics.fill(x - half, y - 3, x + half + 1, y + 4, SYMBOL_COLOR);
        // Three two-pixel-tall blocks above the body, at the left edge, the centre and the right
        // edge.
        graphics.fill(x - half - 1, y - 4, x - half + 1, y - 2, SYMBOL_COLOR);
        graphics.fill(x - 1, y - 4, x + 2, y - 2, SYMBOL_COLOR);
        graphics.fill(x + half - 1, y - 4, x + half + 2, y - 2, SYMBOL_COLOR);
    }

    private static void drawRift(GuiGraphics graphics, int x, int y, int detail) {
        // Three offset blocks step from upper left to lower right, with the outer two widening by
        // one pixel at atlas detail.
        graphics.fill(x - 2 - detail, y - 4, x, y - 1, SYMBOL_COLOR);
        graphics.fill(x - 1, y - 1, x + 2, y + 1, SYMBOL_COLOR);
        graphics.fill(x, y + 1, x + 2 + detail, y + 4, SYMBOL_COLOR);
    }

    private static void drawMine(GuiGraphics graphics, int x, int y, int detail) {
        int arm = 4 + detail;
        // Each step places a 2x2 block one pixel right and one pixel up, giving a diagonal that
        // runs from lower left to upper right, 2 * arm + 1 steps long.
        for (int offset = -arm; offset <= arm; offset++) {
            graphics.fill(
                    x + offset,
                    y - offset - 1,
                    x + offset + 2,
                    y - offset + 1,
                    SYMBOL_COLOR);
        }
        graphics.fill(x - 4 - detail, y - 5, x + 3, y - 3, SYMBOL_COLOR);
        graphics.fill(x - 5 - detail, y - 4, x - 2, y - 2, SYMBOL_COLOR);
    }

    private static void drawDungeon(GuiGraphics graphics, int x, int y, int detail, int keyhole) {
        int half = 3 + detail;
        // The body's top row is overdrawn by a narrower cap above it, and a three-pixel-wide notch
        // in the fill colour is cut into its lower half.
        graphics.fill(x - half, y - 2, x + half + 1, y + 4, SYMBOL_COLOR);
        graphics.fill(x - half + 1, y - 4, x + half, y - 2, SYMBOL_COLOR);
        graphics.fill(x - 1, y, x + 2, y + 4, keyhole);
    }

    private static void drawDragonLair(GuiGraphics graphics, int x, int y, int detail) {
        // Only the two side blocks grow upward with detail; the centre and lower blocks are the
        // same size at both radii.
        graphics.fill(x - 4, y - 2 - detail, x - 1, y, SYMBOL_COLOR);
        graphics.fill(x + 2, y - 2 - detail, x + 5, y, SYMBOL_COLOR);
        graphics.fill(x - 2, y - 1, x + 3, y + 2, SYMBOL_COLOR);
        graphics.fill(x - 1, y + 2, x + 2, y + 4, SYMBOL_COLOR);
    }
}
