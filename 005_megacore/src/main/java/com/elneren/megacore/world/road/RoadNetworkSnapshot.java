/*
 * Holds road segments sorted by road id and then ordinal, and answers geometric queries on them:
 * the nearest access point, spaced candidate lists, a route ahead along a heading, and a route
 * between two points on one road. Every query projects the query position onto segments in the
 * horizontal plane through project, which clamps to the segment ends and interpolates height.
 * Route building treats segments as one connected stretch only while their ordinals are
 * consecutive and their endpoints meet, and it stops or splits the road where either condition
 * breaks.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * An immutable, backend-labelled set of road segments with query helpers. Queries work on the
 * copied segment data only and never inspect Minecraft blocks.
 */
public final class RoadNetworkSnapshot {
    /**
     * Sorting by road id and then ordinal makes iteration order, and so the tie-breaking in the
     * nearest queries, independent of the order in which segments were supplied.
     */
    private static final Comparator<RoadSegment> STABLE_ORDER = Comparator
            .comparing(RoadSegment::roadId)
            .thenComparingInt(RoadSegment::ordinal);

    private final RoadBackendId backend;
    private final List<RoadSegment> segments;

    public RoadNetworkSnapshot(
            final RoadBackendId backend,
            final List<RoadSegment> segments
    ) {
        if (backend == null || segments == null) {
            throw new IllegalArgumentException("Road snapshot backend and segments must be present");
        }
        // Sorting a private copy and then copying it into an unmodifiable list leaves the caller's
        // list untouched and stops later changes to it from reaching this snapshot; a null element
        // makes construction fail with NullPointerException.
        final var stable = new ArrayList<>(segments);
        stable.sort(STABLE_ORDER);
        this.backend = backend;
        this.segments = List.copyOf(stable);
    }

    public RoadBackendId backend() {
        return this.backend;
    }

    public List<RoadSegment> segments() {
        return this.segments;
    }

    /**
     * Same search as nearestOnRoad across all roads.
     */
    public Optional<RoadAccessPoint> nearest(
            final double x,
            final double z,
            final double maximumDistance
    ) {
        return this.nearestOnRoad(null, x, z, maximumDistance);
    }

    /**
     * Projects a position onto any segment, or onto segments of one road when {@code roadId} is not
     * null, and returns the closest projection within range.
     */
    public Optional<RoadAccessPoint> nearestOnRoad(
            final String roadId,
            final double x,
            final double z,
            final double maximumDistance
    ) {
        if (roadId != null && roadId.isBlank()) {
            throw new IllegalArgumentException("Road query id must not be blank");
        }
        if (!Double.isFinite(x) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Road query coordinates must be finite");
        }
        if (!Double.isFinite(maximumDistance) || maximumDistance < 0.0) {
            throw new IllegalArgumentException("Road query distance must be finite and non-negative");
        }
        // Starting from the squared range makes the range inclusive: with maximumDistance 3, a
        // projection exactly 3 blocks away is accepted when nothing closer exists.
        double bestSquared = maximumDistance * maximumDistance;
        RoadAccessPoint best = null;
        for (final RoadSegment segment : this.segments) {
            if (roadId != null && !roadId.equals(segment.roadId())) {
                continue;
            }
            final var projection = project(segment, x, z);
            // On an exact tie with the current best, the earlier segment in stable order is kept;
            // the best != null guard lets the first candidate sitting exactly at the range limit
            // be taken.
            if (projection.distanceSquared() > bestSquared
                    || (best != null && projection.distanceSquared() == bestSquared)) {
                continue;
            }
            bestSquared = projection.distanceSquared();
            best = access(segment, projection);
        }
        return Optional.ofNullable(best);
    }

