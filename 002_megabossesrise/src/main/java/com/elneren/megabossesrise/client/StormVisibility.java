/*
 * Small stateless formulas for storm presentation: phase scaling, height fade, fog distances,
 * particle opacity and sky exposure.
 */
package com.elneren.megabossesrise.client;

/** Pure presentation formulae, kept independent of Minecraft. */
public final class StormVisibility {
    private StormVisibility() {
    }

    public static double phaseStrength(int phase) {
        // Phase 0 gives 0.92 and each phase adds 0.04, capped at 1.12 from phase 5; negative
        // phases stay at 0.92.
        return Math.clamp(0.92 + phase * 0.04, 0.92, 1.12);
    }

    public static float altitude(double y, double ceiling) {
        // Reaches 1 at 24 or more blocks below the ceiling and 0 at or above it.
        return (float) Math.clamp((ceiling - y) / 24.0, 0.0, 1.0);
    }

    public static float particleOpacity(boolean sandy, boolean cloud) {
        return sandy && cloud ? 0.24F : 1.0F;
    }

    public static float fogStart(boolean sandy) {
        return sandy ? 12.0F : 2.0F;
    }

    public static float fogEnd(boolean sandy) {
        return sandy ? 48.0F : 22.0F;
    }

    public static boolean exposed(double y, int surface) {
        // Integer.MAX_VALUE marks an unknown surface, which never counts as exposed.
        return surface != Integer.MAX_VALUE && y >= surface + 0.05;
    }
}
