package com.elneren.megacore.world.road;

/**
 * Accepts a road route envelope constraint to apply.
 */
public interface RoadPathEnvelopeAccess {
    /**
     * Receives the single route envelope constraint the implementor should apply.
     */
    void megacore$setEnvelope(RoadRouteEnvelope.Constraint constraint);
}
