package com.elneren.megacore.world.road;

import java.util.List;

/**
 * Switch for physical road placement, read from a system property and disabled by default.
 */
public final class OwnedRoadMode {
    public static final String ENABLE_PROPERTY = "megacore.ownedRoads.enabled";

    private OwnedRoadMode() {
    }

    public static boolean physicalRoadsEnabled() {
        // True only when the property equals "true", ignoring case. Absent means false.
        return Boolean.getBoolean(ENABLE_PROPERTY);
    }

    public static RoadNetworkSnapshot emptySnapshot() {
        return new RoadNetworkSnapshot(OwnedRoadNetworkProvider.BACKEND, List.of());
    }
}
