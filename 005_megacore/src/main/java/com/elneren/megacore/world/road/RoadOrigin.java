/*
 * Holds a finite horizontal start position with a direction that the constructor rescales to unit
 * length, rejecting non-finite values and near-zero directions.
 */
package com.elneren.megacore.world.road;

/**
 * Road start position with a normalized horizontal direction.
 */
public record RoadOrigin(double x, double z, double directionX, double directionZ) {
    public RoadOrigin {
        if (!Double.isFinite(x) || !Double.isFinite(z) || !Double.isFinite(directionX) || !Double.isFinite(directionZ)) {
            throw new IllegalArgumentException("Road origin must be finite");
        }
        final double length = Math.hypot(directionX, directionZ);
        if (length < 1.0e-8) {
            throw new IllegalArgumentException("Road direction must not be zero");
        }
        // Rescaling turns a direction of (3, 4) into (0.6, 0.8).
        directionX /= length;
        directionZ /= length;
    }
}
