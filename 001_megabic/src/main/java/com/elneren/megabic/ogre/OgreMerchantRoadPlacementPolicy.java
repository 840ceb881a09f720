package com.elneren.megabic.ogre;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Pure placement decisions for the merchant's private road route.
 *
 * <p>The target road-stand distance is 112 route blocks; the valid band is
 * 96-128 route blocks.
 */
final class OgreMerchantRoadPlacementPolicy {
    static final double MIN_ROUTE_DISTANCE = 96.0D;
    static final double TARGET_ROUTE_DISTANCE = 112.0D;
    static final double MAX_ROUTE_DISTANCE = 128.0D;
    /**
     * With the 128 maximum, a route needs at least 120 available blocks to be valid.
     */
    static final double PATROL_OFFSET = 8.0D;
    static final double ARRIVAL_DISTANCE = 2.0D;

    private OgreMerchantRoadPlacementPolicy() {
    }

    record Candidate<T>(
            T value,
            String stableId,
            double routeDistance,
            double distanceFromRoadCenter,
            double roadHalfWidth,
            boolean roadSurface,
            boolean safeStand) {
        /**
         * routeDistance is not range-checked here. Out-of-envelope values, including negative
         * ones, are rejected only by valid().
         */
        Candidate {
            if (value == null
                    || stableId == null
                    || stableId.isBlank()
                    || !Double.isFinite(routeDistance)
                    || !Double.isFinite(distanceFromRoadCenter)
                    || !Double.isFinite(roadHalfWidth)
                    || distanceFromRoadCenter < 0.0D
                    || roadHalfWidth <= 0.0D) {
                throw new IllegalArgumentException("Invalid ogre merchant road candidate");
            }
        }

        /**
         * A stand may sit up to half a block past the road edge. For example, a half width of 2.0
         * allows 2.5 from the centre.
         */
        boolean valid() {
            return insideEnvelope(routeDistance)
                    && distanceFromRoadCenter <= roadHalfWidth + 0.5D
                    && roadSurface
                    && safeStand;
        }
    }

    record RouteCandidate<T>(T value, String stableId, double availableDistance) {
        RouteCandidate {
            if (value == null
                    || stableId == null
                    || stableId.isBlank()
                    || !Double.isFinite(availableDistance)
                    || availableDistance < 0.0D) {
                throw new IllegalArgumentException("Invalid ogre merchant road route");
            }
        }

        /**
         * For example, 119.9 available blocks fails and 120 passes.
         */
        boolean valid() {
            // The route must reach the envelope maximum less one patrol offset.
            return availableDistance >= MAX_ROUTE_DISTANCE - PATROL_OFFSET;
        }
    }

    /**
     * A candidate stand on the road, with its distance in route blocks.
     */
    record RoadStand<T>(
            T value,
            String stableId,
            double routeDistance,
            boolean materializedAndSafe) {
        RoadStand {
            if (value == null
                    || stableId == null
                    || stableId.isBlank()
                    || !Double.isFinite(routeDistance)) {
                throw new IllegalArgumentException("Invalid ogre merchant road stand");
            }
        }

        boolean valid() {
            return insideEnvelope(routeDistance) && materializedAndSafe;
        }
    }

    static boolean insideEnvelope(double routeDistance) {
        return Double.isFinite(routeDistance)
                && routeDistance >= MIN_ROUTE_DISTANCE
                && routeDistance <= MAX_ROUTE_DISTANCE;
    }

    static <T> RouteCandidate<T> selectQuestRoute(List<RouteCandidate<T>> candidates) {
        // Negating the distance makes min pick the longest route. Ties go to the smaller stableId.
        // An empty list or no valid route gives null.
        return candidates.stream()
                .filter(RouteCandidate::valid)
                .min(Comparator
                        // Prefer the route with the most available distance.
                        .comparingDouble((RouteCandidate<T> candidate) ->
                                -candidate.availableDistance())
                        .thenComparing(RouteCandidate::stableId))
                .orElse(null);
    }

    /**
     * Ties on distance go to the smaller stableId. Returns null when nothing is valid.
     */
    static <T> Candidate<T> selectExisting(List<Candidate<T>> candidates) {
        // Only candidates on the road surface, near its centre and safe to
        // stand on qualify; the one closest to the target distance wins.
        return candidates.stream()
                .filter(Candidate::valid)
                .min(Comparator
                        .comparingDouble((Candidate<T> candidate) ->
                                Math.abs(candidate.routeDistance() - TARGET_ROUTE_DISTANCE))
                        .thenComparing(Candidate::stableId))
                .orElse(null);
    }

    static <T> RoadStand<T> selectReadyPlacement(
            List<RoadStand<T>> candidates,
            double preferredRouteDistance) {
        // The preferred distance must lie within 96 to 128, or this throws. Candidates outside
        // that band are filtered out regardless.
        if (!insideEnvelope(preferredRouteDistance)) {
            throw new IllegalArgumentException(
                    "Preferred ogre merchant route distance is outside the envelope");
        }
        // For example, with a preferred distance of 112, stands at 100 and 120 are 12 and 8 away,
        // so 120 wins.
        return candidates.stream()
                .filter(RoadStand::valid)
                .min(Comparator
                        .comparingDouble((RoadStand<T> candidate) ->
                                Math.abs(candidate.routeDistance() - preferredRouteDistance))
                        .thenComparing(RoadStand::stableId))
                .orElse(null);
    }

    /**
     * Prefer the heightmap surface when it is ready as a road stand; otherwise
     * return the first ready surface from the planned height band, or null.
     */
    static <T> T selectMaterializedRoadStand(
            T heightmapSurface,
            List<T> plannedHeightBand,
            Predicate<T> roadStandReady) {
        // heightmapSurface may be null, but the band and the predicate may not.
        Objects.requireNonNull(plannedHeightBand, "plannedHeightBand");
        Objects.requireNonNull(roadStandReady, "roadStandReady");
        if (heightmapSurface != null && roadStandReady.test(heightmapSurface)) {
            return heightmapSurface;
        }
        // Null entries are skipped, and the band's list order decides which ready surface wins.
        return plannedHeightBand.stream()
                .filter(Objects::nonNull)
                .filter(roadStandReady)
                .findFirst()
                .orElse(null);
    }

    /**
     * A stand is ready only when every surface, support and entity-bounds check
     * passes.
     */
    static boolean merchantStandReady(
            boolean centerRoadSurface,
            boolean centerSupported,
            boolean entityBoundsLoadedAndDry,
            boolean entityBoundsClear) {
        return centerRoadSurface
                && centerSupported
                && entityBoundsLoadedAndDry
                && entityBoundsClear;
    }
}
