/*
 * Gives each authored location site a rectangular XZ footprint and checks that footprints keep at
 * least CLEARANCE blocks apart. Footprint resolvers are registered per site id in a shared static
 * map that is only touched under the class lock. footprint falls back to a fixed square around the
 * site's primary position when no resolver is registered, and requireCoverage rejects sites whose
 * fallback would be a zero-size square. Area measures gaps and road overlap, and Reservations
 * checks a candidate box against every other site's reserved area.
 */
package com.elneren.megacore.world.road;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class LocationSiteSpacing {
    /**
     * Minimum gap in blocks between the nearest edges of two footprints; separated uses >=, so a
     * gap of exactly 128 passes.
     */
    public static final int CLEARANCE = 128;
    /**
     * Shared mutable registry, read and written only while holding the LocationSiteSpacing class
     * monitor.
     */
    private static final Map<ResourceLocation, Function<AuthoredLocationSeedPlan.Site, Area>> FOOTPRINTS = new HashMap<>();
    private LocationSiteSpacing() {}

    public static synchronized void register(ResourceLocation id,
            Function<AuthoredLocationSeedPlan.Site, Area> footprint) {
        // putIfAbsent keeps the first resolver and reports it, so a second registration for the
        // same id throws; a null resolver is rejected before insertion.
        if (FOOTPRINTS.putIfAbsent(id, Objects.requireNonNull(footprint)) != null)
            throw new IllegalStateException("Duplicate location footprint: " + id);
    }

    public static Area footprint(AuthoredLocationSeedPlan.Site site) {
        // Only the lookup holds the lock; the resolver itself runs after the lock is released.
        Function<AuthoredLocationSeedPlan.Site, Area> resolver; synchronized (LocationSiteSpacing.class) { resolver = FOOTPRINTS.get(site.id()); }
        if (resolver != null) return Objects.requireNonNull(resolver.apply(site));
        // Fallback radii are 64 for ids needing prepared geometry, 48 for the shelter and 0
        // otherwise; e.g. primary (100, 200) with radius 64 gives Area(36, 136, 164, 264).
        int radius = AuthoredLocationSeedPolicy.requiresPreparedGeometry(site.id()) ? 64
                : site.id().toString().equals("megacore:shelter") ? 48 : 0;
        return Area.around(site.primary(), radius);
    }

    /**
     * Throws at the first site that has no resolver and would get the zero-radius fallback; the
     * lock keeps registrations from changing mid-scan.
     */
    public static synchronized void requireCoverage(Collection<AuthoredLocationSeedPlan.Site> sites) {
        for (AuthoredLocationSeedPlan.Site site : sites)
            if (!site.id().toString().equals("megacore:shelter")
                    && !AuthoredLocationSeedPolicy.requiresPreparedGeometry(site.id())
                    && !FOOTPRINTS.containsKey(site.id()))
                throw new IllegalStateException("Missing complete location footprint: " + site.id());
    }

    /**
     * Other sites sharing this id are skipped, so the site may appear in others; an empty
     * collection returns true.
     */
    public static boolean separated(AuthoredLocationSeedPlan.Site site, Collection<AuthoredLocationSeedPlan.Site> others) {
        Area bounds = footprint(site);
        return others.stream().filter(other -> !other.id().equals(site.id()))
                .allMatch(other -> bounds.separated(footprint(other)));
    }

    public record Area(int minX, int minZ, int maxX, int maxZ) {
        /**
         * Bounds are inclusive, so a single point with min equal to max is valid.
         */
        public Area { if (minX > maxX || minZ > maxZ) throw new IllegalArgumentException("Invalid location footprint"); }
        public static Area of(BoundingBox box) { return new Area(box.minX(), box.minZ(), box.maxX(), box.maxZ()); }
        public static Area around(BlockPos point, int radius) {
            return new Area(point.getX() - radius, point.getZ() - radius,
                    point.getX() + radius, point.getZ() + radius);
        }
        public double distance(Area other) {
            // The per-axis gap is 0 when the projections overlap; e.g. X spans 0..10 and 20..30
            // give max(20-10, 0-30) = 10. Doubles keep the subtraction from overflowing int.
            double dx = Math.max(0D, Math.max((double) other.minX - maxX, (double) minX - other.maxX));
            double dz = Math.max(0D, Math.max((double) other.minZ - maxZ, (double) minZ - other.maxZ));
            // Overlapping or touching areas give 0; gaps of dx=3 and dz=4 give 5.
            return Math.hypot(dx, dz);
        }
        public boolean separated(Area other) { return distance(other) >= CLEARANCE; }
        public boolean intersects(RoadSegment road, double margin) {
            // Tests the segment's axis-aligned box, widened by half width plus margin, so a
            // diagonal road can count as intersecting a corner it actually misses.
            double radius = road.halfWidth() + margin;
            return Math.max(road.from().x(), road.to().x()) + radius >= minX
                    && Math.min(road.from().x(), road.to().x()) - radius <= maxX
                    && Math.max(road.from().z(), road.to().z()) + radius >= minZ
                    && Math.min(road.from().z(), road.to().z()) - radius <= maxZ;
        }
    }

    public record Reservations(ResourceLocation owner, Map<ResourceLocation, Area> areas) {
        /**
         * The copy makes the reservation immutable against later changes to the caller's map.
         */
        public Reservations { areas = Map.copyOf(areas); }
        public boolean accepts(BoundingBox bounds) { return accepts(Area.of(bounds)); }
        public boolean accepts(Area bounds) {
            // The owner's own entry is ignored, so its earlier reservation never blocks its new
            // bounds.
            return areas.entrySet().stream().filter(entry -> !entry.getKey().equals(owner))
                    .allMatch(entry -> bounds.separated(entry.getValue()));
        }
        public void require(BoundingBox bounds) { require(Area.of(bounds)); }
        public void require(Area actual) {
            // Same rule as accepts, but throws at the first conflict found and reports that id and
            // its distance.
            areas.forEach((id, other) -> {
                if (!id.equals(owner) && !actual.separated(other))
                    throw new IllegalStateException("Location footprints too close: " + owner + " / " + id
                            + " distance=" + actual.distance(other));
            });
        }
    }
}
