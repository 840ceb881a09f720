/*
 * Projects a camera-relative offset (right, up, forward) onto screen pixels for a quest waypoint
 * marker. projectPrecise returns an in-view placement when the target is ahead and inside the
 * visible limits. Otherwise it pushes the marker to a border point that keeps its direction,
 * clamped to the margins. project rounds that result to whole pixels. Both return null for
 * non-finite input, a field of view outside the open range 1 to 179 degrees, or a screen too small
 * for its margins. PrecisePlacement keeps sub-pixel coordinates, so a caller can move the snapped
 * Placement and carry that move back with alignedTo.
 */
package com.elneren.megacore.client;

import net.minecraft.util.Mth;

/** Screen-plane projection of quest waypoints, clamped to the screen border when off-view. */
public final class QuestWaypointScreenProjection {
    /**
     * Fractions of the half-width and half-height measured from the screen centre; a projected
     * ratio beyond either one counts as off-view and is sent to the border.
     */
    static final double VISIBLE_LIMIT_X = 0.90D;
    static final double VISIBLE_LIMIT_Y = 0.84D;

    private QuestWaypointScreenProjection() {}

    /**
     * @param right + right, - left in the screen plane
     * @param up + above, - below
     * @param forward + ahead, - behind; depth along the camera axis
     */
    public static Placement project(double right, double up, double forward,
            double verticalFovDegrees, int width, int height, int margin,
            int arrowHalfHeight) {
        PrecisePlacement precise = projectPrecise(right, up, forward, verticalFovDegrees,
                width, height, margin, arrowHalfHeight);
        return precise == null ? null : precise.snapped();
    }

    public static PrecisePlacement projectPrecise(double right, double up, double forward,
            double verticalFovDegrees, int width, int height, int margin,
            int arrowHalfHeight) {
        // Requiring width above twice the margin and height above twice the arrow half-height
        // keeps the placeable half extents positive.
        if (!Double.isFinite(right) || !Double.isFinite(up) || !Double.isFinite(forward)
                || !Double.isFinite(verticalFovDegrees) || verticalFovDegrees <= 1.0D
                || verticalFovDegrees >= 179.0D || width <= margin * 2
                || height <= arrowHalfHeight * 2) {
            return null;
        }
        double xRatio;
        double yRatio;
        // Depths of 0.01 or less take the behind-the-viewer branch, so a target almost level with
        // the eye never divides by a near-zero radius.
        if (forward > 0.01D) {
            // Half the visible height at this depth; with a 70 degree FOV and forward 10 this is
            // 10 * tan 35° ≈ 7.0 blocks.
            double verticalRadius = forward * Math.tan(Math.toRadians(
                    verticalFovDegrees * 0.5D));
            // Scaled by the aspect ratio, so 1920x1080 gives 7.0 * 1920 / 1080 ≈ 12.4 blocks.
            double horizontalRadius = verticalRadius * width / Math.max(1.0D, height);
            xRatio = right / Math.max(0.01D, horizontalRadius);
            yRatio = -up / Math.max(0.01D, verticalRadius); // Screen Y grows downward.
            // Example at 1920x1080: right 5 and up 2 give ratios 0.40 and -0.29, both inside the
            // limits, so the marker sits at about (1346, 386) with edge false.
            if (Math.abs(xRatio) <= VISIBLE_LIMIT_X && Math.abs(yRatio) <= VISIBLE_LIMIT_Y) {
                return precisePlacement(width / 2.0D + xRatio * width / 2.0D,
                        height / 2.0D + yRatio * height / 2.0D, false, width, height);
            }
        } else {
            // At, or behind, the viewer's eye use screen-space direction. A minute
            // depth change must not invert the projected bearing.
            xRatio = Math.abs(right) < 0.001D ? 1.0D : Math.copySign(1.0D, right);
            // Behind the viewer, xRatio is forced to full left or right, and a right of almost
            // zero counts as right. The vertical tilt is measured against the horizontal distance
            // (at least 1) and clamped to the limit.
            yRatio = Mth.clamp(-up / Math.max(1.0D, Math.hypot(right, forward)),
                    -VISIBLE_LIMIT_Y, VISIBLE_LIMIT_Y);
        }

        // Keep the preferred border direction instead of choosing the nearest edge.
        double scale = 1.0D / Math.max(0.001D, Math.max(
                Math.abs(xRatio) / VISIBLE_LIMIT_X, Math.abs(yRatio) / VISIBLE_LIMIT_Y));
        // The placeable half extents keep margin pixels clear at the left and right and
        // arrowHalfHeight pixels at the top and bottom.
        double placeableX = Math.max(1.0D, width / 2.0D - margin);
        double placeableY = Math.max(1.0D, height / 2.0D - arrowHalfHeight);
        // After scaling, the larger of |xRatio|/0.90 and |yRatio|/0.84 becomes exactly 1, so that
        // axis reaches its extent. Example: xRatio 1 and yRatio 0.42 give scale 0.9, x = centre +
        // placeableX and y = centre + 0.45 * placeableY.
        double x = width / 2.0D + xRatio * scale / VISIBLE_LIMIT_X * placeableX;
        double y = height / 2.0D + yRatio * scale / VISIBLE_LIMIT_Y * placeableY;
        return precisePlacement(Mth.clamp(x, margin, width - margin),
                Mth.clamp(y, arrowHalfHeight, height - arrowHalfHeight), true, width, height);
    }

    private static PrecisePlacement precisePlacement(double x, double y, boolean edge,
            int width, int height) {
        // Angle from the screen centre, with screen Y growing downward, so 0 points right and 90
        // points down.
        float angle = (float) Math.toDegrees(Math.atan2(y - height / 2.0D, x - width / 2.0D));
        return new PrecisePlacement(x, y, edge, angle);
    }

    public record PrecisePlacement(double x, double y, boolean edge,
            float angleDegrees) {
        public Placement snapped() {
            return new Placement((int) Math.round(x), (int) Math.round(y), edge,
                    angleDegrees);
        }

        /**
         * Adds the whole-pixel shift between snapped() and adjusted to the precise coordinates and
         * takes edge and angle from adjusted. Example: x 100.3 snaps to 100, and an adjusted x of
         * 104 gives 104.3.
         */
        public PrecisePlacement alignedTo(Placement adjusted) {
            Placement original = snapped();
            return new PrecisePlacement(x + adjusted.x() - original.x(),
                    y + adjusted.y() - original.y(), adjusted.edge(),
                    adjusted.angleDegrees());
        }
    }

    public record Placement(int x, int y, boolean edge, float angleDegrees) {
        public Placement movedTo(int newX, int newY) {
            return new Placement(newX, newY, edge, angleDegrees);
        }
    }
}
