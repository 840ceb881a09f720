/*
 * Picks up to budget well-spread points from a set of 3D anchors by farthest-point sampling on
 * squared distance. It seeds the result with the farthest pair, then repeatedly adds the point
 * whose nearest retained point is farthest away. Ties go to the earliest point in x, y, z order,
 * so the result is the same for the same input.
 */
package com.elneren.megacataclysm.loot;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SpatialCacheSelection {
    private static final Comparator<Point3> POSITION_ORDER = Comparator
            .comparingInt(Point3::x)
            .thenComparingInt(Point3::y)
            .thenComparingInt(Point3::z);

    private SpatialCacheSelection() {
    }

    public static Set<Point3> select(List<Point3> anchors, int budget) {
        if (budget <= 0 || anchors.isEmpty()) {
            return Set.of();
        }
        List<Point3> ordered = anchors.stream().distinct().sorted(POSITION_ORDER).toList();
        // When every anchor fits in the budget, all distinct anchors are returned in sorted order.
        if (ordered.size() <= budget) {
            return new LinkedHashSet<>(ordered);
        }
        if (budget == 1) {
            // With one slot, the last point in x, y, z order is kept.
            return Set.of(ordered.getLast());
        }

        Point3 first = ordered.getFirst();
        Point3 second = ordered.get(1);
        long bestPairDistance = -1;
        for (int left = 0; left < ordered.size() - 1; left++) {
            for (int right = left + 1; right < ordered.size(); right++) {
                long distance = distanceSquared(ordered.get(left), ordered.get(right));
                // The strict comparison keeps the first pair found among pairs at equal distance.
                if (distance > bestPairDistance) {
                    bestPairDistance = distance;
                    first = ordered.get(left);
                    second = ordered.get(right);
                }
            }
        }

        LinkedHashSet<Point3> retained = new LinkedHashSet<>();
        retained.add(first);
        retained.add(second);
        while (retained.size() < budget) {
            Point3 next = null;
            long bestMinimumDistance = -1;
            // For example, with (0,0,0) and (10,0,0) retained, candidate (4,0,0) scores
            // min(16,36)=16 and (5,0,0) scores min(25,25)=25, so (5,0,0) is chosen.
            for (Point3 candidate : ordered) {
                if (retained.contains(candidate)) {
                    continue;
                }
                long minimumDistance = retained.stream()
                        .mapToLong(existing -> distanceSquared(existing, candidate))
                        .min()
                        .orElse(0);
                if (minimumDistance > bestMinimumDistance) {
                    bestMinimumDistance = minimumDistance;
                    next = candidate;
                }
            }
            if (next == null) {
                break;
            }
            retained.add(next);
        }
        return retained;
    }

    private static long distanceSquared(Point3 left, Point3 right) {
        // Widening to long before subtracting keeps the differences and their squares from
        // overflowing int.
        long x = (long) left.x() - right.x();
        long y = (long) left.y() - right.y();
        long z = (long) left.z() - right.z();
        return x * x + y * y + z * z;
    }

    public record Point3(int x, int y, int z) {
    }
}
