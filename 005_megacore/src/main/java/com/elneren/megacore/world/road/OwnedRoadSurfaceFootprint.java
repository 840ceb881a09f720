/*
 * Decides whether a set of road segments can all be laid as surface road on land. For every block
 * column whose center lies within 2.55 blocks of a segment, it keeps only the nearest segment's
 * projection, along with the road height at that point. Columns inside that segment's half-width
 * on a SURFACE passage are then sampled from the terrain, and the first one that is wet, not
 * traversable land or needs an unacceptable earthwork makes the whole set unbuildable. Segments
 * are sorted first so ties resolve the same way every time, and cancellation is polled throughout.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bounded check that a planned owned road can become a physical surface
 * column on land.
 */
final class OwnedRoadSurfaceFootprint {

    private static final OwnedRoadFeasibility.Profile ROAD_FEASIBILITY =
            OwnedRoadFeasibility.spawnFrontage();
    /**
     * Widens each segment's search box by one block beyond its half-width.
     */
    private static final double QUERY_MARGIN = 1.0D;
    /**
     * Orders by road id, then ordinal; because replacement below needs a strictly smaller
     * distance, the earlier segment in this order keeps a tied column.
     */
    private static final Comparator<RoadSegment> STABLE_ORDER =
            Comparator.comparing((RoadSegment segment) -> segment.roadId())
                    .thenComparingInt(RoadSegment::ordinal);

    private OwnedRoadSurfaceFootprint() {
    }

    static boolean isBuildable(RoadTerrainSampler terrain, List<RoadSegment> geometry) {
        return inspect(terrain, geometry).buildable();
    }

    /**
     * Throws IllegalArgumentException on a null terrain, a null or empty list, or any null
     * segment, instead of returning a result.
     */
    static Inspection inspect(RoadTerrainSampler terrain, List<RoadSegment> geometry) {
        if (terrain == null || geometry == null || geometry.isEmpty()
                || geometry.stream().anyMatch(segment -> segment == null)) {
            throw new IllegalArgumentException("Road surface footprint inputs must be present");
        }
        // Sorting a copy leaves the caller's list order untouched.
        List<RoadSegment> stableGeometry = new ArrayList<>(geometry);
        stableGeometry.sort(STABLE_ORDER);

        Map<Long, ColumnProjection> nearestByColumn = new HashMap<>();
        // Columns farther than 2.55 blocks from every segment never enter the map, whatever a
        // segment's half-width.
        double maximumDistance = 2.55D;
        double maximumDistanceSquared = maximumDistance * maximumDistance;
        // Counts every projection evaluated, including those rejected for distance, and is
        // reported in the result.
        long projectionChecks = 0L;
        for (RoadSegment segment : stableGeometry) {
            // Cancellation is checked inside every expensive loop.
            AuthoredLocationSeedPlan.checkCancellation();
            double margin = segment.halfWidth() + QUERY_MARGIN;
            int minimumX = (int) Math.floor(
                    Math.min(segment.from().x(), segment.to().x()) - margin);
            int maximumX = (int) Math.floor(
                    Math.max(segment.from().x(), segment.to().x()) + margin);
            int minimumZ = (int) Math.floor(
                    Math.min(segment.from().z(), segment.to().z()) - margin);
            int maximumZ = (int) Math.floor(
                    Math.max(segment.from().z(), segment.to().z()) + margin);
            for (int x = minimumX; x <= maximumX; x++) {
                AuthoredLocationSeedPlan.checkCancellation();
                for (int z = minimumZ; z <= maximumZ; z++) {
                    projectionChecks++;
                    ColumnProjection candidate = project(segment, x + 0.5D, z + 0.5D);
                    if (candidate.distanceSquared() > maximumDistanceSquared) {
                        continue;
                    }
                    long key = columnKey(x, z);
                    ColumnProjection current = nearestByColumn.get(key);
                    if (current == null
                            || candidate.distanceSquared() < current.distanceSquared()) {
                        nearestByColumn.put(key, candidate);
                    }
                }
            }
        }

        // The loop returns on the first failing column, but the result does not depend on HashMap
        // order, because both counts are fixed before the loop starts.
        for (Map.Entry<Long, ColumnProjection> entry : nearestByColumn.entrySet()) {
            AuthoredLocationSeedPlan.checkCancellation();
            long key = entry.getKey();
            // The high 32 bits give x back; the narrowing cast keeps the low 32 bits, which
            // restores z with its sign.
            int x = (int) (key >> 32);
            int z = (int) key;
            ColumnProjection projection = entry.getValue();
            RoadSegment segment = projection.segment();
            // Only the nearest segment decides, so a column outside its nearest segment's
            // half-width is skipped rather than checked.
            if (projection.distanceSquared() > segment.halfWidth() * segment.halfWidth()) {
                continue;
            }
            if (segment.passage() != RoadPassage.SURFACE) {
                continue;
            }
            RoadTerrainSampler.TerrainSample sample = terrain.sample(x + 0.5D, z + 0.5D);
            // Both heights are rounded before the difference is passed on. Example: a target of
            // 70.4 becomes 70 and a height of 66.6 becomes 67, so the earthwork value is 3.
            int targetY = (int) Math.round(projection.targetY());
            int surfaceY = (int) Math.round(sample.height());
            if (sample.wet()
                    || !ROAD_FEASIBILITY.isTraversableLand(sample.continentalness())
                    || !OwnedRoadConstructionRules.acceptsSurfaceEarthwork(
                            targetY - surfaceY)) {
                return new Inspection(false, projectionChecks, nearestByColumn.size());
            }
        }
        return new Inspection(true, projectionChecks, nearestByColumn.size());
    }

    /**
     * Projects the point onto the segment in XZ, clamping the fraction to 0..1 so points past an
     * end measure to that endpoint. The same fraction interpolates the target y. Example: for a
     * segment from (0,60,0) to (10,70,0) and a point at (4.5, 2.5), the fraction is 0.45 and the
     * distance squared is 6.25. That is within 2.55² = 6.5025, and targetY is 64.5.
     */
    private static ColumnProjection project(RoadSegment segment, double x, double z) {
        double dx = segment.to().x() - segment.from().x();
        double dy = segment.to().y() - segment.from().y();
        double dz = segment.to().z() - segment.from().z();
        double fraction = ((x - segment.from().x()) * dx
                + (z - segment.from().z()) * dz)
                / segment.lengthSquaredXZ();
        fraction = Math.max(0.0D, Math.min(1.0D, fraction));
        double projectedX = segment.from().x() + dx * fraction;
        double projectedZ = segment.from().z() + dz * fraction;
        double offsetX = x - projectedX;
        double offsetZ = z - projectedZ;
        return new ColumnProjection(
                segment,
                offsetX * offsetX + offsetZ * offsetZ,
                segment.from().y() + dy * fraction);
    }

    /**
     * Masking z keeps a negative z from sign-extending into x's high bits, so each (x, z) pair
     * gets its own key.
     */
    private static long columnKey(int x, int z) {
        return ((long) x << 32) ^ (((long) z) & 0xFFFF_FFFFL);
    }

    /**
     * selectedColumns is the number of columns within 2.55 blocks of any segment, not only those
     * that were checked against terrain.
     */
    record Inspection(
            boolean buildable,
            long projectionChecks,
            int selectedColumns) {
    }

    private record ColumnProjection(
            RoadSegment segment,
            double distanceSquared,
            double targetY) {
    }
}