    /**
     * Nearest access points within range, ordered by distance. A candidate closer than
     * {@code minimumSpacing} to an already selected one is skipped.
     */
    List<RoadAccessPoint> nearestCandidates(
            final double x,
            final double z,
            final double maximumDistance,
            final int maximumCandidates,
            final double minimumSpacing
    ) {
        if (!Double.isFinite(x) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Road query coordinates must be finite");
        }
        if (!Double.isFinite(maximumDistance) || maximumDistance < 0.0
                || maximumCandidates <= 0
                || !Double.isFinite(minimumSpacing)
                || minimumSpacing < 0.0) {
            throw new IllegalArgumentException(
                    "Road candidate distance and spacing must be finite and candidate count positive");
        }
        // Each segment in range contributes its own projection, so one road can supply several
        // nearby candidates, such as two consecutive segments projecting onto their shared
        // endpoint; the spacing filter below removes these.
        final double maximumSquared = maximumDistance * maximumDistance;
        final var available = new ArrayList<AccessCandidate>();
        for (final RoadSegment segment : this.segments) {
            final var projection = project(segment, x, z);
            if (projection.distanceSquared() <= maximumSquared) {
                available.add(new AccessCandidate(segment, projection));
            }
        }
        // Ordering by squared distance and then by stable segment order keeps the selection
        // deterministic when distances tie.
        available.sort(Comparator
                .comparingDouble(
                        (AccessCandidate candidate) -> candidate.projection().distanceSquared())
                .thenComparing(AccessCandidate::segment, STABLE_ORDER));

        final double spacingSquared = minimumSpacing * minimumSpacing;
        final var selected = new ArrayList<RoadAccessPoint>();
        for (final AccessCandidate candidate : available) {
            final var access = access(candidate.segment(), candidate.projection());
            // Spacing compares projected centres in x and z only: with minimumSpacing 2, a
            // candidate 1.5 blocks from a chosen one is dropped, while a minimumSpacing of 0 drops
            // nothing.
            final boolean duplicatesPhysicalAccess = selected.stream().anyMatch(
                    existing -> horizontalDistanceSquared(
                            existing.center(),
                            access.center()) < spacingSquared);
            if (duplicatesPhysicalAccess) {
                continue;
            }
            selected.add(access);
            // Fewer than maximumCandidates are returned when too few survive the range and spacing
            // filters.
            if (selected.size() >= maximumCandidates) {
                break;
            }
        }
        return List.copyOf(selected);
    }

    /**
     * Samples waypoints along the nearest road in the heading's direction, stopping where the road
     * has a gap or ends.
     */
    public Optional<RoadRoute> routeAhead(
            final double x,
            final double z,
            final double maximumRoadDistance,
            final double headingX,
            final double headingZ,
            final double travelDistance,
            final double waypointSpacing
    ) {
        return routeAheadOnRoad(
                null,
                x,
                z,
                maximumRoadDistance,
                headingX,
                headingZ,
                travelDistance,
                waypointSpacing);
    }

