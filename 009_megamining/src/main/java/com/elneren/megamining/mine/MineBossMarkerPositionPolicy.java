package com.elneren.megamining.mine;

import javax.annotation.Nullable;

/** Places a boss marker over the live body when known, else above the authored spawn. */
final class MineBossMarkerPositionPolicy {
    /** Extra height above the body's top at which the marker floats. */
    private static final double OVERHEAD_CLEARANCE = 0.6;

    private MineBossMarkerPositionPolicy() {
    }

    record MarkerPoint(int x, int y, int z, boolean followsLiveBody) {
        MarkerPoint(int x, int y, int z) {
            this(x, y, z, false);
        }
    }

    /** Minimal body state needed for a boss marker to float over the exact encounter. */
    record LiveBody(double x, double y, double z, double height, boolean canonicalAlive) {
    }

    /**
     * Falls back to two blocks above the authored spawn when the body is absent, not canonically
     * alive, has a non-finite coordinate, or has a height of zero or less.
     */
    static MarkerPoint resolve(MarkerPoint authoredSpawn, @Nullable LiveBody liveBody) {
        if (liveBody == null || !liveBody.canonicalAlive()
                || !Double.isFinite(liveBody.x()) || !Double.isFinite(liveBody.y())
                || !Double.isFinite(liveBody.z()) || !Double.isFinite(liveBody.height())
                || liveBody.height() <= 0.0) {
            return new MarkerPoint(
                authoredSpawn.x(), authoredSpawn.y() + 2, authoredSpawn.z(), false);
        }
        // The marker floats over the body's top. For example, y 64.0 with height 1.95 gives 66.55,
        // which floors to 66.
        return new MarkerPoint(
            floor(liveBody.x()),
            floor(liveBody.y() + liveBody.height() + OVERHEAD_CLEARANCE),
            floor(liveBody.z()),
            true);
    }

    /**
     * The int cast truncates toward zero, so negatives are stepped down: -0.5 casts to 0 and
     * returns -1, while 2.7 returns 2.
     */
    private static int floor(double value) {
        int integer = (int) value;
        return value < integer ? integer - 1 : integer;
    }
}
