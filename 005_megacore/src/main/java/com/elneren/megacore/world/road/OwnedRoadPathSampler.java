/*
 * Measures one logical road as a continuous polyline and converts between world positions and
 * horizontal distance along it. The constructor picks the road's segments out of a shared list,
 * orders them by ordinal, checks that each one joins the next, and records each segment's start
 * distance, length and unit XZ tangent. locate projects a witness access point onto every segment
 * and keeps the best match, which gives its distance along the road. sampleAt turns a distance
 * back into an access point, and sampleRelative chains the two to step a signed offset from a
 * witness.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

final class OwnedRoadPathSampler {
    /**
     * Tolerance for comparing distances and squared distances; a request up to 1e-8 past either
     * end of the road is still clamped onto it.
     */
    private static final double EPSILON = 1.0E-8D;
    /**
     * Squared 3D gap allowed between one segment's end and the next segment's start, so a joint
     * may be off by up to 0.001 in total.
     */
    private static final double JOINT_EPSILON_SQUARED = 1.0E-6D;

    private final String roadId;
    private final List<MeasuredSegment> segments;
    /**
     * Holds only this road's segments, sorted by ordinal, not the full list passed in.
     */
    private final List<RoadSegment> source;
    private final double totalLength;

    OwnedRoadPathSampler(String roadId, List<RoadSegment> source) {
        if (roadId == null || roadId.isBlank() || source == null) {
            throw new IllegalArgumentException("Road path requires an id and segment list");
        }
        // Segments of other roads are dropped here, so the caller may pass a list holding many
        // roads.
        List<RoadSegment> road = source.stream()
                .filter(candidate -> roadId.equals(candidate.roadId()))
                .sorted(Comparator.comparingInt(RoadSegment::ordinal))
                .toList();
        if (road.isEmpty()) {
            throw new IllegalArgumentException("Road path must contain its logical road");
        }
        ArrayList<MeasuredSegment> measured = new ArrayList<>(road.size());
        double distance = 0.0D;
        RoadSegment previous = null;
        for (RoadSegment segment : road) {
            // Ordinals must step by exactly one, so a gap such as 4 then 6, or a repeated ordinal,
            // is rejected, as is a start farther than the joint tolerance from the previous end.
            if (previous != null && (segment.ordinal() != previous.ordinal() + 1
                    || distanceSquared(previous.to(), segment.from()) > JOINT_EPSILON_SQUARED)) {
                throw new IllegalArgumentException("Road path must be one continuous ordinal polyline");
            }
            // Length comes from lengthSquaredXZ, the same measure project divides by, so distances
            // along the road and projection fractions stay on one scale.
            double length = Math.sqrt(segment.lengthSquaredXZ());
            // Each segment starts where the running distance stood: for lengths 3 and 4 the start
            // distances are 0 and 3, and the total is 7.
            measured.add(new MeasuredSegment(segment, distance, length));
            distance += length;
            previous = segment;
        }
        this.roadId = roadId;
        this.segments = List.copyOf(measured);
        this.source = List.copyOf(road);
        this.totalLength = distance;
    }

    List<RoadSegment> segments() {
        return source;
    }

    double totalLength() {
        return totalLength;
    }

    /**
     * Returns empty for a null witness or one on another road; otherwise every segment is tried
     * and better picks the winner.
     */
    Optional<Sample> locate(RoadAccessPoint witness) {
        if (witness == null || !roadId.equals(witness.roadId())) {
            return Optional.empty();
        }
        MeasuredProjection best = null;
        for (MeasuredSegment measured : segments) {
            Projection projection = project(measured.segment(), witness.center());
            // Dot product of the segment and witness tangents, used only to break ties in favour
            // of the segment pointing the same way as the witness.
            double alignment = measured.tangentX() * witness.tangentX()
                    + measured.tangentZ() * witness.tangentZ();
            boolean samePassage = measured.segment().passage() == witness.passage();
            // Distance along the road is the segment start plus the projected fraction of its
            // length, e.g. start 3, length 4 and fraction 0.5 give 5.
            MeasuredProjection candidate = new MeasuredProjection(
                    measured,
                    projection,
                    measured.startDistance() + projection.fraction() * measured.length(),
                    samePassage,
                    alignment);
            if (better(candidate, best)) {
                best = candidate;
            }
        }
        if (best == null) {
            return Optional.empty();
        }
        // The returned point lies on the road, and its lateral distance is the horizontal gap from
        // the witness centre to that point.
        return Optional.of(new Sample(best.distanceAlong(), access(best.segment(),
                best.projection().fraction(),
                best.projection().distance())));
    }

    /**
     * The offset is signed, and a result beyond either end of the road yields empty rather than a
     * clamped sample.
     */
    Optional<Sample> sampleRelative(RoadAccessPoint witness, double offset) {
        if (!Double.isFinite(offset)) {
            throw new IllegalArgumentException("Road path offset must be finite");
        }
        Optional<Sample> located = locate(witness);
        return located.isEmpty() ? Optional.empty() : sampleAt(located.get().distanceAlong() + offset);
    }

    Optional<Sample> sampleAt(double requestedDistance) {
        if (!Double.isFinite(requestedDistance)) {
            throw new IllegalArgumentException("Road path distance must be finite");
        }
        // Requests outside [0, totalLength] by more than EPSILON are empty; requests within that
        // tolerance are clamped onto the ends below.
        if (requestedDistance < -EPSILON || requestedDistance > totalLength + EPSILON) {
            return Optional.empty();
        }
        double distance = Math.max(0.0D, Math.min(totalLength, requestedDistance));
        // Defaults to the last segment, so a distance at the very end, which no segment end
        // exceeds, still gets a segment.
        MeasuredSegment selected = segments.getLast();
        for (int index = 0; index < segments.size(); index++) {
            MeasuredSegment candidate = segments.get(index);
            double end = candidate.startDistance() + candidate.length();
            // A distance exactly on a joint belongs to the following segment: with lengths 3 and
            // 4, distance 3 fails 3 < 3 - EPSILON and selects the second segment at fraction 0.
            if (distance < end - EPSILON || index == segments.size() - 1) {
                selected = candidate;
                break;
            }
        }
        double fraction = (distance - selected.startDistance()) / selected.length();
        fraction = Math.max(0.0D, Math.min(1.0D, fraction));
        // A sample taken by distance lies on the centreline, so its lateral distance is zero.
        return Optional.of(new Sample(distance, access(selected, fraction, 0.0D)));
    }

    /**
     * The nearer projection wins unless the squared distances differ by at most EPSILON; then the
     * segment sharing the witness's passage wins, and after that the one better aligned by more
     * than EPSILON. A full tie keeps the earlier segment.
     */
    private static boolean better(MeasuredProjection candidate, MeasuredProjection current) {
        if (current == null) {
            return true;
        }
        double difference = candidate.projection().distanceSquared()
                - current.projection().distanceSquared();
        if (difference < -EPSILON) {
            return true;
        }
        if (Math.abs(difference) > EPSILON) {
            return false;
        }
        if (candidate.samePassage() != current.samePassage()) {
            return candidate.samePassage();
        }
        return candidate.alignment() > current.alignment() + EPSILON;
    }

    /**
     * Projects in the XZ plane only; the returned point's y is interpolated along the segment, not
     * taken from the input point.
     */
    private static Projection project(RoadSegment segment, RoadPoint point) {
        double dx = segment.to().x() - segment.from().x();
        double dy = segment.to().y() - segment.from().y();
        double dz = segment.to().z() - segment.from().z();
        double fraction = ((point.x() - segment.from().x()) * dx
                + (point.z() - segment.from().z()) * dz)
                / segment.lengthSquaredXZ();
        // Clamping makes a point beyond an end project onto that endpoint, so each segment is
        // measured by the distance to its nearest point.
        fraction = Math.max(0.0D, Math.min(1.0D, fraction));
        RoadPoint projected = new RoadPoint(
                segment.from().x() + dx * fraction,
                segment.from().y() + dy * fraction,
                segment.from().z() + dz * fraction);
        double offsetX = point.x() - projected.x();
        double offsetZ = point.z() - projected.z();
        // Both plain and squared horizontal distances are kept: better compares the squares, and
        // locate reports the plain distance.
        double squared = offsetX * offsetX + offsetZ * offsetZ;
        return new Projection(fraction, Math.sqrt(squared), squared);
    }

    /**
     * Builds an access point at the given fraction of the segment, passing the unit tangent and
     * its XZ perpendicular (-tangentZ, tangentX) along with the segment's road id, tier, half
     * width and passage.
     */
    private static RoadAccessPoint access(
            MeasuredSegment measured,
            double fraction,
            double lateralDistance
    ) {
        RoadSegment segment = measured.segment();
        double dx = segment.to().x() - segment.from().x();
        double dy = segment.to().y() - segment.from().y();
        double dz = segment.to().z() - segment.from().z();
        return new RoadAccessPoint(
                segment.roadId(),
                segment.tier(),
                new RoadPoint(
                        segment.from().x() + dx * fraction,
                        segment.from().y() + dy * fraction,
                        segment.from().z() + dz * fraction),
                measured.tangentX(),
                measured.tangentZ(),
                -measured.tangentZ(),
                measured.tangentX(),
                segment.halfWidth(),
                lateralDistance,
                segment.passage());
    }

    /**
     * Full 3D squared distance, used only by the joint check, so a vertical step at a joint is
     * rejected as well.
     */
    private static double distanceSquared(RoadPoint first, RoadPoint second) {
        double dx = first.x() - second.x();
        double dy = first.y() - second.y();
        double dz = first.z() - second.z();
        return dx * dx + dy * dy + dz * dz;
    }

    record Sample(double distanceAlong, RoadAccessPoint access) {
        Sample {
            if (!Double.isFinite(distanceAlong) || distanceAlong < 0.0D || access == null) {
                throw new IllegalArgumentException("Measured road sample must be present and bounded");
            }
        }
    }

    private record MeasuredSegment(
            RoadSegment segment,
            double startDistance,
            double length,
            double tangentX,
            double tangentZ
    ) {
        /**
         * Derives the unit XZ tangent by dividing the segment's x and z deltas by its length.
         */
        private MeasuredSegment(RoadSegment segment, double startDistance, double length) {
            this(segment, startDistance, length,
                    (segment.to().x() - segment.from().x()) / length,
                    (segment.to().z() - segment.from().z()) / length);
        }
    }

    private record Projection(double fraction, double distance, double distanceSquared) {
    }

    private record MeasuredProjection(
            MeasuredSegment segment,
            Projection projection,
            double distanceAlong,
            boolean samePassage,
            double alignment
    ) {
    }
}
