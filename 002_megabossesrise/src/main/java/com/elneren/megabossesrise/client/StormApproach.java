/*
 * Distance to a storm's rectangular footprint, a smoothstep fade over a range, and easing of 8%
 * per step that snaps to zero.
 */
package com.elneren.megabossesrise.client;

import com.elneren.megabossesrise.WhiteIslandStorm;

public final class StormApproach {
    private StormApproach() {}

    /**
     * 0 inside the rectangle; for example, 3 and 4 blocks beyond two edges gives 5.
     */
    public static double distance(WhiteIslandStorm region, double x, double z) {
        if (region == null) return Double.POSITIVE_INFINITY;
        return Math.hypot(
                Math.max(0, Math.abs(x - region.x()) - region.halfWidth()),
                Math.max(0, Math.abs(z - region.z()) - region.halfDepth()));
    }

    public static float fade(double distance, double range) {
        double t = Math.clamp(1 - distance / range, 0, 1);
        return (float) (t * t * (3 - 2 * t));
    }

    public static float audible(WhiteIslandStorm region, double x, double z) {
        return fade(distance(region, x, z), 160);
    }

    public static float approach(float current, float target) {
        float next = current + (target - current) * 0.08f;
        // Below 0.0001 the result snaps to 0, so fade-outs end at exactly zero.
        return target == 0 && next < 0.0001f ? 0 : next;
    }
}
