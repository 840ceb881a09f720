/*
 * Immutable 3D position. Its constructor rejects NaN or infinite coordinates, so every stored
 * point is finite.
 */
package com.elneren.megacore.world.road;

public record RoadPoint(double x, double y, double z) {
    public RoadPoint {
        requireFinite(x, "x");
        requireFinite(y, "y");
        requireFinite(z, "z");
    }

    /**
     * Returns a new point. A sum that overflows to infinity is rejected by the constructor.
     */
    public RoadPoint offset(double xOffset, double yOffset, double zOffset) {
        return new RoadPoint(x + xOffset, y + yOffset, z + zOffset);
    }

    private static void requireFinite(double value, String axis) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Road point " + axis + " must be finite");
        }
    }
}
