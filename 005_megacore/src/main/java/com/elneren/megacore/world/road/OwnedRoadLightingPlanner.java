/*
 * Filters the segments to one road id, orders them by ordinal and splits them into runs of equal
 * passage. Tunnels get evenly centred wall lights, bridges get a post at each end, and all other
 * runs get pseudo-randomly spaced posts plus midpoint fill posts. MeasuredRoad turns a distance
 * along the road into a point, direction and side. A single sequence counter threads through every
 * append, so spacing and side depend on seed, road id and order. At the end, anchors are sorted by
 * distance, and those closer than the terminal clearance to either road end are dropped.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Plans the fixed lamp-post anchors that describe an authored road.
 */
final class OwnedRoadLightingPlanner {
    /**
     * Each surface gap is drawn from [28, 44) using the seed, road id and current sequence.
     */
    static final double MINIMUM_SURFACE_SPACING = 28.0D;
    static final double MAXIMUM_SURFACE_SPACING = 44.0D;
    static final double MINIMUM_FOREST_SPACING = 20.0D;
    static final double MAXIMUM_FOREST_SPACING = 32.0D;
    /**
     * The minimum spacing sets the tunnel interval count; the maximum caps the spacing when a span
     * is too short for two intervals.
     */
    static final double MINIMUM_TUNNEL_SPACING = 12.0D;
    static final double MAXIMUM_TUNNEL_SPACING = 16.0D;
    /**
     * Also the tunnel length below which a single centred light is used, and the smallest span
     * used to lay out longer tunnels.
     */
    static final double TERMINAL_CLEARANCE = 12.0D;

    /**
     * Margin kept clear at each tunnel mouth before the wall lights are spaced.
     */
    private static final double TUNNEL_PORTAL_INSET = 2.0D;
    /**
     * A candidate closer than this to the last appended anchor is dropped. It is also the margin a
     * surface run's last post keeps from the run end, and the length a bridge needs for a second
     * post.
     */
    private static final double MINIMUM_DISTINCT_ANCHOR_GAP = 4.0D;

    private OwnedRoadLightingPlanner() {
    }

    static List<Anchor> plan(long worldSeed, String roadId, List<RoadSegment> source) {
        if (roadId == null || roadId.isBlank() || source == null) {
            throw new IllegalArgumentException("Road lighting requires an id and segment list");
        }

        // Only segments carrying this id count, so a list covering several roads can be passed in;
        // ordinal order sets travel direction and distance.
        List<RoadSegment> segments = source.stream()
                .filter(segment -> roadId.equals(segment.roadId()))
                .sorted(Comparator.comparingInt(RoadSegment::ordinal))
                .toList();
        if (segments.isEmpty()) {
            return List.of();
        }

        MeasuredRoad road = new MeasuredRoad(segments);
        ArrayList<Anchor> anchors = new ArrayList<>();
        // Advanced for every anchor built, including those appendDistinct drops.
        int sequence = 0;
        for (int runStart = 0; runStart < segments.size();) {
            RoadPassage passage = segments.get(runStart).passage();
            int runEnd = runStart + 1;
            // runEnd is exclusive: a run covers runStart to runEnd - 1.
            while (runEnd < segments.size() && segments.get(runEnd).passage() == passage) {
                runEnd++;
            }
            double startDistance = road.startDistance(runStart);
            double endDistance = road.endDistance(runEnd - 1);
            if (passage == RoadPassage.TUNNEL) {
                sequence = appendTunnelRun(
                        worldSeed, roadId, road, anchors, sequence, startDistance, endDistance);
            } else if (passage == RoadPassage.BRIDGE) {
                sequence = appendBridgeRun(
                        worldSeed, roadId, road, anchors, sequence, startDistance, endDistance);
            } else {
                // The flags mark whether this run touches the road's first or last segment, so the
                // road ends count as gap boundaries for fill posts.
                sequence = appendSurfaceRun(
                        worldSeed,
                        roadId,
                        road,
                        anchors,
                        sequence,
                        startDistance,
                        endDistance,
                        runStart == 0,
                        runEnd == segments.size());
            }
            runStart = runEnd;
        }

        // Surface runs append their fill posts after their regular posts, so the list is not in
        // distance order until sorted here.
        anchors.sort(Comparator.comparingDouble(Anchor::distanceAlong));
        double totalLength = road.totalLength();
        // Example: on a 100-block road, anchors from 12 to 88 inclusive are kept.
        return anchors.stream()
                .filter(anchor -> anchor.distanceAlong() >= TERMINAL_CLEARANCE)
                .filter(anchor -> totalLength - anchor.distanceAlong() >= TERMINAL_CLEARANCE)
                .toList();
    }

