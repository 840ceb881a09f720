/*
 * Validated route descriptor. It requires a non-blank road id, a direction of exactly -1 or 1, an
 * origin, and a finite, non-negative available distance.
 */
package com.elneren.megacore.world.road;

import java.util.List;

public record RoadRoute(String roadId, int direction, RoadPoint origin, List<RoadRoutePoint> waypoints, double availableDistance) {
    public RoadRoute {
        if (roadId == null || roadId.isBlank() || (direction != -1 && direction != 1) || origin == null) {
            throw new IllegalArgumentException("Road route identity, direction and origin are required");
        }
        // Null waypoints become an empty list; otherwise an unmodifiable copy is stored.
        waypoints = waypoints == null ? List.of() : List.copyOf(waypoints);
        if (!Double.isFinite(availableDistance) || availableDistance < 0.0) {
            throw new IllegalArgumentException("Road route distance must be finite and non-negative");
        }
    }
}
