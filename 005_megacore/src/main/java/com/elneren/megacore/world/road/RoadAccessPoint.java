/*
 * Describes how to reach a road from a nearby point: the road's id, tier and centre point, its
 * tangent and right-hand direction vectors, its half width, the distance to it, and its passage.
 * The constructor rejects bad values at creation, so every instance passes these checks. side()
 * walks from the centre along the right vector to a point off the road's edge.
 */
package com.elneren.megacore.world.road;

/** Immutable access data for the nearest point on a road. */
public record RoadAccessPoint(
        String roadId,
        String tier,
        RoadPoint center,
        double tangentX,
        double tangentZ,
        double rightX,
        double rightZ,
        double halfWidth,
        double distance,
        RoadPassage passage) {
    /**
     * Runs before the fields are assigned. The tangent and right vectors are only checked for
     * being finite and their length is not checked, so side() moves by (halfWidth + clearance)
     * times the right vector's length.
     */
    public RoadAccessPoint {
        if (roadId == null || roadId.isBlank() || tier == null || tier.isBlank()
                || center == null || passage == null) {
            throw new IllegalArgumentException("Road access identity and center must be present");
        }
        requireFinite(tangentX, "tangentX"); requireFinite(tangentZ, "tangentZ");
        requireFinite(rightX, "rightX"); requireFinite(rightZ, "rightZ");
        requireFinite(halfWidth, "halfWidth"); requireFinite(distance, "distance");
        // A width of zero is rejected, but a distance of zero is allowed for a point lying on the
        // road.
        if (halfWidth <= 0 || distance < 0) {
            throw new IllegalArgumentException("Road access width must be positive and distance non-negative");
        }
    }

    /** Returns the point beside the road on side {@code sign} (-1 or 1), the given non-negative clearance past its edge. */
    public RoadPoint side(int sign, double clearance) {
        if (sign != -1 && sign != 1) {
            throw new IllegalArgumentException("Road side must be -1 or 1");
        }
        if (!Double.isFinite(clearance) || clearance < 0) {
            throw new IllegalArgumentException("Road-side clearance must be finite and non-negative");
        }
        // Example: halfWidth 3, clearance 1.5, sign -1 and right (1,0) shift the centre by -4.5 in
        // X; Y is never changed.
        double offset = halfWidth + clearance;
        return center.offset(rightX * offset * sign, 0, rightZ * offset * sign);
    }

    private static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Road access " + name + " must be finite");
        }
    }
}