    private static int appendSurfaceRun(
            long seed,
            String roadId,
            MeasuredRoad road,
            List<Anchor> output,
            int sequence,
            double start,
            double end,
            boolean roadStart,
            boolean roadEnd
    ) {
        // primary holds the regular post positions plus the road start and end when this run
        // touches them; the road ends are only gap boundaries and are never emitted as anchors.
        ArrayList<Double> primary = new ArrayList<>();
        if (roadStart) {
            primary.add(start);
        }
        double cursor = start + surfaceSpacing(seed, roadId, sequence);
        // Stops once a post would fall within 4 blocks of the run end.
        while (cursor < end - MINIMUM_DISTINCT_ANCHOR_GAP) {
            primary.add(cursor);
            // sequence++ hands the current value to the anchor, and appendDistinct returns that
            // value plus one, so sequence advances by exactly one either way.
            sequence = appendDistinct(
                    output, road.anchor(cursor, sequence++, Kind.SURFACE_POST, seed, roadId));
            cursor += surfaceSpacing(seed, roadId, sequence);
        }
        if (roadEnd) {
            primary.add(end);
        }

        // Example: with the run starting at the road start (0), spacings 30 then 40 and end 100,
        // primary is 0, 30, 70, 100; only the 30-to-70 gap reaches 40, so a fill post goes at 50.
        for (int index = 1; index < primary.size(); index++) {
            double first = primary.get(index - 1);
            double second = primary.get(index);
            if (second - first >= 40.0D) {
                double midpoint = (first + second) * 0.5D;
                sequence = appendDistinct(
                        output, road.anchor(midpoint, sequence++, Kind.FOREST_POST, seed, roadId));
            }
        }
        return sequence;
    }

    private static int appendBridgeRun(
            long seed,
            String roadId,
            MeasuredRoad road,
            List<Anchor> output,
            int sequence,
            double start,
            double end
    ) {
        // The start post is dropped if the previous run's last anchor lies within 4 blocks.
        sequence = appendDistinct(
                output, road.anchor(start, sequence++, Kind.BRIDGE_POST, seed, roadId));
        // A bridge run shorter than 4 blocks gets only its start post.
        if (end - start >= MINIMUM_DISTINCT_ANCHOR_GAP) {
            sequence = appendDistinct(
                    output, road.anchor(end, sequence++, Kind.BRIDGE_POST, seed, roadId));
        }
        return sequence;
    }

    private static int appendTunnelRun(
            long seed,
            String roadId,
            MeasuredRoad road,
            List<Anchor> output,
            int sequence,
            double start,
            double end
    ) {
        double length = end - start;
        // The sequence++ has already advanced the counter, so appendDistinct's return value is not
        // needed here.
        if (length < TERMINAL_CLEARANCE) {
            appendDistinct(
                    output, road.anchor((start + end) * 0.5D, sequence++, Kind.TUNNEL_WALL, seed, roadId));
            return sequence;
        }

        // Example: length 27 gives span 23, 1 interval and spacing capped at 16, so lights fall
        // 5.5 and 21.5 from the start; length 40 gives span 36 and 3 intervals of 12, so lights
        // fall 2, 14, 26 and 38 from the start.
        double preferredSpan = Math.max(TERMINAL_CLEARANCE, length - 2.0D * TUNNEL_PORTAL_INSET);
        int intervals = Math.max(1, (int) Math.floor(preferredSpan / MINIMUM_TUNNEL_SPACING));
        double actualSpacing = Math.min(MAXIMUM_TUNNEL_SPACING, preferredSpan / intervals);
        double occupiedSpan = actualSpacing * intervals;
        // Centres the occupied span so both portals get equal margins.
        double first = start + (length - occupiedSpan) * 0.5D;
        for (int interval = 0; interval <= intervals; interval++) {
            double cursor = first + actualSpacing * interval;
            sequence = appendDistinct(output, road.anchor(cursor, sequence++, Kind.TUNNEL_WALL, seed, roadId));
        }
        return sequence;
    }

    private static int appendDistinct(List<Anchor> output, Anchor candidate) {
        // Only the last appended entry is compared, not the nearest one; fill posts are therefore
        // checked against the previous fill post or the run's last regular post.
        if (!output.isEmpty()
                && Math.abs(output.getLast().distanceAlong() - candidate.distanceAlong()) < MINIMUM_DISTINCT_ANCHOR_GAP) {
            return candidate.sequence() + 1;
        }
        output.add(candidate);
        return candidate.sequence() + 1;
    }

