/*
 * Places a damage number on screen. project maps a world position through a world-to-clip matrix
 * to pixels, and place adds the presentation motion to that anchor to get a clamped box for the
 * text and its trailing marker. Both return null when the number should not be drawn, and callers
 * must then skip it.
 */
package com.elneren.megahud.client;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

final class DamageNumberScreenLayout {
    static final int MARGIN = 8;
    static final float FONT_HEIGHT = 14.0F;

    private DamageNumberScreenLayout() {}

    static Point project(
            Matrix4fc worldToClip,
            double x,
            double y,
            double z,
            int width,
            int height
    ) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || width <= 0 || height <= 0) {
            return null;
        }
        Vector4f clip = worldToClip.transform(new Vector4f((float) x, (float) y, (float) z, 1.0F));
        // Rejects points behind or nearly on the camera plane (w at most 0.0001) and any point
        // outside the view volume on x, y or z.
        if (!clip.isFinite() || clip.w <= 0.0001F || Math.abs(clip.x) > clip.w || Math.abs(clip.y) > clip.w || Math.abs(clip.z) > clip.w) {
            return null;
        }
        // Maps normalized x from [-1, 1] to [0, width] and flips y so screen y grows downward;
        // normalized (0, 0) lands at the screen center.
        return new Point(
                (clip.x / clip.w + 1.0F) * width * 0.5F,
                (1.0F - clip.y / clip.w) * height * 0.5F
        );
    }

    static Placement place(
            Point anchor,
            int screenWidth,
            int screenHeight,
            int textWidth,
            int markerWidth,
            int fontHeight,
            float age,
            DamageNumberPresentation.Kind kind,
            int lane
    ) {
        if (anchor == null || !Float.isFinite(anchor.x) || !Float.isFinite(anchor.y)
                || !Float.isFinite(age) || textWidth <= 0 || markerWidth <= 0
                || fontHeight <= 0 || kind == null) {
            return null;
        }
        DamageNumberPresentation.Motion motion = DamageNumberPresentation.motion(age, kind, lane);
        // Normalizes to a 14 px glyph height; a 9 px font gives about 1.56 before the pulse.
        float fontScale = FONT_HEIGHT / fontHeight;
        float scale = fontScale * motion.scale();
        float markerX = textWidth + 1.9F;
        float markerY = -2.5F * DamageNumberPresentation.MARKER_SCALE;
        // The box is in unscaled text units. The marker sits 1.9 right of the text and is raised,
        // so minY works out to -1.225 and the box top includes the marker.
        float maxX = Math.max(textWidth + 1.0F, markerX + (markerWidth + 1) * DamageNumberPresentation.MARKER_SCALE);
        float minY = Math.min(-1.0F, markerY - DamageNumberPresentation.MARKER_SCALE);
        float maxY = fontHeight + 1.0F;
        float scaledWidth = (maxX + 1.0F) * scale;
        float scaledHeight = (maxY - minY) * scale;
        // Returns null when the box plus 8 px on each side cannot fit; this also keeps the clamp
        // bounds below in order, since Math.clamp rejects a minimum above its maximum.
        if (screenWidth < scaledWidth + MARGIN * 2.0F || screenHeight < scaledHeight + MARGIN * 2.0F) {
            return null;
        }

        // Centers the box on the anchor plus motion, then pushes it inside the margins.
        float x = Math.clamp(anchor.x + motion.x() - scaledWidth * 0.5F, MARGIN, screenWidth - MARGIN - scaledWidth);
        float y = Math.clamp(anchor.y + motion.y() - scaledHeight * 0.5F, MARGIN, screenHeight - MARGIN - scaledHeight);
        float textX = x + scale;
        // The text origin is one scaled unit in from the box's left edge and shifted down by -minY
        // so the raised marker stays inside the box.
        float textY = y - minY * scale;
        return new Placement(
                textX,
                textY,
                scale,
                x,
                y,
                scaledWidth,
                scaledHeight,
                textX + markerX * scale,
                textY + markerY * scale,
                DamageNumberPresentation.MARKER_SCALE * scale
        );
    }

    record Point(float x, float y) {
    }

    record Placement(
            float x,
            float y,
            float scale,
            float left,
            float top,
            float width,
            float height,
            float markerX,
            float markerY,
            float markerScale
    ) {
    }
}