    /**
     * Finds the closest projection in range, picks a travel direction from the heading, then walks
     * that road's segments from the projected point, adding a waypoint every waypointSpacing
     * blocks of horizontal distance until travelDistance is covered, the road ends, an ordinal is
     * skipped or consecutive endpoints fail to meet.
     */
    public Optional<RoadRoute> routeAheadOnRoad(
            final String roadId,
            final double x,
            final double z,
            final double maximumRoadDistance,
            final double headingX,
            final double headingZ,
            final double travelDistance,
            final double waypointSpacing
    ) {
        if (roadId != null && roadId.isBlank()) {
            throw new IllegalArgumentException("Road traversal id must not be blank");
        }
        if (!(Double.isFinite(x) && Double.isFinite(z)
                && Double.isFinite(maximumRoadDistance) && maximumRoadDistance >= 0.0
                && Double.isFinite(headingX) && Double.isFinite(headingZ)
                && Double.isFinite(travelDistance) && travelDistance > 0.0
                && Double.isFinite(waypointSpacing) && waypointSpacing > 0.0)) {
            throw new IllegalArgumentException("Road traversal inputs must be finite and distances positive");
        }
        // The heading need not be unit length, because only the sign of its dot product with the
        // segment tangent is used; the length check only rejects a zero vector.
        final double headingLength = Math.hypot(headingX, headingZ);
        if (headingLength < 1.0e-8) {
            throw new IllegalArgumentException("Road traversal heading must have horizontal length");
        }

        LocatedProjection nearest = null;
        // Same inclusive range and first-wins tie rule as nearestOnRoad.
        double bestSquared = maximumRoadDistance * maximumRoadDistance;
        for (int index = 0; index < this.segments.size(); index++) {
            final RoadSegment segment = this.segments.get(index);
            if (roadId != null && !roadId.equals(segment.roadId())) {
                continue;
            }
            final var projection = project(segment, x, z);
            if (projection.distanceSquared() > bestSquared
                    || (nearest != null && projection.distanceSquared() == bestSquared)) {
                continue;
            }
            nearest = new LocatedProjection(index, segment, projection.point());
            bestSquared = projection.distanceSquared();
        }
        if (nearest == null) {
            return Optional.empty();
        }

        final RoadSegment startingSegment = nearest.segment();
        final double tangentX = startingSegment.to().x() - startingSegment.from().x();
        final double tangentZ = startingSegment.to().z() - startingSegment.from().z();
        // A heading perpendicular to the segment (dot product 0) counts as forward. For example, a
        // segment from (0,0) to (10,0) with heading (-1, 0.2) gives a dot product of -10, so
        // direction is -1 and the walk heads toward from.
        final int direction =
                tangentX * headingX + tangentZ * headingZ >= 0.0 ? 1 : -1;
        // This road's segments in ordinal order; the walk steps through this list by index.
        final List<RoadSegment> road = this.segments.stream()
                .filter(segment -> segment.roadId().equals(startingSegment.roadId()))
                .sorted(Comparator.comparingInt(RoadSegment::ordinal))
                .toList();
        int roadIndex = -1;
        for (int index = 0; index < road.size(); index++) {
            if (road.get(index).ordinal() == startingSegment.ordinal()) {
                roadIndex = index;
                break;
            }
        }
        if (roadIndex < 0) {
            return Optional.empty();
        }

        final var waypoints = new ArrayList<RoadRoutePoint>();
        // The cursor starts at the projected point, so the first segment is walked only from there
        // to its end in the travel direction.
        RoadPoint cursor = nearest.point();
        double traversed = 0.0;
        // The first waypoint lies waypointSpacing along the route, or at travelDistance when that
        // is shorter; no waypoint is placed at the start point.
        double nextSample = Math.min(waypointSpacing, travelDistance);
        int index = roadIndex;
        int expectedOrdinal = startingSegment.ordinal();
        while (index >= 0 && index < road.size() && traversed < travelDistance) {
            final RoadSegment segment = road.get(index);
            // expectedOrdinal advances by direction each step, so a gap such as ordinal 3 followed
            // by 5 ends the walk.
            if (segment.ordinal() != expectedOrdinal) {
                break;
            }
            final RoadPoint destination =
                    direction > 0 ? segment.to() : segment.from();
            final double edgeLength = Math.hypot(
                    destination.x() - cursor.x(),
                    destination.z() - cursor.z());
            // A zero-length edge, as when the projection lands exactly on the segment end in the
            // travel direction, adds neither distance nor waypoints, but the walk still moves on
            // to the next segment.
            if (edgeLength > 1.0e-8) {
                // Places every sample that falls on this edge, with 1.0e-8 of slack so a sample
                // landing on the endpoint is not lost to rounding. With spacing 4, traversed 0 and
                // edge length 10, samples land at 4 and 8, while 12 waits for the next edge.
                while (nextSample <= travelDistance
                        && nextSample <= traversed + edgeLength + 1.0e-8) {
                    final double fraction = Math.max(
                            0.0,
                            Math.min(
                                    1.0,
                                    (nextSample - traversed) / edgeLength));
                    waypoints.add(new RoadRoutePoint(
                            segment.roadId(),
                            segment.ordinal(),
                            interpolate(cursor, destination, fraction),
                            segment.passage(),
                            nextSample,
                            segment.halfWidth()));
                    // Ends after the waypoint at exactly travelDistance; otherwise the min below
                    // would keep yielding travelDistance and the loop would never finish.
                    if (nextSample == travelDistance) {
                        break;
                    }
                    nextSample = Math.min(
                            travelDistance,
                            nextSample + waypointSpacing);
                }
                traversed += edgeLength;
            }
            if (traversed >= travelDistance) {
                break;
            }
            final int nextIndex = index + direction;
            if (nextIndex < 0 || nextIndex >= road.size()) {
                break;
            }
            final RoadSegment next = road.get(nextIndex);
            final RoadPoint nextOrigin = direction > 0 ? next.from() : next.to();
            // Consecutive segments must meet within 0.001 blocks horizontally (1e-6 squared), or
            // the road counts as broken there.
            if (horizontalDistanceSquared(destination, nextOrigin) > 1.0e-6) {
                break;
            }
            cursor = nextOrigin;
            index = nextIndex;
            expectedOrdinal += direction;
        }
        // traversed can pass travelDistance on the last edge, so the reported distance is capped.
        return Optional.of(new RoadRoute(
                startingSegment.roadId(),
                direction,
                nearest.point(),
                waypoints,
                Math.min(traversed, travelDistance)));
    }