    /**
     * Deterministic: the same seed, road id and sequence always give the same spacing.
     */
    private static double surfaceSpacing(long seed, String roadId, int sequence) {
        long hash = mix(seed
                ^ roadId.hashCode() * 0x9E3779B97F4A7C15L
                ^ sequence * -4417276706812531889L);
        // The top 53 bits of the hash, scaled by 2^-53, give a value in [0, 1), so the spacing is
        // at least 28 and below 44.
        double unit = (hash >>> 11) * 0x1.0p-53D;
        return MINIMUM_SURFACE_SPACING + unit * (MAXIMUM_SURFACE_SPACING - MINIMUM_SURFACE_SPACING);
    }

    /**
     * Xor-shift and multiply steps make small input changes alter many output bits.
     */
    private static long mix(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    enum Kind {
        SURFACE_POST,
        FOREST_POST,
        TUNNEL_WALL,
        BRIDGE_POST
    }

    record Anchor(
            String roadId,
            int sequence,
            double distanceAlong,
            RoadPoint center,
            double tangentX,
            double tangentZ,
            double rightX,
            double rightZ,
            double halfWidth,
            int sideSign,
            Kind kind
    ) {
        /**
         * The side must be exactly -1 or 1, and the half width must be positive and finite.
         */
        Anchor {
            if (roadId == null || roadId.isBlank() || center == null || kind == null) {
                throw new IllegalArgumentException("Road-light anchor identity must be present");
            }
            if (sequence < 0
                    || !Double.isFinite(distanceAlong)
                    || distanceAlong < 0.0D
                    || !Double.isFinite(halfWidth)
                    || halfWidth <= 0.0D
                    || sideSign != -1 && sideSign != 1) {
                throw new IllegalArgumentException("Road-light anchor geometry is invalid");
            }
        }
    }

    /**
     * Stores each segment's cumulative start distance in ordinal order; the lengths are XZ only
     * and ignore Y.
     */
    private static final class MeasuredRoad {
        private final List<RoadSegment> segments;
        private final double[] starts;
        private final double totalLength;

        private MeasuredRoad(List<RoadSegment> segments) {
            this.segments = segments;
            this.starts = new double[segments.size()];
            double distance = 0.0D;
            for (int index = 0; index < segments.size(); index++) {
                starts[index] = distance;
                distance += Math.sqrt(segments.get(index).lengthSquaredXZ());
            }
            this.totalLength = distance;
        }

        private double startDistance(int index) {
            return starts[index];
        }

        private double endDistance(int index) {
            return starts[index] + Math.sqrt(segments.get(index).lengthSquaredXZ());
        }

        private double totalLength() {
            return totalLength;
        }

        private Anchor anchor(
                double requestedDistance,
                int sequence,
                Kind kind,
                long seed,
                String roadId
        ) {
            // The distance is clamped to the road; the first segment whose end reaches it is used,
            // so a distance at a shared endpoint resolves to the earlier segment.
            double distance = Math.max(0.0D, Math.min(totalLength, requestedDistance));
            int index = segments.size() - 1;
            for (int candidate = 0; candidate < segments.size(); candidate++) {
                if (distance <= endDistance(candidate) + 0.00000001D) {
                    index = candidate;
                    break;
                }
            }

            RoadSegment segment = segments.get(index);
            double length = Math.sqrt(segment.lengthSquaredXZ());
            double t = length <= 0.00000001D
                    ? 0.0D
                    : (distance - starts[index]) / length;
            t = Math.max(0.0D, Math.min(1.0D, t));
            double dx = segment.to().x() - segment.from().x();
            double dy = segment.to().y() - segment.from().y();
            double dz = segment.to().z() - segment.from().z();
            // The right vector (-tangentZ, tangentX) is the tangent turned a quarter turn in XZ.
            double tangentX = dx / length;
            double tangentZ = dz / length;
            // Since + binds tighter than &, the parity of mix plus sequence picks the side:
            // consecutive sequence numbers alternate, and the mixed seed and road id decide which
            // side sequence 0 takes.
            int side = (mix(seed ^ roadId.hashCode()) + sequence & 1L) == 0L ? -1 : 1;
            return new Anchor(
                    roadId,
                    sequence,
                    distance,
                    new RoadPoint(
                            segment.from().x() + dx * t,
                            segment.from().y() + dy * t,
                            segment.from().z() + dz * t),
                    tangentX,
                    tangentZ,
                    -tangentZ,
                    tangentX,
                    segment.halfWidth(),
                    side,
                    kind);
        }
    }
}
