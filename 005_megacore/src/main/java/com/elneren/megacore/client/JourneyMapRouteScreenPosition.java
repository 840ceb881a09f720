/*
 * Adds a world X/Z anchor for a route segment to JourneyMap TextProperties and rejects NaN or
 * infinite coordinates, so the accessors return only finite values.
 */
package com.elneren.megacore.client;

import journeymap.api.v2.client.model.TextProperties;

/** Finite world-space anchor for a route segment, carried as text properties. */
public final class JourneyMapRouteScreenPosition extends TextProperties {
    private final double worldX;
    private final double worldZ;

    public JourneyMapRouteScreenPosition(double worldX, double worldZ) {
        // Either coordinate failing the check throws before any field is set.
        if (!Double.isFinite(worldX) || !Double.isFinite(worldZ)) {
            throw new IllegalArgumentException("JourneyMap route anchor must be finite");
        }
        this.worldX = worldX;
        this.worldZ = worldZ;
    }

    public double worldX() {
        return worldX;
    }

    public double worldZ() {
        return worldZ;
    }
}
