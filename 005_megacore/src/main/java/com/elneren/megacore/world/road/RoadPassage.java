package com.elneren.megacore.world.road;

/**
 * How a road segment passes through terrain.
 */
public enum RoadPassage {
    /**
     * Copied from each segment onto access points and route waypoints.
     */
    SURFACE,
    BRIDGE,
    TUNNEL
}
