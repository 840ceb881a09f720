package com.elneren.megacore.client;

import net.minecraft.util.Mth;

/**
 * Placement of indicators above an NPC's head.
 */
public final class OverheadIndicatorLayout {
    public static final double NAMEPLATE_BASE_OFFSET = 0.48D;
    /** Height of the nameplate above its anchor, in GUI pixels. */
    public static final float NAMEPLATE_TOP_PIXELS = 11F;
    public static final double MARKER_GAP = 0.065D;

    private static final float NAMEPLATE_SCALE_BASE = 0.0075F;
    private static final float NAMEPLATE_SCALE_PER_BLOCK = 0.00065F;
    private static final float NAMEPLATE_SCALE_MIN = 0.0090F;
    private static final float NAMEPLATE_SCALE_MAX = 0.0190F;

    private OverheadIndicatorLayout() {
    }

    /** Nameplate scale grows with distance, clamped to a fixed range. */
    public static float nameplateScale(float distance) {
        // Negative distance counts as 0. Distance 10 gives 0.0075 + 0.0065 = 0.014. Distance 0
        // gives 0.0075, raised to 0.009. From about 17.7 blocks the scale stays at 0.019.
        float nonNegativeDistance = Math.max(0F, distance);
        return Mth.clamp(
                NAMEPLATE_SCALE_BASE + nonNegativeDistance * NAMEPLATE_SCALE_PER_BLOCK,
                NAMEPLATE_SCALE_MIN,
                NAMEPLATE_SCALE_MAX);
    }

    /** Bottom of the marker quad, placed above the distance-dependent nameplate. */
    public static double markerBottomY(double entityTopY, float distance) {
        // With entityTopY 70 and distance 10: 70 + 0.48 + 11 × 0.014 + 0.065 ≈ 70.70.
        return entityTopY
                + NAMEPLATE_BASE_OFFSET
                + NAMEPLATE_TOP_PIXELS * nameplateScale(distance)
                + MARKER_GAP;
    }
}
