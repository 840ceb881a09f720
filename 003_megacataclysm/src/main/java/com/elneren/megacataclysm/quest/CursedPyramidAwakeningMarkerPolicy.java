package com.elneren.megacataclysm.quest;

/**
 * Selects which Ancient Remnant awakening marker to show. The post-boss exit, route and seal
 * markers take precedence over the awakening markers, in that order.
 */
final class CursedPyramidAwakeningMarkerPolicy {
    /** Vertical clearance added above the entity's box top. */
    private static final double OVERHEAD_CLEARANCE = 0.6D;

    enum SnapshotKind {
        POST_BOSS_EXIT,
        ROUTE,
        SEAL,
        LIVE_SLEEPING_REMNANT,
        AUTHORED_BOSS_ANCHOR,
        CLEAR
    }

    private CursedPyramidAwakeningMarkerPolicy() {
    }

    /**
     * Precedence is fixed: post-boss exit, then route, then seal, then the awakening markers.
     */
    static SnapshotKind select(boolean postBossExitActive, boolean routeMarkerActive,
                               boolean sealTargetActive, boolean awakeningActive,
                               boolean insideInstance, boolean runtimeReady, boolean routeComplete,
                               boolean sleepingRemnantLoaded, boolean anyRemnantLoaded) {
        if (postBossExitActive) {
            return SnapshotKind.POST_BOSS_EXIT;
        }
        if (routeMarkerActive) {
            return SnapshotKind.ROUTE;
        }
        if (sealTargetActive) {
            return SnapshotKind.SEAL;
        }
        // All four conditions must hold, or no awakening marker is shown.
        if (awakeningActive && insideInstance && runtimeReady && routeComplete) {
            if (sleepingRemnantLoaded) {
                return SnapshotKind.LIVE_SLEEPING_REMNANT;
            }
            if (anyRemnantLoaded) {
                // A loaded remnant that is not sleeping gets no marker.
                return SnapshotKind.CLEAR;
            }
            // When no remnant is loaded, the authored boss point is used.
            return SnapshotKind.AUTHORED_BOSS_ANCHOR;
        }
        return SnapshotKind.CLEAR;
    }

    /**
     * Returns the point just above the entity box top. Non-finite or non-positive dimensions
     * fall back to the authored point.
     */
    static MarkerPoint liveMarkerPoint(double x, double y, double z, double height,
                                       MarkerPoint authoredFallback) {
        // A null fallback is rejected even when the live dimensions are valid.
        if (authoredFallback == null) {
            throw new IllegalArgumentException("Ancient Remnant authored fallback must not be null");
        }
        // NaN or infinite coordinates and a zero or negative height all use the fallback.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Double.isFinite(height) || height <= 0.0D) {
            return authoredFallback;
        }
        // For example, y 64.0 with height 2.5 gives floor(67.1) = 67, and x -0.5 floors to -1
        // rather than truncating to 0.
        return new MarkerPoint(floor(x), floor(y + height + OVERHEAD_CLEARANCE), floor(z));
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    record MarkerPoint(int x, int y, int z) {
    }
}
