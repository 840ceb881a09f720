/*
 * Computes where a damage number should sit relative to a target's axis-aligned boxes. intersect
 * finds the box a segment reaches first from its start. nearestSurface picks the closest side face
 * to a point. Both push the result 0.25 outside the chosen face through outside, so the number
 * never renders inside the body.
 */
package com.elneren.megacore.combat;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DamageNumberGeometry {
    /**
     * The distance, in blocks, that a result point is pushed outward from the chosen face.
     */
    public static final double SURFACE_OFFSET = 0.25;

    private DamageNumberGeometry() {}

    public static boolean finite(Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }

    public static Optional<Vec3> intersect(List<AABB> bodies, Vec3 start, Vec3 end) {
        return intersect(bodies, start, end, 0);
    }

    /**
     * Tolerance inflates each box only for the hit test. The returned point is still worked out
     * from the real, uninflated box.
     */
    public static Optional<Vec3> intersect(List<AABB> bodies, Vec3 start, Vec3 end, double tolerance) {
        if (!finite(start) || !finite(end)) return Optional.empty();
        Vec3 best = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (AABB body : bodies) {
            AABB collision = body.inflate(tolerance);
            // A start point inside the inflated box counts as a hit at distance zero; otherwise
            // the point where the segment enters the box is used.
            Vec3 hit = collision.contains(start) ? start : collision.clip(start, end).orElse(null);
            if (hit != null && start.distanceToSqr(hit) < nearest) {
                nearest = start.distanceToSqr(hit);
                // If the start lies inside the real box, the nearest side surface is used.
                // Otherwise the hit is pushed out of its nearest face, top and bottom included.
                // Example: for a unit cube at the origin, a hit at (0, 0.5, 0.5) lands at (-0.25,
                // 0.5, 0.5).
                best = body.contains(start) ? nearestSurface(List.of(body), start) : outside(body, hit, true);
            }
        }
        return Optional.ofNullable(best);
    }

    public static Vec3 nearestSurface(List<AABB> bodies, Vec3 origin) {
        Vec3 best = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (AABB body : bodies) {
            // Height is kept up to 0.3 away from the top and bottom. Example: a box 2 tall clamps
            // y to minY+0.3 through maxY-0.3, while a box 0.4 tall clamps y to its exact middle.
            double inset = Math.min(0.3, body.getYsize() * 0.5);
            Vec3 point = outside(body, new Vec3(origin.x,
                    Mth.clamp(origin.y, body.minY + inset, body.maxY - inset), origin.z), false);
            double distance = origin.distanceToSqr(point);
            if (distance < nearest) {
                nearest = distance;
                best = point;
            }
        }
        // Only reached with an empty list; each non-empty list yields a point.
        if (best == null) throw new IllegalArgumentException("A damage target must have a finite body");
        return best;
    }

    private static Vec3 outside(AABB body, Vec3 point, boolean verticalFaces) {
        // The point is first clamped into the box, so all six face distances are zero or more.
        double x = Mth.clamp(point.x, body.minX, body.maxX);
        double y = Mth.clamp(point.y, body.minY, body.maxY);
        double z = Mth.clamp(point.z, body.minZ, body.maxZ);
        double[] distances = {x - body.minX, body.maxX - x, y - body.minY,
                body.maxY - y, z - body.minZ, body.maxZ - z};
        // With vertical faces excluded, only the four side faces can win. On a tie, the lower
        // index wins, starting with minX.
        if (!verticalFaces) {
            distances[2] = Double.POSITIVE_INFINITY;
            distances[3] = Double.POSITIVE_INFINITY;
        }
        int face = 0;
        for (int i = 1; i < distances.length; i++) if (distances[i] < distances[face]) face = i;
        return switch (face) {
            case 0 -> new Vec3(body.minX - SURFACE_OFFSET, y, z);
            case 1 -> new Vec3(body.maxX + SURFACE_OFFSET, y, z);
            case 2 -> new Vec3(x, body.minY - SURFACE_OFFSET, z);
            case 3 -> new Vec3(x, body.maxY + SURFACE_OFFSET, z);
            case 4 -> new Vec3(x, y, body.minZ - SURFACE_OFFSET);
            default -> new Vec3(x, y, body.maxZ + SURFACE_OFFSET);
        };
    }
}
