package com.elneren.megabossesrise;

import com.elneren.megastart.api.OffshoreIsland;

/** The storm covers the island footprint at full strength and fades out over EDGE_FADE blocks beyond it. */
public record WhiteIslandStorm(int x, int z, int halfWidth, int halfDepth) {
    public static final int EDGE_FADE = 48;

    /**
     * Both half sizes must be between 48 and 512 inclusive. Decoded packets pass through this
     * check too.
     */
    public WhiteIslandStorm {
        if (halfWidth < EDGE_FADE || halfDepth < EDGE_FADE || halfWidth > 512 || halfDepth > 512)
            throw new IllegalArgumentException("Invalid island storm footprint");
    }

    public static WhiteIslandStorm from(OffshoreIsland site) {
        return new WhiteIslandStorm(site.center().getX(), site.center().getZ(),
                // Sites without a template use their radius as the footprint.
                site.templateId() == null ? site.radius() : site.template().width() / 2,
                site.templateId() == null ? site.radius() : site.template().depth() / 2);
    }

    /**
     * Distance is measured from the rectangle's edge and smoothstepped. For example, 24 blocks out
     * gives t=0.5 and strength 0.5, 12 blocks out gives 0.84375, and 48 or more gives 0.
     */
    public float strength(double px, double pz) {
        double dx = Math.max(0.0D, Math.abs(px - x) - halfWidth);
        double dz = Math.max(0.0D, Math.abs(pz - z) - halfDepth);
        double t = Math.clamp(1.0D - Math.hypot(dx, dz) / EDGE_FADE, 0.0D, 1.0D);
        return (float) (t * t * (3.0D - 2.0D * t));
    }
}
