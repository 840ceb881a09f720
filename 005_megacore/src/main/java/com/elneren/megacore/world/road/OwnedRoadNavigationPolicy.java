package com.elneren.megacore.world.road;

import java.util.List;

/**
 * Pure movement condition for one road route. Every sample of a strict path
 * must be loaded, a dry road surface for this exact road id, and must fit
 * inside the road deck with finite side margins.
 */
public final class OwnedRoadNavigationPolicy {
    static final double BLOCK_CENTER_TOLERANCE = 0.50;
    static final double RECOVERY_PROGRESS_TOLERANCE = 0.75;
    private static final double EDGE_MARGIN = 0.10;

    private OwnedRoadNavigationPolicy() {}

    public record PathSample(RoadAccessPoint access, boolean loaded, boolean dry, boolean roadSurface) {}

    public static boolean strictPathAllowed(String roadId, double entityWidth, List<PathSample> samples) {
        validateInputs(roadId, entityWidth, samples);
        // An empty sample list is never allowed.
        return !samples.isEmpty() && samples.stream().allMatch(sample -> sample.loaded()
                && sample.dry()
                && sample.roadSurface()
                && roadId.equals(sample.access().roadId())
                && fitsInside(sample.access(), entityWidth));
    }

    /**
     * Recovery may cross non-road terrain, but every sample must stay projected
     * onto the same road id and its distance to the road may not grow beyond a
     * small tolerance. Only the destination must be road surface that fits the entity.
     */
    public static boolean recoveryPathAllowed(String roadId, double entityWidth, double maximumRecoveryDistance,
                                              List<PathSample> samples) {
        validateInputs(roadId, entityWidth, samples);
        // Needs at least a start and one further sample.
        if (!Double.isFinite(maximumRecoveryDistance) || maximumRecoveryDistance <= 0.0 || samples.size() < 2) {
            throw new IllegalArgumentException("Recovery distance must be finite and the path must have two samples");
        }
        // Starting at infinity lets the first sample pass the progress check.
        double previousDistance = Double.POSITIVE_INFINITY;
        for (var sample : samples) {
            if (!sample.loaded() || !sample.dry() || !roadId.equals(sample.access().roadId())
                    || sample.access().distance() > maximumRecoveryDistance + BLOCK_CENTER_TOLERANCE
                    || sample.access().distance() > previousDistance + RECOVERY_PROGRESS_TOLERANCE) {
                return false;
            }
            previousDistance = sample.access().distance();
        }
        var destination = samples.getLast();
        return destination.roadSurface() && fitsInside(destination.access(), entityWidth);
    }

    public static boolean fitsInside(RoadAccessPoint access, double entityWidth) {
        if (access == null || !Double.isFinite(entityWidth) || entityWidth <= 0.0) {
            throw new IllegalArgumentException("Road access and positive finite entity width are required");
        }
        // For width 0.6 and halfWidth 2.0: distance + 0.3 + 0.1 <= 2.5, so distance may be at most
        // 2.1.
        return access.distance() + entityWidth * 0.5 + EDGE_MARGIN <= access.halfWidth() + BLOCK_CENTER_TOLERANCE;
    }

    private static void validateInputs(String roadId, double entityWidth, List<PathSample> samples) {
        if (roadId == null || roadId.isBlank() || !Double.isFinite(entityWidth) || entityWidth <= 0.0
                || samples == null || samples.stream().anyMatch(sample -> sample == null || sample.access() == null)) {
            throw new IllegalArgumentException("Road id, entity width and complete path samples are required");
        }
    }
}