    /**
     * Builds a sampled route along a named road between the projections of two points on the same
     * connected stretch.
     */
    public Optional<RoadRoute> routeBetween(
            final String roadId,
            final double fromX,
            final double fromZ,
            final double toX,
            final double toZ,
            final double maximumRoadDistance,
            final double waypointSpacing
    ) {
        // Unlike routeAheadOnRoad, a road id is required here.
        if (roadId == null || roadId.isBlank()) {
            throw new IllegalArgumentException("Road traversal id must not be blank");
        }
        if (!(Double.isFinite(fromX) && Double.isFinite(fromZ)
                && Double.isFinite(toX) && Double.isFinite(toZ)
                && Double.isFinite(maximumRoadDistance) && maximumRoadDistance >= 0.0
                && Double.isFinite(waypointSpacing) && waypointSpacing > 0.0)) {
            throw new IllegalArgumentException("Road-between inputs must be finite and distances valid");
        }

        final List<RoadSegment> road = this.segments.stream()
                .filter(segment -> roadId.equals(segment.roadId()))
                .sorted(Comparator.comparingInt(RoadSegment::ordinal))
                .toList();
        if (road.isEmpty()) {
            return Optional.empty();
        }
        // Splits the road into connected components and gives each segment its cumulative
        // horizontal distance: a new component starts when an ordinal does not follow the previous
        // one or the endpoints do not meet. For example, ordinals 0, 1 and 3 with lengths 5, 5 and
        // 4 give starts of 0 and 5 in component 0, and 0 in component 1.
        final var linear = new ArrayList<LinearSegment>();
        int component = 0;
        double along = 0.0;
        RoadSegment previous = null;
        for (final RoadSegment segment : road) {
            if (previous != null
                    && (segment.ordinal() != previous.ordinal() + 1
                    || horizontalDistanceSquared(previous.to(), segment.from()) > 1.0e-6)) {
                component++;
                along = 0.0;
            }
            final double length = Math.sqrt(segment.lengthSquaredXZ());
            linear.add(new LinearSegment(segment, component, along, length));
            along += length;
            previous = segment;
        }

        final double maximumSquared = maximumRoadDistance * maximumRoadDistance;
        // Both points keep every segment projection in range, so the pairing can use any segments
        // of a shared component, not just each point's single closest segment.
        final var fromCandidates = linearProjections(linear, fromX, fromZ, maximumSquared);
        final var toCandidates = linearProjections(linear, toX, toZ, maximumSquared);
        ProjectionPair selected = null;
        double selectedDistance = Double.POSITIVE_INFINITY;
        // Chooses the pair within one component that has the smallest sum of squared projection
        // distances; on a tie the earliest pair in ordinal order stays, since only a strictly
        // smaller sum replaces it.
        for (final LinearProjection from : fromCandidates) {
            for (final LinearProjection to : toCandidates) {
                if (from.segment().component() != to.segment().component()) {
                    continue;
                }
                final double distance = from.projection().distanceSquared()
                        + to.projection().distanceSquared();
                if (distance < selectedDistance) {
                    selected = new ProjectionPair(from, to);
                    selectedDistance = distance;
                }
            }
        }
        if (selected == null) {
            return Optional.empty();
        }

        final double fromAlong = selected.from().along();
        final double toAlong = selected.to().along();
        final int direction = toAlong >= fromAlong ? 1 : -1;
        final double totalDistance = Math.abs(toAlong - fromAlong);
        // When both points project to the same place on the stretch, the route has no waypoints
        // and zero length.
        if (totalDistance <= 1.0e-8) {
            return Optional.of(new RoadRoute(
                    roadId,
                    direction,
                    selected.from().projection().point(),
                    List.of(),
                    0.0));
        }

        final var waypoints = new ArrayList<RoadRoutePoint>();
        // Samples step by the spacing from the start, and the last one sits at totalDistance:
        // going from along 2 to along 12 with spacing 4 gives samples 4, 8 and 10, at along 6, 10
        // and 12.
        double sampled = Math.min(waypointSpacing, totalDistance);
        while (sampled <= totalDistance + 1.0e-8) {
            final double requestedAlong = fromAlong + direction * sampled;
            final LinearSegment segment = segmentAt(
                    linear,
                    selected.from().segment().component(),
                    requestedAlong);
            if (segment == null) {
                break;
            }
            final double fraction = Math.max(
                    0.0,
                    Math.min(
                            1.0,
                            (requestedAlong - segment.startAlong()) / segment.length()));
            waypoints.add(new RoadRoutePoint(
                    roadId,
                    segment.segment().ordinal(),
                    interpolate(segment.segment().from(), segment.segment().to(), fraction),
                    segment.segment().passage(),
                    sampled,
                    segment.segment().halfWidth()));
            // Same termination as in routeAheadOnRoad: without it, the min below would repeat
            // totalDistance forever.
            if (sampled == totalDistance) {
                break;
            }
            sampled = Math.min(totalDistance, sampled + waypointSpacing);
        }
        return Optional.of(new RoadRoute(
                roadId,
                direction,
                selected.from().projection().point(),
                waypoints,
                totalDistance));
    }

