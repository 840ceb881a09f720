/*
 * Validated straight road piece between two points, carrying road id, tier, ordinal, half width
 * and passage. Construction fails on blank ids, a negative ordinal, nulls, a non-positive width,
 * or zero horizontal length.
 */
package com.elneren.megacore.world.road;

public record RoadSegment(String roadId, String tier, int ordinal, RoadPoint from, RoadPoint to, double halfWidth,
        RoadPassage passage) {
    /**
     * The value is squared, so the horizontal length must exceed 1e-4 blocks; a purely vertical
     * segment is rejected.
     */
    private static final double MIN_XZ_LENGTH_SQUARED = 1.0E-8;

    public RoadSegment {
        if (roadId == null || roadId.isBlank()) {
            throw new IllegalArgumentException("Road id must not be blank");
        }
        if (tier == null || tier.isBlank()) {
            throw new IllegalArgumentException("Road tier must not be blank");
        }
        if (ordinal < 0) {
            throw new IllegalArgumentException("Road segment ordinal must not be negative");
        }
        if (from == null || to == null || passage == null) {
            throw new IllegalArgumentException("Road segment endpoints and passage must not be null");
        }
        if (!Double.isFinite(halfWidth) || halfWidth <= 0.0) {
            throw new IllegalArgumentException("Road half width must be finite and positive");
        }
        if (lengthSquaredXZ(from, to) <= MIN_XZ_LENGTH_SQUARED) {
            throw new IllegalArgumentException("Road segment must have horizontal length");
        }
    }

    /**
     * Defaults the passage to SURFACE.
     */
    public RoadSegment(String roadId, String tier, int ordinal, RoadPoint from, RoadPoint to, double halfWidth) {
        this(roadId, tier, ordinal, from, to, halfWidth, RoadPassage.SURFACE);
    }

    double lengthSquaredXZ() {
        return lengthSquaredXZ(from, to);
    }

    /**
     * Ignores y. From (0, 64, 0) to (3, 70, 4) the result is 9 + 16 = 25.
     */
    private static double lengthSquaredXZ(RoadPoint first, RoadPoint second) {
        double dx = second.x() - first.x();
        double dz = second.z() - first.z();
        return dx * dx + dz * dz;
    }
}
