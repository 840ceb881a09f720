/*
 * Builds a convex polygon around a set of terrain shapes and measures how far a point lies outside
 * it. Each shape adds the four corners of its endpoints' box padded by its radius. An optional
 * center mirrors every corner through it, and the hull is then built with the monotone chain
 * method over points sorted by x then z. The static distance returns 0 inside the hull and the
 * distance to the nearest edge outside it.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public final class MainlandBoundary {
    public record Point(double x, double z) {}
    private final List<Point> vertices;
    private final double minX, minZ, maxX, maxZ;

    MainlandBoundary(List<WildernessTerrainPlan.Shape> shapes) { this(shapes, null); }

    MainlandBoundary(List<WildernessTerrainPlan.Shape> shapes, Point center) {
        // Sorting by x then z is what the monotone chain needs, and the set also drops duplicate
        // corners.
        TreeSet<Point> points = new TreeSet<>(Comparator.comparingDouble(Point::x).thenComparingDouble(Point::z));
        for (WildernessTerrainPlan.Shape shape : shapes) {
            // A radius of at least 1 gives even zero-radius shapes a box with area, so each shape
            // yields four distinct corners.
            double radius = Math.max(1D, shape.radius());
            for (double x : new double[] {Math.min(shape.x1(), shape.x2()) - radius, Math.max(shape.x1(), shape.x2()) + radius})
                for (double z : new double[] {Math.min(shape.z1(), shape.z2()) - radius, Math.max(shape.z1(), shape.z2()) + radius})
                    points.add(new Point(x, z));
        }
        if (center != null) {
            // Mirror every corner through the center so the hull is symmetric around it.
            for (Point point : List.copyOf(points)) {
                double x = 2D * center.x() - point.x();
                double z = 2D * center.z() - point.z();
                // Mirrored corners that are non-finite or beyond the fixed coordinate limit abort
                // construction.
                if (!Double.isFinite(x) || !Double.isFinite(z) || Math.abs(x) > 3.0001024E07
                        || Math.abs(z) > 3.0001024E07)
                    throw new IllegalArgumentException("Centered mainland exceeds world bounds");
                points.add(new Point(x, z));
            }
        }
        ArrayList<Point> sorted = new ArrayList<>(points);
        // Because each shape adds four distinct corners, this fires only for an empty shape list.
        if (sorted.size() < 3) throw new IllegalArgumentException("Mainland lacks a bounded inventory");
        ArrayList<Point> hull = new ArrayList<>();
        // Lower chain, left to right: a point that makes a right turn or is collinear is popped,
        // so the hull keeps only strict left turns.
        for (Point point : sorted) append(hull, point, 0);
        int lower = hull.size();
        // Upper chain runs back from the second-to-last point; a floor of lower-1 keeps pops from
        // reaching into the finished lower chain.
        for (int i = sorted.size() - 2; i >= 0; i--) append(hull, sorted.get(i), lower - 1);
        // The last appended point is sorted[0], which already opens the hull.
        hull.removeLast();
        vertices = List.copyOf(hull);
        // X extremes come from the ends of the x-sorted list; z needs a scan of the hull.
        minX = sorted.getFirst().x(); maxX = sorted.getLast().x();
        minZ = vertices.stream().mapToDouble(Point::z).min().orElseThrow();
        maxZ = vertices.stream().mapToDouble(Point::z).max().orElseThrow();
    }

    private static void append(List<Point> hull, Point point, int floor) {
        while (hull.size() >= floor + 2
                && cross(hull.get(hull.size() - 2), hull.getLast(), point) <= 0D)
            hull.removeLast();
        hull.add(point);
    }

    private static double cross(Point a, Point b, Point c) {
        // Positive when a→b→c turns counterclockwise in the x–z plane, so the chain's vertices run
        // counterclockwise.
        return (b.x() - a.x()) * (c.z() - a.z()) - (b.z() - a.z()) * (c.x() - a.x());
    }

    public List<Point> vertices() { return vertices; }
    public double minX() { return minX; }
    public double minZ() { return minZ; }
    public double maxX() { return maxX; }
    public double maxZ() { return maxZ; }
    public double distance(double x, double z) { return distance(vertices, x, z); }

    public static double distance(List<Point> vertices, double x, double z) {
        boolean inside = true; double squared = Double.POSITIVE_INFINITY;
        for (int i = 0; i < vertices.size(); i++) {
            Point a = vertices.get(i), b = vertices.get((i + 1) % vertices.size());
            double dx = b.x() - a.x(), dz = b.z() - a.z();
            // A point strictly right of any counterclockwise edge is outside; points on an edge
            // still count as inside.
            if (dx * (z - a.z()) - dz * (x - a.x()) < 0D) inside = false;
            // Projection onto the edge clamped to its endpoints, giving the nearest point on the
            // segment.
            double t = Math.clamp(((x - a.x()) * dx + (z - a.z()) * dz) / (dx * dx + dz * dz), 0D, 1D);
            double px = x - a.x() - t * dx, pz = z - a.z() - t * dz;
            squared = Math.min(squared, px * px + pz * pz);
        }
        return inside ? 0D : Math.sqrt(squared);
    }
}