    /**
     * along is the segment's start within its component plus the projected fraction of the
     * segment's length.
     */
    private static ArrayList<LinearProjection> linearProjections(
            final List<LinearSegment> segments,
            final double x,
            final double z,
            final double maximumSquared
    ) {
        final var result = new ArrayList<LinearProjection>();
        for (final LinearSegment segment : segments) {
            final var projection = project(segment.segment(), x, z);
            if (projection.distanceSquared() <= maximumSquared) {
                result.add(new LinearProjection(
                        segment,
                        projection,
                        segment.startAlong() + projection.fraction() * segment.length()));
            }
        }
        return result;
    }

    /**
     * Returns the first segment of the component whose end reaches requestedAlong, within 1.0e-8;
     * a value past the component's end falls back to its last segment, and null comes back only
     * when the component has no segments.
     */
    private static LinearSegment segmentAt(
            final List<LinearSegment> segments,
            final int component,
            final double requestedAlong
    ) {
        LinearSegment last = null;
        for (final LinearSegment segment : segments) {
            if (segment.component() != component) {
                continue;
            }
            last = segment;
            if (requestedAlong <= segment.startAlong() + segment.length() + 1.0e-8) {
                return segment;
            }
        }
        return last;
    }

    /**
     * Interpolates all three axes, so waypoints follow the road's height slope.
     */
    private static RoadPoint interpolate(
            final RoadPoint from,
            final RoadPoint to,
            final double fraction
    ) {
        return new RoadPoint(
                from.x() + (to.x() - from.x()) * fraction,
                from.y() + (to.y() - from.y()) * fraction,
                from.z() + (to.z() - from.z()) * fraction);
    }

    private static double horizontalDistanceSquared(
            final RoadPoint first,
            final RoadPoint second
    ) {
        final double dx = first.x() - second.x();
        final double dz = first.z() - second.z();
        return dx * dx + dz * dz;
    }

    /**
     * Projects in x and z only and clamps t to [0,1], so a point beyond either end maps to that
     * endpoint; y uses the same t. For example, segment (0,64,0) to (10,66,0) with query (4,3)
     * gives t 0.4, point (4,64.8,0) and squared distance 9.
     */
    private static Projection project(
            final RoadSegment segment,
            final double x,
            final double z
    ) {
        final double dx = segment.to().x() - segment.from().x();
        final double dy = segment.to().y() - segment.from().y();
        final double dz = segment.to().z() - segment.from().z();
        double t = ((x - segment.from().x()) * dx + (z - segment.from().z()) * dz)
                / segment.lengthSquaredXZ();
        t = Math.max(0.0, Math.min(1.0, t));
        final var point = new RoadPoint(
                segment.from().x() + dx * t,
                segment.from().y() + dy * t,
                segment.from().z() + dz * t);
        final double offsetX = x - point.x();
        final double offsetZ = z - point.z();
        return new Projection(point, offsetX * offsetX + offsetZ * offsetZ, t);
    }

    /**
     * Uses the unit tangent from from to to and that tangent turned a quarter turn, (-tangentZ,
     * tangentX); a segment heading +x gives tangent (1,0) and (0,1). The stored distance is the
     * square root of the projection's squared horizontal distance.
     */
    private static RoadAccessPoint access(
            final RoadSegment segment,
            final Projection projection
    ) {
        final double dx = segment.to().x() - segment.from().x();
        final double dz = segment.to().z() - segment.from().z();
        final double length = Math.sqrt(segment.lengthSquaredXZ());
        final double tangentX = dx / length;
        final double tangentZ = dz / length;
        return new RoadAccessPoint(
                segment.roadId(),
                segment.tier(),
                projection.point(),
                tangentX,
                tangentZ,
                -tangentZ,
                tangentX,
                segment.halfWidth(),
                Math.sqrt(projection.distanceSquared()),
                segment.passage());
    }

    /**
     * fraction is the clamped t from project; linearProjections uses it to place the point along
     * its component.
     */
    private record Projection(
            RoadPoint point,
            double distanceSquared,
            double fraction
    ) {
    }

    private record AccessCandidate(
            RoadSegment segment,
            Projection projection
    ) {
    }

    private record LocatedProjection(
            int index,
            RoadSegment segment,
            RoadPoint point
    ) {
    }

    /**
     * startAlong is the horizontal distance from the first segment of the component; components
     * are numbered from 0 in ordinal order.
     */
    private record LinearSegment(
            RoadSegment segment,
            int component,
            double startAlong,
            double length
    ) {
    }

    private record LinearProjection(
            LinearSegment segment,
            Projection projection,
            double along
    ) {
    }

    private record ProjectionPair(
            LinearProjection from,
            LinearProjection to
    ) {
    }
}
