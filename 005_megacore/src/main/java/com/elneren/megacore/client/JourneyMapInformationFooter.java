/*
 * Draws a framed information panel beside the JourneyMap minimap, showing a location name, the
 * in-game clock and the player's block coordinates. render first asks MinimapInformationLayout,
 * through layout, for the panel rectangle, text positions and scales. It then trims the location
 * text to the width the layout leaves and draws the fills and scaled text in GUI-scaled units
 * under a scissor. The boolean result tells the caller whether this footer took charge of the
 * current minimap: false when there is no minimap or it is not the one with id 1, true otherwise,
 * even when nothing ends up drawn.
 */
package com.elneren.megacore.client;

import com.mojang.blaze3d.systems.RenderSystem;

import journeymap.client.properties.MiniMapProperties;
import journeymap.client.ui.UIManager;
import journeymap.client.ui.minimap.DisplayVars;
import journeymap.client.ui.minimap.MiniMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;

public final class JourneyMapInformationFooter {
    /**
     * Colours are ARGB; the background's alpha byte leaves it partly translucent, while the frame
     * and text colours are fully opaque.
     */
    private static final int BACKGROUND = 0xd91b1713;
    private static final int BORDER = 0xff805237;
    private static final int HIGHLIGHT = 0xffa56b46;
    private static final int LOCATION_COLOR = 0xfff0e5d2;
    private static final int CLOCK_COLOR = 0xffe2caa2;
    private static final int COORDINATE_COLOR = 0xffb4ada0;

    private JourneyMapInformationFooter() {
    }

    public static boolean render(GuiGraphics graphics, DisplayVars displayVars) {
        Minecraft minecraft = Minecraft.getInstance();
        MiniMap miniMap = UIManager.INSTANCE.getMiniMap();
        // Returning false leaves a missing or non-primary minimap to the caller; every later
        // return reports the minimap as handled.
        if (miniMap == null || !isPrimaryMinimap(miniMap.getCurrentMinimapProperties())) {
            return false;
        }
        // Without a world or player there is nothing to show, but the primary minimap is still
        // claimed, so true is returned.
        if (minecraft.level == null || minecraft.player == null) {
            return true;
        }

        MinimapInformationLayout.Layout layout = layout(displayVars, minecraft);
        HudSafeLayout.Rect panel = layout.panel();
        // The layout can mark the panel invisible, for example when it finds no room; the minimap
        // still counts as handled.
        if (!panel.visible()) {
            return true;
        }
        Font font = minecraft.font;
        // The location name is shortened to the layout's locationWidth, measured with the real
        // font through font::width.
        String location = MinimapInformationLayout.fitLocation(
                JourneyMapInformation.locationName(minecraft),
                layout.locationWidth(),
                font::width
        );
        String clock = JourneyMapInformation.gameTime(minecraft.level.getDayTime());
        BlockPos position = minecraft.player.blockPosition();
        String coordinates = JourneyMapInformation.coordinates(position.getX(), position.getY(), position.getZ());

        // Queued draws are flushed before the pose changes, so earlier content is drawn with the
        // transform it was queued under.
        graphics.flush();
        graphics.pose().pushPose();
        // Resetting to identity and scaling by the GUI scale makes panel coordinates GUI-scaled
        // units regardless of the caller's transform; at scale 2 a panel left of 10 lands on pixel
        // 20.
        graphics.pose().setIdentity();
        float guiScale = (float) minecraft.getWindow().getGuiScale();
        graphics.pose().scale(guiScale, guiScale, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.enableScissor(panel.left(), panel.top(), panel.right(), panel.bottom());
        try {
            // Background first, then a 1-unit highlight along the top. The side borders start one
            // unit below the top, and the bottom border runs between them, so no strip overdraws a
            // corner.
            graphics.fill(panel.left(), panel.top(), panel.right(), panel.bottom(), BACKGROUND);
            graphics.fill(panel.left(), panel.top(), panel.right(), panel.top() + 1, HIGHLIGHT);
            graphics.fill(panel.left(), panel.top() + 1, panel.left() + 1, panel.bottom(), BORDER);
            graphics.fill(panel.right() - 1, panel.top() + 1, panel.right(), panel.bottom(), BORDER);
            graphics.fill(panel.left() + 1, panel.bottom() - 1, panel.right() - 1, panel.bottom(), BORDER);

            // Both header texts share headerY; the location starts 3 units inside the left edge
            // and the clock sits at the layout's clockX.
            int left = panel.left() + 3;
            drawText(graphics, font, location, left, layout.headerY(), layout.headerScale(), LOCATION_COLOR);
            drawText(graphics, font, clock, layout.clockX(), layout.headerY(), layout.headerScale(), CLOCK_COLOR);
            if (layout.showCoordinates()) {
                // The coordinates are centred using their scaled width: with a 100-wide panel and
                // a 60-wide string at scale 0.5, the text is 30 wide and starts 35 units in.
                float coordinateX = panel.left()
                        + (panel.width() - font.width(coordinates) * layout.coordinateScale()) / 2.0F;
                drawText(
                        graphics,
                        font,
                        coordinates,
                        coordinateX,
                        layout.coordinateY(),
                        layout.coordinateScale(),
                        COORDINATE_COLOR
                );
            }
            // Flushing inside try submits the panel while the scissor and pose are still active;
            // finally restores both even if a draw throws.
            graphics.flush();
        } finally {
            graphics.disableScissor();
            graphics.pose().popPose();
        }
        return true;
    }

    /**
     * Only the minimap whose properties report id 1 counts as primary; null properties never do.
     */
    static boolean isPrimaryMinimap(MiniMapProperties properties) {
        return properties != null && properties.getId() == 1;
    }

    /**
     * Feeds the window size and scale, the minimap's texture position and size, the font line
     * height and the measured widths of the current clock and coordinate strings into the layout
     * plan. Without a player it measures the origin's coordinates, and without a level it measures
     * day time 0, so it can run before a world exists.
     */
    static MinimapInformationLayout.Layout layout(DisplayVars displayVars, Minecraft minecraft) {
        BlockPos position = minecraft.player == null ? BlockPos.ZERO : minecraft.player.blockPosition();
        return MinimapInformationLayout.plan(
                minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight(),
                minecraft.getWindow().getGuiScale(),
                displayVars.textureX,
                displayVars.textureY,
                displayVars.minimapWidth,
                displayVars.minimapHeight,
                minecraft.font.lineHeight,
                minecraft.font.width(JourneyMapInformation.gameTime(minecraft.level == null ? 0L : minecraft.level
                        .getDayTime())),
                minecraft.font.width(JourneyMapInformation.coordinates(
                        position.getX(),
                        position.getY(),
                        position.getZ()
                ))
        );
    }

    /**
     * Translating before scaling makes the text scale around its own top-left anchor at (x, y)
     * rather than around the screen origin; the string is drawn with a shadow.
     */
    private static void drawText(
            GuiGraphics graphics,
            Font font,
            String text,
            float x,
            float y,
            float scale,
            int color
    ) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, 0, 0, color, true);
        graphics.pose().popPose();
    }
}
