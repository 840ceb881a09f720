/*
 * Draws a dashed route on the live JourneyMap minimap from the player toward the marker of the
 * tracked quest. render gathers the marker, projects the player and target block positions into
 * minimap pixels through the JourneyMap Renderer, and passes these inputs to plan. plan returns a
 * Frame that either carries rotated dash positions or names the reason nothing is drawn. Each
 * frame is reduced to a diagnostic string that is logged only when it differs from the one held in
 * the shared lastDiagnostic, which reset clears. Each dash is drawn as an outline rectangle with
 * an accent rectangle on top.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.network.QuestSyncPayload;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import journeymap.client.render.JMRenderTypes;
import journeymap.client.render.draw.DrawUtil;
import journeymap.client.render.map.Renderer;
import journeymap.client.ui.UIManager;
import journeymap.client.ui.minimap.MiniMap;
import journeymap.client.ui.minimap.Shape;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.jetbrains.annotations.Nullable;

public final class JourneyMapLiveMinimapRouteRenderer {
    /**
     * Shared across frames; the diagnostic built in logChanged always contains separators, so it
     * can never match this initial value and the first frame is always logged.
     */
    private static String lastDiagnostic = "";

    private JourneyMapLiveMinimapRouteRenderer() {
    }

    public static void render(
            GuiGraphics graphics,
            MultiBufferSource buffers,
            Renderer renderer,
            @Nullable Rectangle2D.Double currentFrameBounds
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        // A missing world is still reported through the change log before returning.
        if (minecraft.player == null || minecraft.level == null) {
            logChanged(Frame.inactive(State.NO_WORLD, "", ""));
            return;
        }

        // A marker is looked up only when a quest is tracked; either may be absent, and plan turns
        // a null marker into NO_TARGET.
        QuestSyncPayload.Entry tracked = ClientQuestState.trackedQuest().orElse(null);
        QuestSyncPayload.Marker marker = tracked == null
                ? null
                : ClientQuestState.markerForQuest(tracked.id()).orElse(null);
        String dimension = minecraft.level.dimension().location().toString();
        Point2D.Double playerPoint = null;
        Point2D.Double targetPoint = null;
        // Projection goes through JourneyMap code; LinkageError covers a JourneyMap class or
        // method that cannot be linked at runtime.
        try {
            // Only the horizontal X and Z positions are projected onto the minimap.
            playerPoint = renderer.getBlockPixelInGridExact(minecraft.player.getX(), minecraft.player.getZ());
            if (marker != null) {
                targetPoint = renderer.getBlockPixelInGridExact(marker.presentationX(), marker.presentationZ());
            }
        } catch (LinkageError | RuntimeException exception) {
            // Leave the points unavailable; the plan then reports an unusable viewport.
        }
        Frame frame = plan(
                dimension,
                minecraft.player.getX(),
                minecraft.player.getZ(),
                marker,
                currentFrameBounds,
                playerPoint,
                targetPoint,
                clipShape()
        );
        logChanged(frame);
        // Every state other than DRAWING stops here, after the state has been logged.
        if (frame.state() != State.DRAWING) {
            return;
        }

        RoutePresentationAuthority.Palette palette = RoutePresentationAuthority.style().palette();
        DashGeometry geometry = dashGeometry();
        // All dashes write into one rectangle buffer from JourneyMap's render types.
        VertexConsumer rectangles = buffers.getBuffer(JMRenderTypes.RECTANGLE_RENDER_TYPE);
        graphics.pose().pushPose();
        // The push and pop pair keeps this depth offset from leaking into later minimap drawing,
        // even if a dash draw throws.
        graphics.pose().translate(0.0F, 0.0F, 0.5F);
        try {
            for (JourneyMapRouteLayout.ProjectedDash dash : frame.dashes()) {
                // The outline is drawn first and the accent second at the same centre and angle,
                // so the accent lies over the outline.
                drawCenteredDash(
                        graphics,
                        rectangles,
                        dash.x(),
                        dash.y(),
                        geometry.outlineWidthPixels(),
                        geometry.outlineHeightPixels(),
                        frame.rotationDegrees(),
                        palette.outlineRgb()
                );
                drawCenteredDash(
                        graphics,
                        rectangles,
                        dash.x(),
                        dash.y(),
                        geometry.accentWidthPixels(),
                        geometry.accentHeightPixels(),
                        frame.rotationDegrees(),
                        palette.accentRgb()
                );
            }
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Checks run in a fixed order and the first failure decides the state: no marker, a status
     * other than ACTIVE, another dimension, arrival, an unusable viewport, then no visible dashes.
     * For example, a marker in another dimension reports OTHER_DIMENSION even when the projected
     * points are null. plan reads no client state, so it can be called with hand-made inputs.
     */
    static Frame plan(
            String currentDimension,
            double playerX,
            double playerZ,
            @Nullable QuestSyncPayload.Marker marker,
            @Nullable Rectangle2D.Double currentFrameBounds,
            @Nullable Point2D.Double playerPoint,
            @Nullable Point2D.Double targetPoint,
            JourneyMapRouteLayout.ClipShape shape
    ) {
        if (marker == null) {
            return Frame.inactive(State.NO_TARGET, "", "");
        }
        if (!"ACTIVE".equals(marker.status())) {
            return Frame.inactive(State.INACTIVE_TARGET, marker.questId(), target(marker));
        }
        if (!currentDimension.equals(marker.dimension())) {
            return Frame.inactive(State.OTHER_DIMENSION, marker.questId(), target(marker));
        }
        // ARRIVED means the arrival helper declined to show the route for this player position.
        if (!QuestRouteArrivalVisibility.shouldRender(marker, currentDimension, playerX, playerZ)) {
            return Frame.inactive(State.ARRIVED, marker.questId(), target(marker));
        }
        // Any null or non-finite bound or point, a zero-sized frame, or a missing shape gives
        // UNUSABLE_VIEWPORT. This covers the projections that render left null after an exception.
        if (!usable(currentFrameBounds) || !usable(playerPoint) || !usable(targetPoint) || shape == null) {
            return Frame.inactive(State.UNUSABLE_VIEWPORT, marker.questId(), target(marker));
        }

        double targetX = marker.presentationX();
        double targetZ = marker.presentationZ();
        // The first argument is the world-space horizontal distance to the marker: a player at (0,
        // 0) and a target at (30, 40) give 50 blocks.
        List<JourneyMapRouteLayout.ProjectedDash> dashes = JourneyMapRouteLayout.betweenProjected(
                Math.hypot(targetX - playerX, targetZ - playerZ),
                playerPoint.x,
                playerPoint.y,
                targetPoint.x,
                targetPoint.y,
                currentFrameBounds,
                shape
        );
        // An empty dash list becomes NO_VISIBLE_SEGMENT instead of a DRAWING frame with nothing to
        // draw.
        if (dashes.isEmpty()) {
            return Frame.inactive(State.NO_VISIBLE_SEGMENT, marker.questId(), target(marker));
        }
        return new Frame(
                State.DRAWING,
                marker.questId(),
                target(marker),
                dashRotationDegrees(playerPoint.x, playerPoint.y, targetPoint.x, targetPoint.y),
                dashes
        );
    }

    /**
     * Clearing the remembered diagnostic makes the next frame log even if it matches the last one.
     */
    public static void reset() {
        lastDiagnostic = "";
    }

    static DashGeometry dashGeometry() {
        RoutePresentationAuthority.JourneyMapMetrics metrics = RoutePresentationAuthority.journeyMapMetrics();
        return new DashGeometry(
                metrics.outlineWidthPixels(),
                metrics.outlineHeightPixels(),
                metrics.accentWidthPixels(),
                metrics.accentHeightPixels()
        );
    }

    /**
     * The angle is measured in screen space from +x toward +y. Because screen y grows downward, a
     * target 10 pixels straight below gives 90 degrees, and one straight to the left gives 180.
     */
    static float dashRotationDegrees(double startX, double startY, double targetX, double targetY) {
        return (float) Math.toDegrees(Math.atan2(targetY - startY, targetX - startX));
    }

    /**
     * The rectangle spans from minus half to plus half its size around the translated origin, so
     * it is centred on the dash point and rotates about its own centre. A 6 by 2 dash runs from
     * (-3, -1) to (3, 1).
     */
    private static void drawCenteredDash(
            GuiGraphics graphics,
            VertexConsumer rectangles,
            double pointX,
            double pointY,
            double width,
            double height,
            float rotationDegrees,
            int color
    ) {
        graphics.pose().pushPose();
        graphics.pose().translate(pointX, pointY, 0.0);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(rotationDegrees));
        try {
            DrawUtil.drawRectangle(graphics, rectangles, width * -0.5, height * -0.5, width, height, color, 1.0F);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Only a readable Circle minimap shape yields CIRCLE. Any other shape, a missing minimap or
     * display vars, or an exception all yield RECTANGLE.
     */
    private static JourneyMapRouteLayout.ClipShape clipShape() {
        try {
            MiniMap miniMap = UIManager.INSTANCE.getMiniMap();
            if (miniMap != null && miniMap.getDisplayVars() != null) {
                return miniMap.getDisplayVars().getShape() == Shape.Circle
                        ? JourneyMapRouteLayout.ClipShape.CIRCLE
                        : JourneyMapRouteLayout.ClipShape.RECTANGLE;
            }
        } catch (LinkageError | RuntimeException exception) {
            // Fall back to the rectangular border when the minimap shape cannot be read.
        }
        return JourneyMapRouteLayout.ClipShape.RECTANGLE;
    }

    /**
     * Formats dimension@x,y,z from the marker's presentation coordinates; it is used only for
     * diagnostics and frame identity.
     */
    private static String target(QuestSyncPayload.Marker marker) {
        return marker.dimension() + "@" + marker.presentationX() + "," + marker.presentationY() + ","
                + marker.presentationZ();
    }

    private static void logChanged(Frame frame) {
        String diagnostic = frame.state() + "|" + frame.questId() + "|" + frame.target() + "|" + frame.dashes().size();
        if (diagnostic.equals(lastDiagnostic)) {
            return;
        }
        lastDiagnostic = diagnostic;
        MegaCore.LOGGER.info(
                "JourneyMap minimap live route frame: state={}, quest={}, target={}, dashes={}",
                frame.state(),
                frame.questId().isBlank() ? "<none>" : frame.questId(),
                frame.target().isBlank() ? "<none>" : frame.target(),
                frame.dashes().size()
        );
    }

    /**
     * DRAWING is the only state that draws; every other value records why the frame is empty.
     */
    enum State {
        DRAWING,
        NO_WORLD,
        NO_TARGET,
        INACTIVE_TARGET,
        OTHER_DIMENSION,
        ARRIVED,
        UNUSABLE_VIEWPORT,
        NO_VISIBLE_SEGMENT
    }

    record Frame(
            State state,
            String questId,
            String target,
            float rotationDegrees,
            List<JourneyMapRouteLayout.ProjectedDash> dashes
    ) {
        Frame {
            // List.copyOf gives the frame an unmodifiable list and throws on a null list or null
            // elements.
            dashes = List.copyOf(dashes);
        }

        /**
         * Inactive frames carry zero rotation and no dashes, so their diagnostics always report 0
         * dashes.
         */
        static Frame inactive(State state, String questId, String target) {
            return new Frame(state, questId, target, 0.0F, List.of());
        }
    }

    /**
     * Bounds must be finite and have positive width and height; a zero-width frame is rejected.
     */
    private static boolean usable(@Nullable Rectangle2D.Double bounds) {
        return bounds != null
                && Double.isFinite(bounds.getMinX())
                && Double.isFinite(bounds.getMinY())
                && Double.isFinite(bounds.getMaxX())
                && Double.isFinite(bounds.getMaxY())
                && bounds.getWidth() > 0.0
                && bounds.getHeight() > 0.0;
    }

    private static boolean usable(@Nullable Point2D.Double point) {
        return point != null && Double.isFinite(point.x) && Double.isFinite(point.y);
    }

    /**
     * Integer sizes taken from RoutePresentationAuthority's JourneyMap metrics: one pair for the
     * outline rectangle, one for the accent.
     */
    record DashGeometry(
            int outlineWidthPixels,
            int outlineHeightPixels,
            int accentWidthPixels,
            int accentHeightPixels
    ) {
    }
}
