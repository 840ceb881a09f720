/*
 * Pulls lower-priority road polylines onto the already-normalized geometry of higher-priority
 * roads where they run alongside them, so shared stretches coincide instead of running as
 * near-duplicates. normalize groups the input into connected roads, orders them by priority and
 * then id, and passes each road through every earlier road in turn; the earlier road acts as a
 * trunk whose output is already final. For each pair, road vertices are matched to nearby
 * same-passage trunk points, closed wide lenses are resampled onto the trunk, qualifying shared
 * runs are snapped, and the outcome is classified into a result and reason that can be traced.
 * Only vertex positions change; each segment keeps its road id, tier, ordinal, half width and
 * passage.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class OwnedRoadCorridorNormalizer {
    /**
     * Largest trunk distance for the matched vertex at a touched road end of a terminal run; also
     * the distance beyond which a vertex between two tight anchors counts as having left the
     * corridor.
     */
    static final double PARALLEL_LINK_DISTANCE = 6.2D;
    /**
     * Search radius for direction-compatible matches, and the distance under which an unchanged
     * road counts as near its trunk in the passage-mismatch check.
     */
    static final double MAXIMUM_TRUNK_SNAP_DISTANCE = 12.4D;
    /**
     * Tight radius for the direction-free fallback match, lens anchors, interior junction anchors
     * and the road-end checks that tell a branch from a detour.
     */
    static final double MAXIMUM_INTERIOR_JUNCTION_DISTANCE = 3.1D;
    /**
     * Minimum path length of a run touching neither or both road ends; its trunk span must then
     * reach 70 percent of it, 25.2.
     */
    static final double MINIMUM_PARALLEL_RUN = 36.0D;
    /**
     * Minimum path length of a run touching exactly one road end; its trunk span must then reach
     * 16.8.
     */
    static final double MINIMUM_TERMINAL_CONVERGENCE = 24.0D;
    /**
     * Wide lens limits scale with the planner grid step: road path between anchors, trunk span
     * between their projections, and the largest trunk distance of any interior vertex.
     */
    static final double MINIMUM_WIDE_LENS_RUN = OwnedRoadRoutePlanner.GRID_STEP * 6.0D;
    static final double MINIMUM_WIDE_LENS_TRUNK_SPAN = OwnedRoadRoutePlanner.GRID_STEP * 3.0D;
    static final double MAXIMUM_WIDE_LENS_SEPARATION = OwnedRoadRoutePlanner.GRID_STEP * 2.0D;

    /**
     * Minimum absolute dot product of the vertex direction and a trunk segment direction; the
     * absolute value lets trunks drawn the opposite way match.
     */
    private static final double MINIMUM_PARALLEL_DOT = 0.819D;
    /**
     * Rejects runs that advance along the road while their projections stay near one spot on the
     * trunk.
     */
    private static final double MINIMUM_PROJECTED_FRACTION = 0.70D;
    /**
     * Serves both squared distances, as in the connectivity and zero-length checks, and plain
     * lengths and along positions.
     */
    private static final double EPSILON = 1.0E-8D;

    private OwnedRoadCorridorNormalizer() {
    }

    static List<RoadSegment> normalize(List<RoadSegment> segments) {
        return normalize(segments, null);
    }

    /**
     * Returns every input segment, grouped by road in priority order rather than input order.
     * Throws IllegalArgumentException for a null list or entry, non-contiguous ordinals, or a road
     * whose segments do not connect.
     */
    static List<RoadSegment> normalize(List<RoadSegment> segments, OwnedRoadTrace.Attempt trace) {
        if (segments == null || segments.stream().anyMatch(java.util.Objects::isNull)) {
            throw new IllegalArgumentException("Road corridor segments must be a present null-free list");
        }
        // With fewer than two segments there is no pair of roads, so the list is returned without
        // ordinal or connectivity checks.
        if (segments.size() < 2) {
            return List.copyOf(segments);
        }

        Map<String, List<RoadSegment>> roads = groupCompleteRoads(segments);
        // The exact id owned:spawn:through sorts first, ids starting with owned:poi: last, all
        // others between, ties by string order; mayOwnCorridor uses the same order.
        List<String> roadIds = roads.keySet().stream()
                .sorted(Comparator
                        .comparingInt(OwnedRoadCorridorNormalizer::roadPriority)
                        .thenComparing(Comparator.naturalOrder()))
                .toList();

        Map<String, List<RoadSegment>> normalized = new LinkedHashMap<>();
        for (int index = 0; index < roadIds.size(); index++) {
            String roadId = roadIds.get(index);
            List<RoadSegment> road = roads.get(roadId);
            // Walks earlier roads from the nearest back to the first, feeding each pass's output
            // into the next, so the last snap applied comes from the highest-priority trunk.
            // Trunks are read from normalized, so they carry their own already-moved geometry.
            for (int trunkIndex = index - 1; trunkIndex >= 0; trunkIndex--) {
                String trunkRoadId = roadIds.get(trunkIndex);
                // Two owned:poi: roads never snap to each other; such a pair is traced only when
                // the trace is scoped to this road id, while other pairs are traced for every
                // road.
                if (isInterestPointRoad(roadId) && isInterestPointRoad(trunkRoadId)) {
                    if (trace != null && roadId.equals(trace.context().roadId())) {
                        traceDecision(trace, roadId, trunkRoadId, road,
                                preservedDecision(road, normalized.get(trunkRoadId), 0,
                                        OwnedRoadTrace.ReasonCode.IMMUTABLE_BACKBONE_ONLY,
                                        OwnedRoadTrace.ResultCode.PRESERVED));
                    }
                    continue;
                }
                SnapDecision decision = snapStableSharedRuns(road,
                        normalized.get(trunkRoadId));
                traceDecision(trace, roadId, trunkRoadId, road, decision);
                road = decision.segments();
            }
            normalized.put(roadId, road);
        }

        var result = new ArrayList<RoadSegment>(segments.size());
        for (String roadId : roadIds) {
            result.addAll(normalized.get(roadId));
        }
        return List.copyOf(result);
    }

    /**
     * Groups segments by road id in first-seen order and sorts each road by ordinal. Gaps or
     * duplicates such as 4, 5, 7 or 4, 4 throw, as does a segment starting more than the tolerance
     * away from where the previous one ended; only x and z are compared, so height steps pass.
     */
    private static Map<String, List<RoadSegment>> groupCompleteRoads(List<RoadSegment> segments) {
        Map<String, ArrayList<RoadSegment>> mutable = new LinkedHashMap<>();
        for (RoadSegment segment : segments) {
            mutable.computeIfAbsent(segment.roadId(), ignored -> new ArrayList<>()).add(segment);
        }
        Map<String, List<RoadSegment>> result = new LinkedHashMap<>();
        for (Map.Entry<String, ArrayList<RoadSegment>> entry : mutable.entrySet()) {
            entry.getValue().sort(Comparator.comparingInt(RoadSegment::ordinal));
            List<RoadSegment> road = entry.getValue();
            for (int index = 0; index < road.size(); index++) {
                if (road.get(index).ordinal() != road.getFirst().ordinal() + index) {
                    throw new IllegalArgumentException(
                            "Road corridor input must contain contiguous ordinals: " + entry.getKey());
                }
                if (index > 0 && horizontalDistanceSquared(road.get(index - 1).to(),
                        road.get(index).from()) > EPSILON) {
                    throw new IllegalArgumentException(
                            "Road corridor input must contain complete connected roads: " + entry.getKey());
                }
            }
            result.put(entry.getKey(), List.copyOf(road));
        }
        return result;
    }

    /**
     * True when candidateRoadId precedes roadId in normalize's order, meaning it would act as a
     * trunk for roadId; two owned:poi: roads never qualify. An ordinary road owns an owned:poi:
     * road, and between two ordinary roads the smaller id owns.
     */
    static boolean mayOwnCorridor(String candidateRoadId, String roadId) {
        if (isInterestPointRoad(candidateRoadId) && isInterestPointRoad(roadId)) {
            return false;
        }
        int priorityComparison = Integer.compare(roadPriority(candidateRoadId), roadPriority(roadId));
        return priorityComparison < 0
                || priorityComparison == 0
                && candidateRoadId.compareTo(roadId) < 0;
    }

    private static boolean isInterestPointRoad(String roadId) { return roadId.startsWith("owned:poi:"); }

    private static int roadPriority(String roadId) {
        if ("owned:spawn:through".equals(roadId)) {
            return 0;
        }
        return roadId.startsWith("owned:poi:") ? 2 : 1;
    }

    /**
     * Snaps one road onto one trunk and reports the outcome. matchedVertices counts every vertex
     * with any match, whether or not it ends up in a qualifying run.
     */
    private static SnapDecision snapStableSharedRuns(List<RoadSegment> road, List<RoadSegment> trunk) {
        List<RoadPoint> original = vertices(road);
        var matches = new ArrayList<ParallelProjection>(original.size());
        int matchedVertices = 0;
        // Looks for a direction-compatible trunk segment within the snap radius first and falls
        // back to any same-passage segment only inside the tight radius, so a perpendicular trunk
        // matches only when very close.
        for (int index = 0; index < original.size(); index++) {
            double[] direction = directionAtVertex(original, index);
            RoadPassage passage = passageAtVertex(road, index);
            var match = nearestParallel(original.get(index), direction, passage, trunk,
                    MAXIMUM_TRUNK_SNAP_DISTANCE);
            if (match == null) {
                match = nearestCompatible(original.get(index), passage,
                        trunk, MAXIMUM_INTERIOR_JUNCTION_DISTANCE);
            }
            matches.add(match);
            if (match != null) {
                matchedVertices++;
            }
        }
        // Lens resampling writes into adjusted, while run snaps use projections taken from the
        // unmoved vertices and overwrite lens output at the same indices.
        var adjusted = new ArrayList<>(original);
        snapClosedWideLenses(road, trunk, original, matches, adjusted);
        var snap = new boolean[original.size()];
        var junctionAnchors = new ArrayList<List<Double>>();
        var mergeReason = OwnedRoadTrace.ReasonCode.PARALLEL_RUN;
        int runStart = -1;
        // Iterates one past the end so a run still open at the last vertex is closed by the null
        // sentinel.
        for (int index = 0; index <= matches.size(); index++) {
            var match = index < matches.size() ? matches.get(index) : null;
            if (match != null && runStart < 0) {
                runStart = index;
            }
            if (match == null && runStart >= 0) {
                int runEnd = index - 1;
                if (qualifiesAsSharedRun(road, trunk, original, matches, runStart, runEnd)) {
                    boolean touchesStart = runStart == 0;
                    boolean touchesEnd = runEnd == original.size() - 1;
                    // An interior run makes the reason FORK_REJOIN for the whole road; a run
                    // touching exactly one end gives TERMINAL_CONVERGENCE unless an interior run
                    // was seen; a run touching both ends keeps the current reason.
                    if (!touchesStart && !touchesEnd) {
                        mergeReason = OwnedRoadTrace.ReasonCode.FORK_REJOIN;
                    } else if ((touchesStart ^ touchesEnd)
                            && mergeReason != OwnedRoadTrace.ReasonCode.FORK_REJOIN) {
                        mergeReason = OwnedRoadTrace.ReasonCode.TERMINAL_CONVERGENCE;
                    }
                    junctionAnchors.add(point(original.get(runStart)));
                    if (runEnd != runStart) {
                        junctionAnchors.add(point(original.get(runEnd)));
                    }
                    // Run boundaries inside the road stay put as the points where the road leaves
                    // and rejoins the trunk, while a boundary at a road end is snapped. In a
                    // 10-vertex road, run 0 to 4 moves vertices 0 to 3, run 3 to 6 moves 4 and 5,
                    // and run 0 to 9 moves all.
                    int firstSnap = touchesStart && !touchesEnd ? runStart : runStart + 1;
                    int lastSnap = touchesEnd && !touchesStart ? runEnd : runEnd - 1;
                    if (touchesStart && touchesEnd) {
                        firstSnap = runStart;
                        lastSnap = runEnd;
                    }
                    // owned:poi: roads keep their first and last vertices in place even when a run
                    // touches them.
                    if (road.getFirst().roadId().startsWith("owned:poi:")) {
                        firstSnap = Math.max(firstSnap, 1);
                        lastSnap = Math.min(lastSnap, original.size() - 2);
                    }
                    for (int mark = firstSnap; mark <= lastSnap; mark++) {
                        snap[mark] = true;
                    }
                }
                runStart = -1;
            }
        }

        for (int index = 0; index < adjusted.size(); index++) {
            if (snap[index]) {
                adjusted.set(index, matches.get(index).point());
            }
        }

        // Reject snaps that would collapse a segment to zero horizontal length.
        for (int index = 0; index < road.size(); index++) {
            if (horizontalDistanceSquared(adjusted.get(index), adjusted.get(index + 1)) <= EPSILON) {
                return preservedDecision(road, trunk, matchedVertices,
                        OwnedRoadTrace.ReasonCode.NO_COMPATIBLE_RUN,
                        OwnedRoadTrace.ResultCode.REJECTED);
            }
        }
        // Rebuilds segments from consecutive adjusted vertices, copying every other attribute from
        // the source segment.
        var result = new ArrayList<RoadSegment>(road.size());
        for (int index = 0; index < road.size(); index++) {
            RoadSegment source = road.get(index);
            result.add(new RoadSegment(source.roadId(), source.tier(), source.ordinal(),
                    adjusted.get(index), adjusted.get(index + 1), source.halfWidth(), source.passage()));
        }
        List<RoadSegment> normalized = List.copyOf(result);
        // Equal hashes mean snapping and lens resampling moved nothing, so the road is classified
        // as unchanged instead of merged.
        if (OwnedRoadTrace.geometryHash(road).equals(OwnedRoadTrace.geometryHash(normalized))) {
            return preservedDecision(road, trunk, matchedVertices, null, null);
        }
        // A change made only by lens resampling keeps the default PARALLEL_RUN reason.
        return new SnapDecision(normalized, OwnedRoadTrace.ResultCode.MERGED, mergeReason,
                List.copyOf(junctionAnchors), matchedVertices, true);
    }

    /**
     * Classifies a road left unchanged. A forced reason is returned as given without looking at
     * the trunk. Otherwise, in order: a nearby road sharing no passage with the trunk is REJECTED
     * as PASSAGE_MISMATCH, a horizontal crossing is CROSSING, a road with matched vertices is
     * ONE_SIDED_BRANCH or LEGITIMATE_DETOUR, and anything else is NO_COMPATIBLE_RUN.
     */
    private static SnapDecision preservedDecision(List<RoadSegment> road, List<RoadSegment> trunk,
            int matchedVertices, OwnedRoadTrace.ReasonCode forcedReason,
            OwnedRoadTrace.ResultCode forcedResult) {
        if (forcedReason != null) {
            return new SnapDecision(road, forcedResult, forcedReason, List.of(), matchedVertices, true);
        }
        boolean nearby = minimumDistance(road, trunk) <= MAXIMUM_TRUNK_SNAP_DISTANCE;
        boolean sharedPassage = road.stream().anyMatch(segment -> trunk.stream()
                .anyMatch(candidate -> candidate.passage() == segment.passage()));
        if (nearby && !sharedPassage) {
            return new SnapDecision(road, OwnedRoadTrace.ResultCode.REJECTED,
                    OwnedRoadTrace.ReasonCode.PASSAGE_MISMATCH, List.of(), matchedVertices, true);
        }
        if (intersects(road, trunk)) {
            return new SnapDecision(road, OwnedRoadTrace.ResultCode.PRESERVED,
                    OwnedRoadTrace.ReasonCode.CROSSING, List.of(), matchedVertices, true);
        }
        // Exactly one road end within the tight radius of a same-passage trunk segment gives
        // ONE_SIDED_BRANCH; both or neither gives LEGITIMATE_DETOUR.
        if (matchedVertices > 0) {
            boolean start = nearestDistance(road.getFirst().from(), road.getFirst().passage(), trunk)
                    <= MAXIMUM_INTERIOR_JUNCTION_DISTANCE;
            boolean end = nearestDistance(road.getLast().to(), road.getLast().passage(), trunk)
                    <= MAXIMUM_INTERIOR_JUNCTION_DISTANCE;
            return new SnapDecision(road, OwnedRoadTrace.ResultCode.PRESERVED,
                    start ^ end ? OwnedRoadTrace.ReasonCode.ONE_SIDED_BRANCH
                            : OwnedRoadTrace.ReasonCode.LEGITIMATE_DETOUR,
                    List.of(), matchedVertices, true);
        }
        // The only non-relevant decision, which traceDecision sends to the detail channel instead
        // of as an event.
        return new SnapDecision(road, OwnedRoadTrace.ResultCode.PRESERVED,
                OwnedRoadTrace.ReasonCode.NO_COMPATIBLE_RUN, List.of(), 0, false);
    }

    /**
     * Records input and output hashes, segment counts, matched vertices and junction anchors for
     * one road and trunk pair; without a trace it does nothing.
     */
    private static void traceDecision(OwnedRoadTrace.Attempt trace, String roadId,
            String trunkRoadId, List<RoadSegment> input, SnapDecision decision) {
        if (trace == null) {
            return;
        }
        var attributes = new LinkedHashMap<String, Object>();
        attributes.put("inputRoadId", roadId);
        attributes.put("trunkRoadId", trunkRoadId);
        attributes.put("inputGeometryHash", OwnedRoadTrace.geometryHash(input));
        attributes.put("outputGeometryHash", OwnedRoadTrace.geometryHash(decision.segments()));
        attributes.put("inputSegments", input.size());
        attributes.put("outputSegments", decision.segments().size());
        attributes.put("matchedVertices", decision.matchedVertices());
        attributes.put("junctionAnchors", decision.junctionAnchors());
        if (decision.relevant()) {
            OwnedRoadTrace.event(trace, OwnedRoadTrace.EventCode.CORRIDOR_NORMALIZED,
                    decision.result(), decision.reason(), OwnedRoadTrace.passage(input), attributes);
        } else {
            OwnedRoadTrace.detail(trace, OwnedRoadTrace.EventCode.CORRIDOR_NORMALIZED,
                    decision.result(), decision.reason(), OwnedRoadTrace.passage(input), attributes);
        }
    }

    private static List<Double> point(RoadPoint point) {
        return List.of(point.x(), point.y(), point.z());
    }

    /**
     * A lens is a stretch between two tight anchors, vertices matched within the tight radius,
     * where the road leaves the corridor and comes back. Each tight anchor closes the lens opened
     * by the previous one and opens a new one, so neighbouring lenses share an anchor.
     */
    private static void snapClosedWideLenses(List<RoadSegment> road, List<RoadSegment> trunk,
            List<RoadPoint> points, List<ParallelProjection> matches,
            List<RoadPoint> adjusted) {
        int leftAnchor = -1;
        boolean escapedNearCorridor = false;
        for (int index = 0; index < matches.size(); index++) {
            ParallelProjection match = matches.get(index);
            boolean tightAnchor = match != null
                    && match.distance() <= MAXIMUM_INTERIOR_JUNCTION_DISTANCE;
            // Only a non-tight vertex can set this, since a tight match is always within the link
            // distance.
            if (leftAnchor >= 0
                    && (match == null || match.distance() > PARALLEL_LINK_DISTANCE)) {
                escapedNearCorridor = true;
            }
            // Stretches that never left the corridor are left to the shared-run pass.
            if (tightAnchor) {
                if (leftAnchor >= 0
                        && escapedNearCorridor
                        && qualifiesAsWideLens(road, trunk, points, matches, leftAnchor, index)) {
                    resampleOntoTrunk(trunk, points, adjusted, leftAnchor, index,
                            matches.get(leftAnchor).along(), match.along());
                }
                leftAnchor = index;
                escapedNearCorridor = false;
            }
        }
    }

    /**
     * Requires an interior vertex, enough road length and trunk span, one passage on the road
     * segments between the anchors equal to the single passage of the trunk stretch between their
     * projections, and every interior vertex within the lens separation of a same-passage trunk
     * segment.
     */
    private static boolean qualifiesAsWideLens(List<RoadSegment> road, List<RoadSegment> trunk,
            List<RoadPoint> points, List<ParallelProjection> matches, int first, int last) {
        if (last <= first + 1) {
            return false;
        }
        double roadLength = pathLength(points, first, last);
        double trunkSpan = Math.abs(matches.get(last).along() - matches.get(first).along());
        if (roadLength < MINIMUM_WIDE_LENS_RUN || trunkSpan < MINIMUM_WIDE_LENS_TRUNK_SPAN) {
            return false;
        }
        RoadPassage passage = sharedPassage(road, first, last);
        if (passage == null || passage != sharedPassage(trunk, Math.min(matches.get(first).along(),
                matches.get(last).along()), Math.max(matches.get(first).along(),
                matches.get(last).along()))) {
            return false;
        }
        for (int index = first + 1; index < last; index++) {
            if (nearestDistance(points.get(index), passage, trunk) > MAXIMUM_WIDE_LENS_SEPARATION) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passage of the segments between the two vertices, firstVertex through lastVertex minus one,
     * or null when they differ.
     */
    private static RoadPassage sharedPassage(List<RoadSegment> road, int firstVertex,
            int lastVertex) {
        RoadPassage passage = road.get(firstVertex).passage();
        for (int index = firstVertex + 1; index < lastVertex; index++) {
            if (road.get(index).passage() != passage) {
                return null;
            }
        }
        return passage;
    }

    /**
     * Passage shared by the trunk segments overlapping the along range, ignoring segments that
     * merely touch its ends; null when they differ or none overlaps. With segment lengths 10 and
     * 10 and range 10 to 15, only the second segment counts.
     */
    private static RoadPassage sharedPassage(List<RoadSegment> road, double firstAlong,
            double lastAlong) {
        RoadPassage passage = null;
        double along = 0.0D;
        for (RoadSegment segment : road) {
            double segmentLength = Math.sqrt(segment.lengthSquaredXZ());
            double segmentEnd = along + segmentLength;
            if (segmentEnd > firstAlong + EPSILON && along < lastAlong - EPSILON) {
                if (passage == null) {
                    passage = segment.passage();
                } else if (segment.passage() != passage) {
                    return null;
                }
            }
            along = segmentEnd;
        }
        return passage;
    }

    /**
     * Places each vertex at the same fraction of the trunk span as its fraction of the original
     * road path. Road gaps 10, 10, 20 with along 100 to 70 give 100, 92.5, 85 and 70; a decreasing
     * range walks the trunk backwards.
     */
    private static void resampleOntoTrunk(List<RoadSegment> trunk, List<RoadPoint> source,
            List<RoadPoint> adjusted, int first, int last, double firstAlong, double lastAlong) {
        double sourceLength = pathLength(source, first, last);
        double travelled = 0.0D;
        adjusted.set(first, pointAt(trunk, firstAlong));
        for (int index = first + 1; index <= last; index++) {
            travelled += Math.sqrt(horizontalDistanceSquared(source.get(index - 1),
                    source.get(index)));
            double fraction = travelled / sourceLength;
            double targetAlong = firstAlong + (lastAlong - firstAlong) * fraction;
            adjusted.set(index, pointAt(trunk, targetAlong));
        }
    }

    /**
     * Point at a horizontal distance along the trunk, interpolating x, y and z; negative distances
     * clamp to the trunk start and distances past the end return the last endpoint.
     */
    private static RoadPoint pointAt(List<RoadSegment> road, double requestedAlong) {
        double along = 0.0D;
        for (RoadSegment segment : road) {
            double length = Math.sqrt(segment.lengthSquaredXZ());
            if (requestedAlong <= along + length + EPSILON) {
                double fraction = Math.max(0.0D, Math.min(1.0D,
                        (requestedAlong - along) / length));
                return new RoadPoint(
                        segment.from().x() + (segment.to().x() - segment.from().x()) * fraction,
                        segment.from().y() + (segment.to().y() - segment.from().y()) * fraction,
                        segment.from().z() + (segment.to().z() - segment.from().z()) * fraction);
            }
            along += length;
        }
        return road.getLast().to();
    }

    /**
     * A run inside the road needs a junction anchor at both boundaries; a run touching a road end
     * needs each touched end's match within the link distance. Then it needs enough road length,
     * enough trunk span and projections that never step back against the run's overall direction.
     */
    private static boolean qualifiesAsSharedRun(List<RoadSegment> road, List<RoadSegment> trunk,
            List<RoadPoint> points, List<ParallelProjection> matches,
            int first, int last) {
        boolean touchesStart = first == 0;
        boolean touchesEnd = last == points.size() - 1;
        if (!touchesStart && !touchesEnd) {
            if (!hasInteriorJunctionAnchor(road, trunk, points,
                    matches, first, first - 1)
                    || !hasInteriorJunctionAnchor(road, trunk, points,
                    matches, last, last + 1)) {
                return false;
            }
        } else if ((touchesStart && matches.get(first).distance() > PARALLEL_LINK_DISTANCE)
                || (touchesEnd && matches.get(last).distance() > PARALLEL_LINK_DISTANCE)) {
            return false;
        }

        double minimumRun = touchesStart ^ touchesEnd
                ? MINIMUM_TERMINAL_CONVERGENCE
                : MINIMUM_PARALLEL_RUN;
        if (pathLength(points, first, last) < minimumRun) {
            return false;
        }

        double alongDelta = matches.get(last).along() - matches.get(first).along();
        if (Math.abs(alongDelta) < minimumRun * MINIMUM_PROJECTED_FRACTION) {
            return false;
        }
        double direction = Math.signum(alongDelta);
        for (int index = first + 1; index <= last; index++) {
            double step = matches.get(index).along() - matches.get(index - 1).along();
            if (step * direction < -EPSILON) {
                return false;
            }
        }
        return true;
    }

    /**
     * Anchored when the boundary vertex's own match, or the vertex just outside the run measured
     * against trunk segments of the boundary's passage, lies within the tight radius. outside is
     * in range because such runs touch neither road end.
     */
    private static boolean hasInteriorJunctionAnchor(List<RoadSegment> road,
            List<RoadSegment> trunk, List<RoadPoint> points,
            List<ParallelProjection> matches, int boundary, int outside) {
        RoadPassage passage = passageAtVertex(road, boundary);
        double outsideDistance = nearestDistance(points.get(outside), passage, trunk);
        return Math.min(matches.get(boundary).distance(), outsideDistance)
                <= MAXIMUM_INTERIOR_JUNCTION_DISTANCE;
    }

    /**
     * Horizontal distance to the nearest same-passage trunk segment, or positive infinity when
     * none shares it, which fails every threshold check.
     */
    private static double nearestDistance(RoadPoint point, RoadPassage passage,
            List<RoadSegment> candidates) {
        double best = Double.POSITIVE_INFINITY;
        for (RoadSegment candidate : candidates) {
            if (candidate.passage() != passage) {
                continue;
            }
            best = Math.min(best, Math.sqrt(horizontalDistanceSquared(point,
                    project(candidate, point).point())));
        }
        return best;
    }

    private static double pathLength(List<RoadPoint> points, int first, int last) {
        double length = 0.0D;
        for (int index = first; index < last; index++) {
            length += Math.sqrt(horizontalDistanceSquared(points.get(index), points.get(index + 1)));
        }
        return length;
    }

    /**
     * n segments give n+1 vertices; grouping already checked that segments connect, so each
     * segment contributes only its to end.
     */
    private static ArrayList<RoadPoint> vertices(List<RoadSegment> road) {
        ArrayList<RoadPoint> points = new ArrayList<>(road.size() + 1);
        points.add(road.getFirst().from());
        for (RoadSegment segment : road) {
            points.add(segment.to());
        }
        return points;
    }

    /**
     * along is the trunk distance from its start to the projection, so the running total advances
     * before any filter skips a segment. Only strictly closer matches replace the best, so a tie
     * keeps the earlier segment.
     */
    private static ParallelProjection nearestParallel(RoadPoint point, double[] direction,
            RoadPassage passage, List<RoadSegment> candidates, double maximumDistance) {
        ParallelProjection best = null;
        double alongBase = 0.0D;
        for (RoadSegment candidate : candidates) {
            double candidateLength = Math.sqrt(candidate.lengthSquaredXZ());
            double candidateStart = alongBase;
            alongBase += candidateLength;
            if (candidate.passage() != passage) {
                continue;
            }
            double[] candidateDirection = tangent(candidate);
            if (Math.abs(direction[0] * candidateDirection[0]
                    + direction[1] * candidateDirection[1]) < MINIMUM_PARALLEL_DOT) {
                continue;
            }
            SegmentProjection projected = project(candidate, point);
            double distance = Math.sqrt(horizontalDistanceSquared(point, projected.point()));
            if (distance > maximumDistance
                    || best != null && distance >= best.distance()) {
                continue;
            }
            best = new ParallelProjection(projected.point(), distance,
                    candidateStart + candidateLength * projected.fraction());
        }
        return best;
    }

    /**
     * Same search as nearestParallel without the direction test.
     */
    private static ParallelProjection nearestCompatible(RoadPoint point, RoadPassage passage,
            List<RoadSegment> candidates, double maximumDistance) {
        ParallelProjection best = null;
        double alongBase = 0.0D;
        for (RoadSegment candidate : candidates) {
            double candidateLength = Math.sqrt(candidate.lengthSquaredXZ());
            double candidateStart = alongBase;
            alongBase += candidateLength;
            if (candidate.passage() != passage) {
                continue;
            }
            SegmentProjection projected = project(candidate, point);
            double distance = Math.sqrt(horizontalDistanceSquared(point, projected.point()));
            if (distance > maximumDistance
                    || best != null && distance >= best.distance()) {
                continue;
            }
            best = new ParallelProjection(projected.point(), distance,
                    candidateStart + candidateLength * projected.fraction());
        }
        return best;
    }

    /**
     * Clamped horizontal projection; y is interpolated with the same fraction so the point lies on
     * the segment in 3D.
     */
    private static SegmentProjection project(RoadSegment segment, RoadPoint point) {
        double dx = segment.to().x() - segment.from().x();
        double dz = segment.to().z() - segment.from().z();
        double t = ((point.x() - segment.from().x()) * dx
                + (point.z() - segment.from().z()) * dz) / segment.lengthSquaredXZ();
        t = Math.max(0.0D, Math.min(1.0D, t));
        return new SegmentProjection(new RoadPoint(
                segment.from().x() + dx * t,
                segment.from().y() + (segment.to().y() - segment.from().y()) * t,
                segment.from().z() + dz * t), t);
    }

    /**
     * End vertices use their single adjacent segment; an interior vertex uses the chord from the
     * previous to the next vertex.
     */
    private static double[] directionAtVertex(List<RoadPoint> points, int index) {
        if (index == 0) {
            return unit(points.get(1).x() - points.getFirst().x(),
                    points.get(1).z() - points.getFirst().z());
        }
        if (index == points.size() - 1) {
            return unit(points.getLast().x() - points.get(index - 1).x(),
                    points.getLast().z() - points.get(index - 1).z());
        }
        return unit(points.get(index + 1).x() - points.get(index - 1).x(),
                points.get(index + 1).z() - points.get(index - 1).z());
    }

    /**
     * Vertex indices run 0 to road.size(); an interior vertex between segments of different
     * passages gets null.
     */
    private static RoadPassage passageAtVertex(List<RoadSegment> road, int index) {
        if (index == 0) {
            return road.getFirst().passage();
        }
        if (index == road.size()) {
            return road.getLast().passage();
        }
        RoadPassage before = road.get(index - 1).passage();
        RoadPassage after = road.get(index).passage();
        return before == after ? before : null;
    }

    private static double[] tangent(RoadSegment segment) {
        return unit(segment.to().x() - segment.from().x(),
                segment.to().z() - segment.from().z());
    }

    private static double[] unit(double x, double z) {
        double length = Math.hypot(x, z);
        return new double[] {x / length, z / length};
    }

    private static double horizontalDistanceSquared(RoadPoint first, RoadPoint second) {
        double dx = second.x() - first.x();
        double dz = second.z() - first.z();
        return dx * dx + dz * dz;
    }

    /**
     * Smallest horizontal distance over every endpoint projected onto every segment of the other
     * polyline, exact for segments that do not cross; crossings are left to intersects. Empty
     * input gives positive infinity.
     */
    private static double minimumDistance(List<RoadSegment> first, List<RoadSegment> second) {
        double minimumSquared = Double.POSITIVE_INFINITY;
        for (RoadSegment left : first) {
            for (RoadSegment right : second) {
                minimumSquared = Math.min(minimumSquared,
                        horizontalDistanceSquared(left.from(), project(right, left.from()).point()));
                minimumSquared = Math.min(minimumSquared,
                        horizontalDistanceSquared(left.to(), project(right, left.to()).point()));
                minimumSquared = Math.min(minimumSquared,
                        horizontalDistanceSquared(right.from(), project(left, right.from()).point()));
                minimumSquared = Math.min(minimumSquared,
                        horizontalDistanceSquared(right.to(), project(left, right.to()).point()));
            }
        }
        return Math.sqrt(minimumSquared);
    }

    /**
     * True when a non-parallel segment pair meets horizontally, with each segment's endpoints on
     * opposite sides of, or on, the other's line and overlapping bounding boxes. Parallel and
     * collinear overlapping pairs never count.
     */
    private static boolean intersects(List<RoadSegment> first, List<RoadSegment> second) {
        for (RoadSegment left : first) {
            for (RoadSegment right : second) {
                double leftA = orientation(left.from(), left.to(), right.from());
                double leftB = orientation(left.from(), left.to(), right.to());
                double rightA = orientation(right.from(), right.to(), left.from());
                double rightB = orientation(right.from(), right.to(), left.to());
                double leftX = left.to().x() - left.from().x();
                double leftZ = left.to().z() - left.from().z();
                double rightX = right.to().x() - right.from().x();
                double rightZ = right.to().z() - right.from().z();
                boolean nonParallel = Math.abs(leftX * rightZ - leftZ * rightX) > EPSILON;
                if (nonParallel && leftA * leftB <= EPSILON && rightA * rightB <= EPSILON
                        && Math.max(left.from().x(), left.to().x()) + EPSILON
                        >= Math.min(right.from().x(), right.to().x())
                        && Math.max(right.from().x(), right.to().x()) + EPSILON
                        >= Math.min(left.from().x(), left.to().x())
                        && Math.max(left.from().z(), left.to().z()) + EPSILON
                        >= Math.min(right.from().z(), right.to().z())
                        && Math.max(right.from().z(), right.to().z()) + EPSILON
                        >= Math.min(left.from().z(), left.to().z())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Horizontal cross product; its sign gives the side of the line from first to second, zero
     * meaning collinear.
     */
    private static double orientation(RoadPoint first, RoadPoint second, RoadPoint point) {
        return (second.x() - first.x()) * (point.z() - first.z())
                - (second.z() - first.z()) * (point.x() - first.x());
    }

    /**
     * along is the distance from the trunk's first vertex to point, measured along the trunk.
     */
    private record ParallelProjection(RoadPoint point, double distance, double along) {
    }

    private record SegmentProjection(RoadPoint point, double fraction) {
    }

    /**
     * relevant selects event versus detail tracing; the compact constructor copies both lists, so
     * later changes to the source lists do not reach the decision.
     */
    private record SnapDecision(List<RoadSegment> segments, OwnedRoadTrace.ResultCode result,
            OwnedRoadTrace.ReasonCode reason, List<List<Double>> junctionAnchors,
            int matchedVertices, boolean relevant) {
        private SnapDecision {
            segments = List.copyOf(segments);
            junctionAnchors = List.copyOf(junctionAnchors);
        }
    }
}
