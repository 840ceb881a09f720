/*
 * Validated route waypoint. It requires a non-blank road id, a non-negative segment ordinal, a
 * point and a passage, and a finite distance from origin and half width, both strictly positive.
 */
package com.elneren.megacore.world.road;

public record RoadRoutePoint(
        String roadId,
        int segmentOrdinal,
        RoadPoint point,
        RoadPassage passage,
        double distanceFromOrigin,
        double halfWidth
) {
    public RoadRoutePoint {
        if (roadId == null || roadId.isBlank() || segmentOrdinal < 0 || point == null || passage == null) {
            throw new IllegalArgumentException("Road route waypoint is incomplete");
        }
        // Unlike a route's available distance, zero is rejected here, so a waypoint can never sit
        // at the origin itself.
        if (!Double.isFinite(distanceFromOrigin) || distanceFromOrigin <= 0.0) {
            throw new IllegalArgumentException("Road route waypoint distance must be finite and positive");
        }
        if (!Double.isFinite(halfWidth) || halfWidth <= 0.0) {
            throw new IllegalArgumentException("Road route waypoint width must be finite and positive");
        }
    }
}
