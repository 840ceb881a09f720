/*
 * Maps an NPC quest marker to the texture region and sizes used to draw it. resolve chooses
 * between the whole merchant icon texture and one 128-pixel cell of a 256x256 action atlas, and
 * packs that choice into an Icon record. Icon turns its pixel rectangle into normalized UV
 * coordinates and derives aspect-correct widths, so callers such as the overhead renderer need
 * only the marker value.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.npc.NpcQuestMarker;

import net.minecraft.resources.ResourceLocation;

final class NpcQuestMarkerPresentation {
    static final int ACTION_ATLAS_WIDTH = 256;
    static final int ACTION_ATLAS_HEIGHT = 256;
    static final int ACTION_CELL_SIZE = 128;
    private static final int ACTION_MAP_SIZE = 12;
    /**
     * World size is in the renderer's scaled units: with its scale of 0.0304, 16 units come to
     * about 0.49 blocks.
     */
    private static final float ACTION_WORLD_SIZE = 16F;
    private static final int ACTION_JOURNEYMAP_COLOR = 0xE0A83B;

    private static final int MERCHANT_TEXTURE_SIZE = 128;
    private static final int MERCHANT_MAP_SIZE = 12;
    private static final float MERCHANT_WORLD_SIZE = 16F;

    private static final ResourceLocation ACTION_ATLAS = ResourceLocation.fromNamespaceAndPath("megacore",
            "textures/gui/npc_quest_markers.png");
    private static final ResourceLocation MERCHANT_ICON = ResourceLocation.fromNamespaceAndPath("megacore",
            "textures/gui/npc_merchant_marker.png");

    private NpcQuestMarkerPresentation() {
    }

    /**
     * Service markers are checked first, so a marker that is both a service marker and an atlas
     * user gets the merchant icon. The atlas origin is the column and row times the cell size:
     * column 1, row 0 gives sourceX 128 and sourceY 0. A marker matching neither case throws, so
     * callers may only pass markers that have a presentation.
     */
    static Icon resolve(NpcQuestMarker marker) {
        if (marker.isServiceMarker()) {
            // The merchant icon spans its whole 128x128 texture from origin 0,0 and uses a white
            // map color.
            return new Icon(
                    Source.MERCHANT_SERVICE,
                    MERCHANT_ICON,
                    0,
                    0,
                    MERCHANT_TEXTURE_SIZE,
                    MERCHANT_TEXTURE_SIZE,
                    MERCHANT_TEXTURE_SIZE,
                    MERCHANT_TEXTURE_SIZE,
                    MERCHANT_MAP_SIZE,
                    MERCHANT_MAP_SIZE,
                    MERCHANT_WORLD_SIZE,
                    MERCHANT_WORLD_SIZE,
                    0xFFFFFF
            );
        }
        if (marker.usesActionIconAtlas()) {
            return new Icon(
                    Source.ACTION_ATLAS,
                    ACTION_ATLAS,
                    marker.actionAtlasColumn() * ACTION_CELL_SIZE,
                    marker.actionAtlasRow() * ACTION_CELL_SIZE,
                    ACTION_CELL_SIZE,
                    ACTION_CELL_SIZE,
                    ACTION_ATLAS_WIDTH,
                    ACTION_ATLAS_HEIGHT,
                    ACTION_MAP_SIZE,
                    ACTION_MAP_SIZE,
                    ACTION_WORLD_SIZE,
                    ACTION_WORLD_SIZE,
                    ACTION_JOURNEYMAP_COLOR
            );
        }
        throw new IllegalArgumentException("NPC marker has no visible presentation: " + marker);
    }

    enum Source {
        ACTION_ATLAS,
        MERCHANT_SERVICE
    }

    /**
     * Holds a pixel rectangle inside a texture of the given full size, a map size in pixels, a
     * world size in renderer units and a map color.
     */
    record Icon(
            Source source,
            ResourceLocation texture,
            int sourceX,
            int sourceY,
            int sourceWidth,
            int sourceHeight,
            int textureWidth,
            int textureHeight,
            int mapWidth,
            int mapHeight,
            float worldWidth,
            float worldHeight,
            int journeyMapColor) {
        boolean isMerchantService() {
            return source == Source.MERCHANT_SERVICE;
        }

        boolean journeyMapBlur() {
            return false;
        }

        /**
         * UVs divide pixel edges by the full texture size: for atlas column 1, u0 is 128/256 = 0.5
         * and u1 is 256/256 = 1.0.
         */
        float u0() {
            return sourceX / (float) textureWidth;
        }

        float u1() {
            return (sourceX + sourceWidth) / (float) textureWidth;
        }

        /**
         * Rows work the same way vertically: row 1 gives v0 0.5 and v1 1.0.
         */
        float v0() {
            return sourceY / (float) textureHeight;
        }

        float v1() {
            return (sourceY + sourceHeight) / (float) textureHeight;
        }

        /**
         * Scales the height by the source aspect ratio and rounds, never returning less than 1.
         * Square cells keep width equal to height, so 12 gives 12, and 0 gives 1.
         */
        int widthForHeight(int height) {
            return Math.max(1, Math.round(height * (float) sourceWidth / sourceHeight));
        }
    }
}
