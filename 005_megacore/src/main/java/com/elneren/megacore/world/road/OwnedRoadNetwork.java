/*
 * Builds a seeded road network around an origin: a hashed grid of nodes in the origin's rotated
 * frame, relative-neighbour links between nearby nodes, a through road across the origin, and
 * spurs that tie interest points to the nearest reachable ambient road. Node placement, edge lists
 * and routed segments are memoised in shared concurrent caches keyed by terrain sampler, seed and
 * origin, so repeated area queries and single-road lookups reuse earlier routing. Area queries
 * turn a padded box into local cells, route candidate edges with the route planner and keep every
 * road with at least one segment whose bounding box meets the box. Single-road lookups rebuild one
 * road from its id and normalise it against nearby roads that may own its corridor. Interest-point
 * planning ranks nearby access points by straight gap, routes each to the point, rejects branches
 * that touch the existing roads again after leaving them, and keeps the one with the cheapest
 * passage-weighted construction cost.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.world.interest.WorldInterestPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.world.level.Level;

/**
 * Deterministic ambient road skeleton.
 *
 * <p>A through road crosses the origin, nodes come from a jittered grid with a best-of-four
 * terrain choice, side links follow a relative-neighbourhood graph, and every edge is routed by
 * the road route planner.
 */
public final class OwnedRoadNetwork {
    /**
     * Half width given to each segment built here, and also the reach used by isRoadColumn and by
     * the direct-access tests: an access point no farther than 1.55 blocks from the approach
     * counts as already on the road, so no spur is routed for it.
     */
    public static final double ROAD_HALF_WIDTH = 1.55D;
    public static final double GATEWAY_CLEARANCE = 5.5D;
    public static final double DEFAULT_GATEWAY_SEARCH_RADIUS = 7.0D * 60.0D;
    /**
     * Tier string written on each segment this class creates, including frontage, resampled,
     * exact-leg and smoothed segments.
     */
    public static final String ROAD_TIER = "REGIONAL";
    /**
     * Road id of the through road; it is also the key of that road in the base segment cache and
     * the road whose segments seed network-distance searches.
     */
    public static final String SPAWN_ROAD_ID = "owned:spawn:through";

    /**
     * Side length of a grid cell in the origin's local frame. With the 270 jitter below, a node
     * sits at 360 ± 270 along each local axis of its cell, so between 90 and 630 blocks from the
     * cell's lower edges and never outside its own cell.
     */
    private static final int CELL_SIZE = 720;
    private static final int CELL_JITTER = 270;
    /**
     * A cell holds a node when its hash modulo 100 is below this value, so 84 of the 100 possible
     * residues produce a node and the other 16 leave the cell empty.
     */
    private static final int NODE_PERCENT = 84;
    /**
     * Neighbour searches cover a 7 by 7 block of cells centred on a node's cell, so a node can see
     * up to 48 other nodes and its edges reach at most three cells away along either axis.
     */
    private static final int NEIGHBOUR_CELLS = 3;
    /**
     * computeRelativeNeighbourEdges links a node to its nearest neighbours until it has at least
     * this many incident roads, so a node isolated by the neighbour rule still gets two roads when
     * enough neighbours exist.
     */
    private static final int MINIMUM_AMBIENT_DEGREE = 2;
    /**
     * Extra cells scanned on each side of a query's cell bounds, so nodes outside the box whose
     * edges reach into it are still visited; one more than NEIGHBOUR_CELLS.
     */
    private static final int QUERY_EDGE_MARGIN_CELLS = 4;
    private static final OwnedRoadFeasibility.Profile SPAWN_ROAD_FEASIBILITY =
            OwnedRoadFeasibility.spawnFrontage();
    /**
     * spawn_a and spawn_b sit this far either side of the origin along the local x axis; the value
     * comes from the spawn frontage feasibility profile, which also decides traversable land for
     * node scoring and smoothing.
     */
    private static final double SPAWN_EDGE_HALF_LENGTH =
            SPAWN_ROAD_FEASIBILITY.frontageHalfLengthBlocks();
    /**
     * The straight, unrouted middle of the through road spans 24 blocks either side of the origin,
     * 48 blocks in all, made of two segments that meet exactly at the origin.
     */
    private static final double SPAWN_FRONTAGE_HALF_LENGTH = 24.0D;
    /**
     * Maximum length of one resampled segment when plan legs and smoothed curves are split; a 10
     * block leg becomes ceil(10 / 4) = 3 equal pieces of about 3.33 blocks.
     */
    private static final double SAMPLE_SPACING = 4.0D;
    /**
     * Interest points look for ambient roads in a box padded by this distance around their
     * approach, and access candidates are searched within the same radius.
     */
    private static final double INTEREST_POINT_CONNECTION_RADIUS = 960.0D;
    /**
     * Upper bound on access candidates requested from the nearest-candidate search; after sorting
     * only the first MAXIMUM_INTEREST_POINT_CONNECTION_ATTEMPTS (12) are routed.
     */
    private static final int INTEREST_POINT_ACCESS_DISCOVERY_LIMIT = 96;
    private static final int MAXIMUM_INTEREST_POINT_CONNECTION_ATTEMPTS = 12;
    /** Distance of the lead point beyond the authored approach, pointing away from the anchor. */
    private static final double AUTHORED_APPROACH_LEAD = 12.0D;
    /**
     * Spacing argument passed to the nearest-candidate search, equal to four route planner grid
     * steps.
     */
    private static final double INTEREST_POINT_CONNECTION_SPACING = OwnedRoadRoutePlanner.GRID_STEP * 4.0D;
    /**
     * Distance along a branch between proximity probes in unexpectedTreeContact; a 10 block branch
     * is probed at 11 points, 0 through 10.
     */
    private static final double TREE_CONTACT_SAMPLE_SPACING = 1.0D;
    /**
     * Prefix of spur ids; the remaining colon fields carry the point id hash and the raw bits of
     * the approach and lead coordinates, so the id alone is enough to rebuild the spur.
     */
    private static final String INTEREST_POINT_ROAD_PREFIX = "owned:poi:";
    private static final double MAXIMUM_ROUTE_DETOUR = 360.0D;
    /** Halo around a road used to find the cells of nearby candidate roads. */
    private static final double CORRIDOR_DISCOVERY_HALO = 16.4D;
    /** Halo within which candidate segments are collected for corridor normalisation. */
    private static final double CORRIDOR_NORMALIZATION_HALO =
            OwnedRoadCorridorNormalizer.MAXIMUM_WIDE_LENS_SEPARATION + 4.0D;

    /**
     * Caches keyed first by terrain sampler and then by seed and origin. The weak outer map lets a
     * sampler's caches be dropped once nothing else holds that sampler; the inner concurrent maps
     * are shared by every thread querying the same world.
     */
    private static final Map<RoadTerrainSampler, ConcurrentHashMap<WorldKey, WorldCache>> CACHES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private OwnedRoadNetwork() {
    }

    public static double interestPointConnectionRadius() {
        return INTEREST_POINT_CONNECTION_RADIUS;
    }

    /** True for interest-point spurs and branch roads. */
    static boolean isInterestPointRoadId(String roadId) {
        // Accepts both the spur prefix and the separate "owned:branch:" prefix; a null id yields
        // false rather than throwing.
        return roadId != null
                && (roadId.startsWith(INTEREST_POINT_ROAD_PREFIX)
                || roadId.startsWith("owned:branch:"));
    }

    /** True for the spawn road and for roads between two ambient nodes. */
    static boolean isAmbientRoadId(String roadId) {
        // The through road counts as ambient even though its id does not follow the
        // owned:node:node pattern tested below.
        if (SPAWN_ROAD_ID.equals(roadId)) {
            return true;
        }
        // Ambient edge ids have exactly three colon fields, e.g. "owned:c_1_-2:spawn_a"; spur ids
        // split into five or seven fields and fail here, and a null id becomes an empty array so
        // the length test rejects it.
        String[] parts = roadId == null ? new String[0] : roadId.split(":");
        return parts.length == 3
                && "owned".equals(parts[0])
                && isAmbientNodeId(parts[1])
                && isAmbientNodeId(parts[2]);
    }

    private static boolean isAmbientNodeId(String nodeId) {
        if ("spawn_a".equals(nodeId) || "spawn_b".equals(nodeId)) {
            return true;
        }
        // Grid node ids look like "c_<cellX>_<cellZ>" with signed integers, so "c_-3_4" splits
        // into three parts and passes, while "c_3" or "c_x_4" is rejected; parseInt is used only
        // as a format check and its result is discarded.
        String[] parts = nodeId.split("_");
        if (parts.length != 3 || !"c".equals(parts[0])) {
            return false;
        }
        try {
            Integer.parseInt(parts[1]);
            Integer.parseInt(parts[2]);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * An access belongs to the road when some segment with the same road id has a closest point
     * within 0.001 blocks of the access centre, i.e. squared distance at most 0.000001; null
     * access or a null or empty list gives false.
     */
    static boolean accessBelongsToRoad(RoadAccessPoint access, List<RoadSegment> segments) {
        if (access == null || segments == null || segments.isEmpty()) {
            return false;
        }
        return segments.stream()
                .filter(segment -> access.roadId().equals(segment.roadId()))
                .anyMatch(segment -> {
                    double fraction = projectionFraction(segment, access.center());
                    return horizontalDistanceSquared(interpolation(segment, fraction), access.center()) <= 0.000001D;
                });
    }

    /**
     * Public area query; validates the box, then returns ambient roads only, sorted by road id and
     * then ordinal.
     */
    public static List<RoadSegment> segmentsInArea(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            double minX,
            double minZ,
            double maxX,
            double maxZ,
            double padding
    ) {
        validateBounds(origin, terrain, minX, minZ, maxX, maxZ, padding);
        return ambientSegmentsInArea(worldSeed, origin, terrain, minX, minZ, maxX, maxZ, padding);
    }

    /** Validates the interest points; the result holds only ambient roads. */
    public static List<RoadSegment> segmentsInArea(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            double minX,
            double minZ,
            double maxX,
            double maxZ,
            double padding,
            Collection<WorldInterestPoint> interestPoints
    ) {
        if (interestPoints == null || interestPoints.stream().anyMatch(point -> point == null)) {
            throw new IllegalArgumentException("Road interest points must be a present null-free collection");
        }
        validateBounds(origin, terrain, minX, minZ, maxX, maxZ, padding);
        return ambientSegmentsInArea(worldSeed, origin, terrain, minX, minZ, maxX, maxZ, padding);
    }

    /** Ambient roads plus the snapshot's accepted segments inside the padded area. */
    static List<RoadSegment> segmentsInArea(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            double minX,
            double minZ,
            double maxX,
            double maxZ,
            double padding,
            OwnedRoadPlanSnapshot snapshot
    ) {
        if (snapshot == null) {
            throw new IllegalArgumentException("Owned road plan snapshot must be present");
        }
        validateBounds(origin, terrain, minX, minZ, maxX, maxZ, padding);
        // Ambient roads arrive whole, since any road touching the padded box is kept complete,
        // while snapshot segments are filtered one segment at a time by their own bounding boxes.
        ArrayList<RoadSegment> result = new ArrayList<>(ambientSegmentsInArea(
                worldSeed,
                origin,
                terrain,
                minX,
                minZ,
                maxX,
                maxZ,
                padding
        ));
        double expandedMinX = minX - padding;
        double expandedMinZ = minZ - padding;
        double expandedMaxX = maxX + padding;
        double expandedMaxZ = maxZ + padding;
        snapshot.acceptedSegments().stream()
                .filter(segment -> intersects(
                        segment,
                        expandedMinX,
                        expandedMinZ,
                        expandedMaxX,
                        expandedMaxZ
                ))
                .forEach(result::add);
        // The merged list is re-sorted so ambient and accepted segments interleave by road id and
        // then ordinal, giving the same order for the same inputs.
        return result.stream()
                .sorted(Comparator.comparing(RoadSegment::roadId).thenComparingInt(RoadSegment::ordinal))
                .toList();
    }

    /**
     * Pads the box, turns it into a range of local cells, collects whole roads through
     * rawRoadsInArea with no interest points, and sorts them by id then ordinal; no bounds
     * validation happens here, callers do it.
     */
    private static List<RoadSegment> ambientSegmentsInArea(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            double minX,
            double minZ,
            double maxX,
            double maxZ,
            double padding
    ) {
        double expandedMinX = minX - padding;
        double expandedMinZ = minZ - padding;
        double expandedMaxX = maxX + padding;
        double expandedMaxZ = maxZ + padding;
        // cellBounds sees the padded box, so a query at one point with padding 960 covers the
        // cells touched by a 1920 by 1920 square around it.
        CellBounds cells = cellBounds(origin, expandedMinX, expandedMinZ, expandedMaxX, expandedMaxZ);
        return rawRoadsInArea(
                worldSeed,
                origin,
                terrain,
                cells,
                expandedMinX,
                expandedMinZ,
                expandedMaxX,
                expandedMaxZ,
                List.of()
        ).stream()
                .sorted(Comparator.comparing(RoadSegment::roadId).thenComparingInt(RoadSegment::ordinal))
                .toList();
    }

    /** Spawn through road plus the snapshot's accepted attachment segments. */
    static List<RoadSegment> connectedTreeSegments(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            OwnedRoadPlanSnapshot snapshot
    ) {
        if (snapshot == null) {
            throw new IllegalArgumentException("Owned road plan snapshot must be present");
        }
        // The through road comes from the base segment cache, so repeated calls reuse one routing
        // of it; the snapshot segments are appended unfiltered.
        ArrayList<RoadSegment> result = new ArrayList<>(spawnThroughRoad(worldSeed, origin, terrain));
        result.addAll(snapshot.acceptedSegments());
        return result.stream()
                .sorted(Comparator.comparing(RoadSegment::roadId).thenComparingInt(RoadSegment::ordinal))
                .toList();
    }

    /**
     * The query box collapses to the point (x, z) padded by maximumDistance, so only roads with a
     * segment box inside that square are loaded before the snapshot picks the nearest access
     * within maximumDistance.
     */
    public static Optional<RoadAccessPoint> nearestAccess(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            double x,
            double z,
            double maximumDistance
    ) {
        RoadNetworkSnapshot snapshot = new RoadNetworkSnapshot(
                OwnedRoadNetworkProvider.BACKEND,
                segmentsInArea(worldSeed, origin, terrain, x, z, x, z, maximumDistance)
        );
        return snapshot.nearest(x, z, maximumDistance);
    }

    public static boolean isRoadColumn(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            int x,
            int z
    ) {
        // Block coordinates are shifted by 0.5 to the column centre, e.g. block (10, 4) is tested
        // at (10.5, 4.5); the column counts as road when an access lies within ROAD_HALF_WIDTH of
        // that centre.
        return nearestAccess(worldSeed, origin, terrain, x + 0.5D, z + 0.5D, ROAD_HALF_WIDTH).isPresent();
    }

    public static List<RoadSegment> segmentsForRoad(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            String roadId
    ) {
        // With an empty interest point list no point can match, so spur ids are decoded from their
        // own coordinate fields by rawSegmentsForRoad.
        return segmentsForRoad(worldSeed, origin, terrain, roadId, List.of());
    }

    static List<RoadSegment> segmentsForRoad(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            String roadId,
            Collection<WorldInterestPoint> interestPoints
    ) {
        if (interestPoints == null || interestPoints.stream().anyMatch(point -> point == null)) {
            throw new IllegalArgumentException("Road interest points must be a present null-free collection");
        }
        // A spur id picks its point by rebuilding each point's id and comparing; when no point
        // matches, the id is still decoded by rawSegmentsForRoad, and ids without the spur prefix
        // skip the search entirely.
        WorldInterestPoint interestPoint = roadId != null && roadId.startsWith(INTEREST_POINT_ROAD_PREFIX)
                ? interestPoints.stream()
                .filter(point -> roadId.equals(interestPointRoadId(point)))
                .findFirst()
                .orElse(null)
                : null;
        // A matched point goes through the point-based cache path, which reads approach and lead
        // from the point; other ids are parsed.
        List<RoadSegment> raw = interestPoint == null
                ? rawSegmentsForRoad(worldSeed, origin, terrain, roadId)
                : rawInterestPointSpur(worldSeed, origin, terrain, roadId, interestPoint);
        // A road whose routing failed comes back empty and is returned as is;
        // normalizeCompleteRoad reads the first segment's id, so it needs at least one segment.
        if (raw.isEmpty()) {
            return raw;
        }
        // The given interest points also take part in normalisation, since their spurs are
        // collected as possible corridor owners.
        return normalizeCompleteRoad(worldSeed, origin, terrain, raw, interestPoints);
    }

    /** Segments of a planned attachment, or of the spawn road; otherwise empty. */
    static List<RoadSegment> segmentsForRoad(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            String roadId,
            OwnedRoadPlanSnapshot snapshot
    ) {
        if (snapshot == null) {
            throw new IllegalArgumentException("Owned road plan snapshot must be present");
        }
        // Stored attachment segments are returned as held in the snapshot, with no routing or
        // normalisation.
        return snapshot.attachmentForRoad(roadId)
                .map(OwnedRoadAttachment::segments)
                .orElseGet(() -> SPAWN_ROAD_ID.equals(roadId)
                        ? spawnThroughRoad(worldSeed, origin, terrain)
                        : List.of());
    }

    private static List<RoadSegment> rawSegmentsForRoad(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            String roadId
    ) {
        // Three id shapes are handled, in this order: the through road, spur ids, and
        // owned:node:node edges; anything else throws.
        if (SPAWN_ROAD_ID.equals(roadId)) {
            return spawnThroughRoad(worldSeed, origin, terrain);
        }
        if (roadId != null && roadId.startsWith(INTEREST_POINT_ROAD_PREFIX)) {
            // Spur ids split into seven fields: "owned", "poi", point hash, approach x, approach
            // z, lead x, lead z; a five-field id carries no lead, and the approach then serves as
            // the lead.
            String[] pointParts = roadId.split(":");
            if (pointParts.length != 5 && pointParts.length != 7) {
                throw new IllegalArgumentException("Malformed interest point road id: " + roadId);
            }
            try {
                // Each coordinate field is the hexadecimal form of the double's raw bits, so
                // decoding returns exactly the value interestPointRoadId encoded, with no
                // rounding.
                double approachX = Double.longBitsToDouble(Long.parseUnsignedLong(pointParts[3], 16));
                double approachZ = Double.longBitsToDouble(Long.parseUnsignedLong(pointParts[4], 16));
                double leadX = pointParts.length == 7
                        ? Double.longBitsToDouble(Long.parseUnsignedLong(pointParts[5], 16))
                        : approachX;
                double leadZ = pointParts.length == 7
                        ? Double.longBitsToDouble(Long.parseUnsignedLong(pointParts[6], 16))
                        : approachZ;
                // The lead is built with y 0, like the other planned endpoints in this class.
                return rawInterestPointSpur(worldSeed, origin, terrain, roadId, approachX, approachZ,
                        new RoadPoint(leadX, 0.0D, leadZ));
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("Malformed interest point road coordinates: " + roadId, exception);
            }
        }
        // Remaining ids must be "owned:<node>:<node>"; other shapes throw, and so does a node id
        // whose cell holds no node.
        String[] parts = roadId == null ? new String[0] : roadId.split(":");
        if (parts.length != 3 || !"owned".equals(parts[0])) {
            throw new IllegalArgumentException("Unsupported owned road id: " + roadId);
        }
        RoadNode first = nodeFromId(worldSeed, origin, terrain, parts[1]);
        RoadNode second = nodeFromId(worldSeed, origin, terrain, parts[2]);
        if (first == null || second == null) {
            throw new IllegalArgumentException("Owned road references a missing node: " + roadId);
        }
        // canonicalEdge reorders the two ids, so "owned:spawn_a:c_0_0" and "owned:c_0_0:spawn_a"
        // share one cached route, and the returned segments carry the canonical id.
        return sampleEdge(worldSeed, origin, terrain, canonicalEdge(first, second));
    }

    /**
     * Spur of one point, normalised against ambient roads and that point alone; the approach
     * block's centre (x + 0.5, z + 0.5) goes into the id just as interestPointRoadId(point)
     * computes it.
     */
    public static List<RoadSegment> interestPointSpur(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            WorldInterestPoint point
    ) {
        double approachX = point.approach().getX() + 0.5D;
        double approachZ = point.approach().getZ() + 0.5D;
        return segmentsForRoad(worldSeed, origin, terrain, interestPointRoadId(point, approachX, approachZ), List.of(point));
    }

    static boolean hasInterestPointConnection(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            WorldInterestPoint point
    ) {
        // True also when the point already lies on a road (connected with no segments) or has a
        // persisted attachment in the planning snapshot.
        return planInterestPointConnection(worldSeed, origin, terrain, point).connected();
    }

    static InterestPointConnection planInterestPointConnection(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            WorldInterestPoint point
    ) {
        return planInterestPointConnection(worldSeed, origin, terrain, point, (OwnedRoadTrace.Attempt) null);
    }

    static InterestPointConnection planInterestPointConnection(
            long worldSeed, RoadOrigin origin, RoadTerrainSampler terrain,
            WorldInterestPoint point, OwnedRoadTrace.Attempt trace
    ) {
        // An empty point list stands for a planning snapshot with no attachments, so no persisted
        // attachment can short-circuit the planning.
        return planInterestPointConnection(worldSeed, origin, terrain, point, List.of(), trace);
    }

    static InterestPointConnection planInterestPointConnection(
            long worldSeed, RoadOrigin origin, RoadTerrainSampler terrain,
            WorldInterestPoint point, Collection<WorldInterestPoint> interestPoints,
            OwnedRoadTrace.Attempt trace
    ) {
        if (interestPoints == null || interestPoints.stream().anyMatch(candidate -> candidate == null)) {
            throw new IllegalArgumentException("Interest point planning snapshot must be present and null-free");
        }
        return planInterestPointConnection(
                worldSeed,
                origin,
                terrain,
                point,
                OwnedRoadPlanSnapshot.empty(List.copyOf(interestPoints)),
                trace
        );
    }

    static InterestPointConnection planInterestPointConnection(
            long worldSeed, RoadOrigin origin, RoadTerrainSampler terrain,
            WorldInterestPoint point, OwnedRoadPlanSnapshot snapshot, OwnedRoadTrace.Attempt trace
    ) {
        if (snapshot == null) {
            throw new IllegalArgumentException("Owned road planning snapshot must be present");
        }
        // A stored attachment wins outright: it is returned with zero counters and no routing, and
        // the trace records PERSISTED_ATTACHMENT.
        OwnedRoadAttachment persisted = snapshot.attachment(point.id()).orElse(null);
        if (persisted != null) {
            InterestPointConnection accepted = InterestPointConnection.connected(
                    persisted.roadId(), persisted.segments(), persisted.selectedAccess(),
                    persisted.parentNetworkDistance(), 0, 0, 0,
                    OwnedRoadTrace.ReasonCode.PERSISTED_ATTACHMENT
            );
            traceConnection(trace, accepted);
            return accepted;
        }
        // Road geometry works on block centres, so the approach block's integer coordinates are
        // shifted by 0.5.
        double approachX = point.approach().getX() + 0.5D;
        double approachZ = point.approach().getZ() + 0.5D;
        String roadId = interestPointRoadId(point, approachX, approachZ);
        // Only ambient roads are loaded, with no interest points, so a spur attaches to the
        // through road, connectors or grid edges, never to another point's spur.
        List<RoadSegment> ambientSegments = ambientSegmentsInArea(
                worldSeed, origin, terrain,
                approachX, approachZ, approachX, approachZ,
                INTEREST_POINT_CONNECTION_RADIUS
        );
        // At most 12 accesses, nearest first with ties broken by road id.
        List<ConnectedAccess> connectedAccesses = nearestAmbientAccesses(
                ambientSegments, approachX, approachZ);
        if (connectedAccesses.isEmpty()) {
            InterestPointConnection rejected = InterestPointConnection.disconnected(
                    roadId, OwnedRoadTrace.ReasonCode.NO_CONNECTED_ROAD, 0, 0, 0);
            traceConnection(trace, rejected);
            return rejected;
        }
        // Accesses are sorted by straight distance, so the first one within ROAD_HALF_WIDTH is the
        // closest road touching the approach; the point then needs no spur and the connection
        // holds no segments.
        ConnectedAccess directConnection = connectedAccesses.stream()
                .filter(candidate -> candidate.access().distance() <= ROAD_HALF_WIDTH)
                .findFirst()
                .orElse(null);
        if (directConnection != null) {
            RoadAccessPoint direct = directConnection.access();
            if (trace != null) {
                OwnedRoadTrace.event(trace, OwnedRoadTrace.EventCode.ACCESS_SELECTED,
                        OwnedRoadTrace.ResultCode.DIRECT, OwnedRoadTrace.ReasonCode.ALREADY_ON_ROAD,
                        passage(direct.passage()), accessAttributes(direct, 0));
            }
            InterestPointConnection connected = InterestPointConnection.connected(
                    roadId, List.of(), direct, directConnection.networkDistance(), 1, 0, 0,
                    OwnedRoadTrace.ReasonCode.ALREADY_ON_ROAD
            );
            traceConnection(trace, connected);
            return connected;
        }
        // Routes from each access to the point's lead and then to the approach; the ambient
        // segments double as the accepted tree, so a spur that touches them again after leaving
        // its access is rejected.
        SpurPlan spur = planRankedInterestPointSpurDetailed(
                worldSeed,
                roadId,
                terrain,
                new RoadPoint(approachX, 0.0D, approachZ),
                approachLead(point),
                connectedAccesses,
                ambientSegments,
                trace
        );
        if (spur.segments().isEmpty()) {
            InterestPointConnection rejected = InterestPointConnection.disconnected(
                    roadId,
                    OwnedRoadTrace.ReasonCode.ALL_VARIANTS_REJECTED,
                    connectedAccesses.size(),
                    spur.expandedNodes(),
                    spur.exactReplans()
            );
            traceConnection(trace, rejected);
            return rejected;
        }
        // The spur is kept as planned; the event below only records how many attachments the
        // snapshot already holds when there are any and a trace is active.
        List<RoadSegment> normalizedSegments = spur.segments();
        long peerPoiCount = snapshot.attachments().size();
        if (trace != null && peerPoiCount > 0 && !normalizedSegments.isEmpty()) {
            OwnedRoadTrace.event(
                    trace,
                    OwnedRoadTrace.EventCode.CORRIDOR_NORMALIZED,
                    OwnedRoadTrace.ResultCode.PRESERVED,
                    OwnedRoadTrace.ReasonCode.ACCESS_ROUTE_ACCEPTED,
                    OwnedRoadTrace.passage(normalizedSegments),
                    Map.of(
                            "scope", "POI_TO_AMBIENT_NETWORK",
                            "peerPoiCount", peerPoiCount,
                            "policy", "TERMINAL_ONE_BRANCH"
                    )
            );
        }
        InterestPointConnection result = normalizedSegments.isEmpty()
                ? InterestPointConnection.disconnected(
                roadId,
                OwnedRoadTrace.ReasonCode.NO_COMPATIBLE_RUN,
                connectedAccesses.size(),
                spur.expandedNodes(),
                spur.exactReplans()
        )
                : InterestPointConnection.connected(
                roadId,
                normalizedSegments,
                spur.selectedAccess(),
                spur.parentNetworkDistance(),
                spur.consideredCandidates(),
                spur.expandedNodes(),
                spur.exactReplans(),
                spur.reason()
        );
        traceConnection(trace, result);
        return result;
    }

    /**
     * Spur cache keyed by road id; because the id encodes the approach and lead, equal ids mean
     * equal inputs, and computeIfAbsent routes each id at most once per world cache, storing empty
     * results as well.
     */
    private static List<RoadSegment> rawInterestPointSpur(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            String roadId,
            double approachX,
            double approachZ,
            RoadPoint approachLead
    ) {
        return cache(worldSeed, origin, terrain)
                .interestPointSegmentsByRoad()
                .computeIfAbsent(roadId, ignored -> computeInterestPointSpur(
                        worldSeed,
                        origin,
                        terrain,
                        roadId,
                        approachX,
                        approachZ,
                        approachLead
                ));
    }

    /**
     * Same map as the overload above, with approach and lead read from the point; for a given id
     * both overloads fill and read the same entry.
     */
    private static List<RoadSegment> rawInterestPointSpur(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            String roadId,
            WorldInterestPoint point
    ) {
        return cache(worldSeed, origin, terrain)
                .interestPointSegmentsByRoad()
                .computeIfAbsent(roadId, ignored -> computeInterestPointSpur(
                        worldSeed,
                        origin,
                        terrain,
                        roadId,
                        point.approach().getX() + 0.5D,
                        point.approach().getZ() + 0.5D,
                        approachLead(point)
                ));
    }

    private static List<RoadSegment> computeInterestPointSpur(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            String roadId,
            double approachX,
            double approachZ
    ) {
        return computeInterestPointSpur(worldSeed, origin, terrain, roadId, approachX, approachZ,
                new RoadPoint(approachX, 0.0D, approachZ));
    }

    /**
     * Spur computation for the cache: ambient roads near the approach, up to 12 nearest accesses,
     * then the ranked planner with no trace; the result is empty when no access routes.
     */
    private static List<RoadSegment> computeInterestPointSpur(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            String roadId,
            double approachX,
            double approachZ,
            RoadPoint approachLead
    ) {
        List<RoadSegment> ambientSegments = ambientSegmentsInArea(
                worldSeed,
                origin,
                terrain,
                approachX,
                approachZ,
                approachX,
                approachZ,
                INTEREST_POINT_CONNECTION_RADIUS
        );
        List<ConnectedAccess> accesses =
                nearestAmbientAccesses(ambientSegments, approachX, approachZ);
        return planRankedInterestPointSpurDetailed(
                worldSeed,
                roadId,
                terrain,
                new RoadPoint(approachX, 0.0D, approachZ),
                approachLead,
                accesses,
                ambientSegments,
                null
        ).segments();
    }

    /**
     * Convenience form returning only the segments of the detailed plan.
     */
    static List<RoadSegment> planInterestPointSpur(
            long worldSeed,
            String roadId,
            RoadTerrainSampler terrain,
            RoadPoint approach,
            List<RoadAccessPoint> accesses
    ) {
        return planInterestPointSpurDetailed(worldSeed, roadId, terrain, approach, accesses, null).segments();
    }

    /**
     * Accesses given directly get network distance 0 and an estimated construction cost equal to
     * their own distance; nulls throw, and an empty list fails with NO_CONNECTED_ROAD.
     */
    static SpurPlan planInterestPointSpurDetailed(
            long worldSeed, String roadId, RoadTerrainSampler terrain,
            RoadPoint approach, List<RoadAccessPoint> accesses, OwnedRoadTrace.Attempt trace
    ) {
        if (roadId == null || roadId.isBlank() || terrain == null || approach == null || accesses == null
                || accesses.stream().anyMatch(access -> access == null)) {
            throw new IllegalArgumentException("Interest point route inputs must be present");
        }
        if (accesses.isEmpty()) {
            return SpurPlan.failed();
        }
        List<ConnectedAccess> ranked = accesses.stream()
                .map(access -> new ConnectedAccess(
                        access,
                        0.0D,
                        access.distance()
                ))
                .toList();
        return planRankedInterestPointSpurDetailed(worldSeed, roadId, terrain, approach, ranked, trace);
    }

    /**
     * This form uses the approach as its own lead and an empty accepted tree, so no handoff leg is
     * planned and the rejoin check finds nothing to compare against.
     */
    static SpurPlan planRankedInterestPointSpurDetailed(
            long worldSeed,
            String roadId,
            RoadTerrainSampler terrain,
            RoadPoint approach,
            List<ConnectedAccess> accesses,
            OwnedRoadTrace.Attempt trace
    ) {
        return planRankedInterestPointSpurDetailed(
                worldSeed,
                roadId,
                terrain,
                approach,
                approach,
                accesses,
                List.of(),
                trace
        );
    }

    /**
     * For each candidate: route from access centre to lead, add a surface-only handoff to the
     * approach, resample, try smoothing, check for rejoins, then cost it. Every candidate is
     * routed; the best has the lowest construction cost, then the lowest network distance, then
     * the smallest road id.
     */
    private static SpurPlan planRankedInterestPointSpurDetailed(
            long worldSeed, String roadId, RoadTerrainSampler terrain,
            RoadPoint approach, RoadPoint approachLead, List<ConnectedAccess> accesses,
            List<RoadSegment> acceptedTree, OwnedRoadTrace.Attempt trace
    ) {
        if (roadId == null || roadId.isBlank() || terrain == null || approach == null || approachLead == null
                || accesses == null || accesses.stream().anyMatch(access -> access == null)
                || acceptedTree == null || acceptedTree.stream().anyMatch(segment -> segment == null)) {
            throw new IllegalArgumentException("Ranked interest point route inputs must be present");
        }
        if (accesses.isEmpty()) {
            return SpurPlan.failed();
        }

        // Ordering matches the keys used when choosing the best, so trace events list candidates
        // in preference order and accessIndex reflects it.
        List<ConnectedAccess> orderedAccesses = accesses.stream()
                .sorted(Comparator.<ConnectedAccess>comparingDouble(ConnectedAccess::estimatedConstructionCost)
                        .thenComparingDouble(ConnectedAccess::networkDistance)
                        .thenComparing(candidate -> candidate.access().roadId()))
                .toList();
        // A candidate already within ROAD_HALF_WIDTH ends planning at once with no segments and a
        // considered count of 1.
        ConnectedAccess direct = orderedAccesses.stream()
                .filter(candidate -> candidate.access().distance() <= ROAD_HALF_WIDTH)
                .findFirst()
                .orElse(null);
        if (direct != null) {
            return new SpurPlan(
                    List.of(),
                    direct.access(),
                    0,
                    0,
                    OwnedRoadTrace.ReasonCode.ALREADY_ON_ROAD,
                    1,
                    direct.networkDistance()
            );
        }

        int expandedNodes = 0;
        int exactReplans = 0;
        int consideredCandidates = 0;
        // lastReason starts as NO_PATH and becomes the reason of the latest rejected candidate,
        // which the failed result reports when nothing is accepted.
        OwnedRoadTrace.ReasonCode lastReason = OwnedRoadTrace.ReasonCode.NO_PATH;
        List<RoadSegment> bestSegments = List.of();
        RoadAccessPoint bestAccess = null;
        double bestConstructionCost = Double.POSITIVE_INFINITY;
        double bestNetworkDistance = Double.POSITIVE_INFINITY;
        double bestTotalRouteCost = Double.POSITIVE_INFINITY;

        for (int index = 0; index < orderedAccesses.size(); index++) {
            ConnectedAccess candidate = orderedAccesses.get(index);
            RoadAccessPoint access = candidate.access();
            consideredCandidates++;
            // The candidate's position in the sorted order is stored as accessIndex.
            LinkedHashMap<String, Object> candidateAttributes = new LinkedHashMap<>(accessAttributes(access, index));
            candidateAttributes.put("networkDistance", candidate.networkDistance());
            candidateAttributes.put("estimatedConstructionCost", candidate.estimatedConstructionCost());
            double estimatedTotalRouteCost =
                    candidate.networkDistance() + candidate.estimatedConstructionCost();
            candidateAttributes.put("estimatedTotalRouteCost", estimatedTotalRouteCost);
            // The same total is stored under two attribute keys.
            candidateAttributes.put("estimatedTotalCost", estimatedTotalRouteCost);
            if (trace != null) {
                OwnedRoadTrace.event(trace, OwnedRoadTrace.EventCode.ACCESS_CANDIDATE,
                        OwnedRoadTrace.ResultCode.STARTED, OwnedRoadTrace.ReasonCode.NONE,
                        passage(access.passage()),
                        candidateAttributes);
            }
            // These policy entries are added after the started event, so they reach the planner's
            // attribute map and the later rejected or accepted events but not the started event
            // above.
            candidateAttributes.put("routePolicy", "TERMINAL_SURFACE_OR_BRIDGE");
            candidateAttributes.put("tunnelFallbackAllowed", false);
            // The main route runs from the access centre toward the lead, so the resulting road
            // starts on the existing road.
            OwnedRoadRoutePlanner.Plan plan = OwnedRoadRoutePlanner.plan(
                    worldSeed,
                    roadId,
                    terrain,
                    access.center(),
                    approachLead,
                    trace,
                    candidateAttributes
            );
            OwnedRoadRoutePlanner.Plan handoff = null;
            // A handoff is planned only when the main route is complete and the lead lies at least
            // one block from the approach; a 12 block lead needs one, while a lead equal to the
            // approach does not.
            if (plan.complete()
                    && Math.hypot(approach.x() - approachLead.x(), approach.z() - approachLead.z()) >= 1.0D) {
                LinkedHashMap<String, Object> handoffAttributes =
                        new LinkedHashMap<>(candidateAttributes);
                handoffAttributes.put("authoredHandoff", true);
                handoff = OwnedRoadRoutePlanner.planSurfaceOnly(
                        worldSeed,
                        roadId,
                        terrain,
                        approachLead,
                        approach,
                        trace,
                        handoffAttributes
                );
            }
            // Counters include both the main route and the handoff, and are added to the totals
            // even for candidates that fail.
            int candidateExpanded = plan.expandedNodes()
                    + (handoff == null ? 0 : handoff.expandedNodes());
            int candidateReplans = plan.exactReplans()
                    + (handoff == null ? 0 : handoff.exactReplans());
            expandedNodes += candidateExpanded;
            exactReplans += candidateReplans;
            // The main route's failure takes precedence; otherwise a failed handoff decides the
            // reason; null means both plans are complete.
            OwnedRoadRoutePlanner.Plan failed =
                    !plan.complete() ? plan : handoff != null && !handoff.complete() ? handoff : null;
            if (failed != null) {
                lastReason = failed.reason();
                if (trace != null) {
                    LinkedHashMap<String, Object> rejected =
                            new LinkedHashMap<>(candidateAttributes);
                    rejected.put("expandedNodes", candidateExpanded);
                    rejected.put("exactReplans", candidateReplans);
                    OwnedRoadTrace.event(trace, OwnedRoadTrace.EventCode.ACCESS_CANDIDATE,
                            OwnedRoadTrace.ResultCode.REJECTED, failed.reason(),
                            OwnedRoadTrace.PassageCode.NONE,
                            rejected);
                }
                continue;
            }

            ArrayList<RoadSegment> result = new ArrayList<>();
            // The main route is resampled into pieces of at most 4 blocks with ordinals starting
            // at 0.
            appendPlan(roadId, plan, 0, result);
            // Smoothing applies only to the main route; the handoff legs are appended afterwards
            // unchanged.
            List<RoadSegment> organic = smoothSurfaceGeometry(roadId, terrain, result);
            // The smoothed geometry is used only if it adds no contact with the accepted tree.
            if (unexpectedTreeContact(organic, acceptedTree).isEmpty()) {
                result.clear();
                result.addAll(organic);
            }
            if (handoff != null) {
                // Handoff legs keep their exact planner geometry and continue the ordinal sequence
                // after the main route, whose length may have changed through smoothing.
                appendExactPlanLegs(roadId, handoff, result.size(), result);
            }
            // The combined road is checked again, since the handoff legs were not part of the
            // smoothing check.
            Optional<TreeContact> unexpectedContact = unexpectedTreeContact(result, acceptedTree);
            if (unexpectedContact.isPresent()) {
                TreeContact contact = unexpectedContact.orElseThrow();
                lastReason = OwnedRoadTrace.ReasonCode.FORK_REJOIN;
                if (trace != null) {
                    LinkedHashMap<String, Object> rejected =
                            new LinkedHashMap<>(candidateAttributes);
                    rejected.put("expandedNodes", candidateExpanded);
                    rejected.put("exactReplans", candidateReplans);
                    rejected.put("contactRoadId", contact.access().roadId());
                    rejected.put("contactX", contact.branchPoint().x());
                    rejected.put("contactZ", contact.branchPoint().z());
                    rejected.put("branchDistance", contact.branchDistance());
                    rejected.put("contactDistance", contact.access().distance());
                    OwnedRoadTrace.event(trace, OwnedRoadTrace.EventCode.ACCESS_CANDIDATE,
                            OwnedRoadTrace.ResultCode.REJECTED, OwnedRoadTrace.ReasonCode.FORK_REJOIN,
                            OwnedRoadTrace.passage(result), rejected);
                }
                continue;
            }
            // Cost comes from the planner legs, not from the resampled or smoothed segments; the
            // handoff cost is added when it exists.
            double constructionCost = planCost(plan) + (handoff == null ? 0.0D : planCost(handoff));
            double totalRouteCost = candidate.networkDistance() + constructionCost;
            if (trace != null) {
                LinkedHashMap<String, Object> accepted =
                        new LinkedHashMap<>(candidateAttributes);
                accepted.put("expandedNodes", candidateExpanded);
                accepted.put("exactReplans", candidateReplans);
                accepted.put("newConstructionCost", constructionCost);
                accepted.put("totalRouteCost", totalRouteCost);
                accepted.putAll(OwnedRoadTrace.geometrySummary(result));
                OwnedRoadTrace.event(trace, OwnedRoadTrace.EventCode.ACCESS_CANDIDATE,
                        OwnedRoadTrace.ResultCode.ACCEPTED, OwnedRoadTrace.ReasonCode.ACCESS_ROUTE_ACCEPTED,
                        OwnedRoadTrace.passage(result),
                        accepted);
            }
            // Comparisons use a 1e-8 tolerance: construction costs within 1e-8 count as equal,
            // then network distance decides with the same tolerance, then the lexically smaller
            // road id; the first accepted candidate always beats the infinite starting values.
            if (constructionCost + 0.00000001D < bestConstructionCost
                    || Math.abs(constructionCost - bestConstructionCost) <= 0.00000001D
                    && (candidate.networkDistance() + 0.00000001D < bestNetworkDistance
                    || Math.abs(candidate.networkDistance() - bestNetworkDistance) <= 0.00000001D
                    && (bestAccess == null || access.roadId().compareTo(bestAccess.roadId()) < 0))) {
                bestConstructionCost = constructionCost;
                bestNetworkDistance = candidate.networkDistance();
                bestTotalRouteCost = totalRouteCost;
                // The segment list is copied, since result is rebuilt for the next candidate.
                bestSegments = List.copyOf(result);
                bestAccess = access;
            }
        }
        // No candidate passed: the result carries the last failure reason, the counters and -1 as
        // network distance, which the record accepts because the access is null.
        if (bestAccess == null) {
            return new SpurPlan(
                    List.of(),
                    null,
                    expandedNodes,
                    exactReplans,
                    lastReason,
                    consideredCandidates,
                    -1.0D
            );
        }
        if (trace != null) {
            LinkedHashMap<String, Object> selected = new LinkedHashMap<>();
            selected.put("selectedAccessRoadId", bestAccess.roadId());
            selected.put("selectedAccessDistance", bestAccess.distance());
            selected.put("newConstructionCost", bestConstructionCost);
            selected.put("networkDistance", bestNetworkDistance);
            selected.put("totalRouteCost", bestTotalRouteCost);
            selected.put("consideredCandidateCount", consideredCandidates);
            selected.putAll(OwnedRoadTrace.geometrySummary(bestSegments));
            OwnedRoadTrace.event(trace, OwnedRoadTrace.EventCode.ACCESS_SELECTED,
                    OwnedRoadTrace.ResultCode.SELECTED,
                    OwnedRoadTrace.ReasonCode.LOWEST_NEW_CONSTRUCTION_COST, OwnedRoadTrace.passage(bestSegments), selected);
        }
        return new SpurPlan(
                bestSegments,
                bestAccess,
                expandedNodes,
                exactReplans,
                OwnedRoadTrace.ReasonCode.LOWEST_NEW_CONSTRUCTION_COST,
                consideredCandidates,
                bestNetworkDistance
        );
    }

    /** Reject only true tree forks. The planner-selected access is not treated as a forbidden ending. */
    static Optional<TreeContact> unexpectedTreeContact(
            List<RoadSegment> branch, List<RoadSegment> acceptedTree
    ) {
        // Null lists or null elements throw.
        if (branch == null || acceptedTree == null
                || branch.stream().anyMatch(segment -> segment == null)
                || acceptedTree.stream().anyMatch(segment -> segment == null)) {
            throw new IllegalArgumentException("Branch and accepted tree geometry must be present");
        }
        // With nothing to compare, no contact is reported.
        if (branch.isEmpty() || acceptedTree.isEmpty()) {
            return Optional.empty();
        }
        RoadNetworkSnapshot tree = new RoadNetworkSnapshot(OwnedRoadNetworkProvider.BACKEND, acceptedTree);
        List<RoadSegment> orderedBranch = branch.stream()
                .sorted(Comparator.comparingInt(RoadSegment::ordinal))
                .toList();
        double travelled = 0.0D;
        double nextSample = 0.0D;
        // A sample counts as touching the tree when a tree access lies within 3.1 blocks of it.
        double contactDistance = 3.1D;
        boolean departedInitialJunction = false;
        TreeContact lastInitialContact = null;
        for (RoadSegment segment : orderedBranch) {
            double length = Math.sqrt(segment.lengthSquaredXZ());
            if (length <= 0.00000001D) {
                continue;
            }
            // Samples fall every block along the cumulative branch length, and nextSample carries
            // across segments so spacing stays even at joins; e.g. two 2.5 block segments are
            // probed at 0, 1, 2 on the first and 3, 4, 5 on the second. Zero-length segments are
            // skipped.
            for (; nextSample <= travelled + length + 0.00000001D;
                 nextSample += TREE_CONTACT_SAMPLE_SPACING) {
                double fraction = Math.max(0.0D,
                        Math.min(1.0D, (nextSample - travelled) / length));
                RoadPoint point = interpolation(segment, fraction);
                Optional<RoadAccessPoint> contact = tree.nearest(
                        point.x(), point.z(), contactDistance);
                if (contact.isEmpty()) {
                    departedInitialJunction = true;
                    continue;
                }
                // Contact before the branch first leaves the tree is the intended junction;
                // any contact after that is a rejoin.
                if (departedInitialJunction) {
                    return Optional.of(new TreeContact(
                            contact.orElseThrow(), point, nextSample));
                }
                lastInitialContact = new TreeContact(
                        contact.orElseThrow(), point, nextSample);
            }
            travelled += length;
        }
        // If the branch never gets farther than 3.1 blocks from the tree, the last contact is
        // returned, so a branch lying along an existing road is rejected like a rejoin.
        return departedInitialJunction
                ? Optional.empty()
                : Optional.ofNullable(lastInitialContact);
    }

    /**
     * Passage-weighted length with a penalty each time the passage kind changes; the first leg
     * also pays its penalty since previous starts null. Example: surface 10, bridge 20, surface 5
     * gives 10 + 20 × 1.15 + 18 + 5 = 56.
     */
    private static double planCost(OwnedRoadRoutePlanner.Plan plan) {
        double cost = 0.0D;
        RoadPassage previous = null;
        for (OwnedRoadRoutePlanner.RouteLeg leg : plan.legs()) {
            double length = Math.hypot(leg.to().x() - leg.from().x(), leg.to().z() - leg.from().z());
            cost += switch (leg.passage()) {
                case SURFACE -> length;
                case BRIDGE -> length * 1.15D;
                case TUNNEL -> length * 3.0D;
            };
            if (leg.passage() != previous) {
                cost += switch (leg.passage()) {
                    case SURFACE -> 0.0D;
                    case BRIDGE -> 18.0D;
                    case TUNNEL -> 120.0D;
                };
                previous = leg.passage();
            }
        }
        return cost;
    }

    /**
     * Ambient accesses near (x, z); an empty road list gives no candidates without building a
     * snapshot.
     */
    private static List<ConnectedAccess> nearestAmbientAccesses(
            List<RoadSegment> ambient,
            double x,
            double z
    ) {
        if (ambient.isEmpty()) {
            return List.of();
        }
        RoadNetworkSnapshot network =
                new RoadNetworkSnapshot(OwnedRoadNetworkProvider.BACKEND, ambient);
        return network.nearestCandidates(
                        x,
                        z,
                        INTEREST_POINT_CONNECTION_RADIUS,
                        INTEREST_POINT_ACCESS_DISCOVERY_LIMIT,
                        INTEREST_POINT_CONNECTION_SPACING
                ).stream()
                .map(access -> new ConnectedAccess(
                        access,
                        0.0D,
                        access.distance()
                ))
                .sorted(Comparator.<ConnectedAccess>comparingDouble(ConnectedAccess::estimatedConstructionCost)
                        .thenComparing(candidate -> candidate.access().roadId()))
                .limit(MAXIMUM_INTEREST_POINT_CONNECTION_ATTEMPTS)
                .toList();
    }

    /**
     * Accesses on the spawn road and on accepted attachments, each with its network distance from
     * the origin along the tree.
     */
    private static List<ConnectedAccess> nearestTreeConnectedAccesses(
            long worldSeed, RoadOrigin origin, RoadTerrainSampler terrain,
            double x, double z, OwnedRoadPlanSnapshot roadPlan
    ) {
        // Candidates are the through road plus every accepted attachment in the plan snapshot.
        List<RoadSegment> candidates = connectedTreeSegments(worldSeed, origin, terrain, roadPlan);
        if (candidates.isEmpty()) {
            return List.of();
        }
        // The origin, where the two frontage segments meet, is the start point of the
        // network-distance search.
        RoadXZ shelter = new RoadXZ(origin.x(), origin.z());
        RoadNetworkSnapshot snapshot = new RoadNetworkSnapshot(
                OwnedRoadNetworkProvider.BACKEND, candidates);
        // The discovery radius grows to the farthest segment endpoint plus one block, but never
        // below 960; e.g. a farthest endpoint 1500 blocks away gives 1501, so the search spans the
        // whole tree.
        double discoveryRadius = candidates.stream()
                .mapToDouble(segment -> Math.max(
                        Math.hypot(segment.from().x() - x, segment.from().z() - z),
                        Math.hypot(segment.to().x() - x, segment.to().z() - z)))
                .max().orElse(INTEREST_POINT_CONNECTION_RADIUS);
        discoveryRadius = Math.max(INTEREST_POINT_CONNECTION_RADIUS, discoveryRadius + 1.0D);
        List<RoadAccessPoint> discovered = snapshot.nearestCandidates(
                x, z, discoveryRadius, INTEREST_POINT_ACCESS_DISCOVERY_LIMIT,
                INTEREST_POINT_CONNECTION_SPACING);
        // Only the through road seeds the shortest-path table; attachments are measured from their
        // parents' stored distances instead.
        List<RoadSegment> root = candidates.stream()
                .filter(segment -> SPAWN_ROAD_ID.equals(segment.roadId()))
                .toList();
        Map<RoadXZ, Double> rootDistances = shortestNetworkDistances(root, shelter);
        return discovered.stream()
                .map(access -> {
                    double networkDistance;
                    if (SPAWN_ROAD_ID.equals(access.roadId())) {
                        networkDistance = networkDistanceToAccess(root, rootDistances, access);
                    } else {
                        // An attachment access adds the parent's stored network distance to the
                        // distance along the attachment from its first segment; an access on a
                        // road with no attachment gets an infinite distance.
                        OwnedRoadAttachment parent = roadPlan.attachmentForRoad(access.roadId()).orElse(null);
                        networkDistance = parent == null
                                ? Double.POSITIVE_INFINITY
                                : parent.parentNetworkDistance()
                                + distanceAlongRoad(parent.segments(), access);
                    }
                    return new ConnectedAccess(access, networkDistance, access.distance());
                })
                .filter(candidate -> Double.isFinite(candidate.networkDistance()))
                .sorted(Comparator.<ConnectedAccess>comparingDouble(ConnectedAccess::estimatedConstructionCost)
                        .thenComparingDouble(ConnectedAccess::networkDistance)
                        .thenComparing(candidate -> candidate.access().roadId()))
                .limit(MAXIMUM_INTEREST_POINT_CONNECTION_ATTEMPTS)
                .toList();
    }

    /**
     * Walks the road in ordinal order summing passage-weighted costs; at the segment whose closest
     * point lies nearest the access it returns travelled cost plus that fraction of the segment's
     * cost. Example: costs 4 and 6 with the access projecting halfway along the second give 4 + 3
     * = 7. Empty input gives infinity.
     */
    private static double distanceAlongRoad(List<RoadSegment> segments, RoadAccessPoint access) {
        double travelled = 0.0D;
        double best = Double.POSITIVE_INFINITY;
        double bestProjectionDistance = Double.POSITIVE_INFINITY;
        for (RoadSegment segment : segments.stream()
                .sorted(Comparator.comparingInt(RoadSegment::ordinal)).toList()) {
            double fraction = projectionFraction(segment, access.center());
            RoadPoint projected = interpolation(segment, fraction);
            double projectionDistance = horizontalDistanceSquared(projected, access.center());
            double candidate = travelled + segmentCost(segment) * fraction;
            // Equal projection distances within 1e-8 keep the smaller along-road value, so an
            // access at a joint between two segments takes the earlier position.
            if (projectionDistance + 0.00000001D < bestProjectionDistance) {
                bestProjectionDistance = projectionDistance;
                best = candidate;
            } else if (Math.abs(projectionDistance - bestProjectionDistance) <= 0.00000001D) {
                best = Math.min(best, candidate);
            }
            travelled += segmentCost(segment);
        }
        return best;
    }

    /**
     * Shortest paths over segment endpoints, keyed by exact XZ coordinates and treated as
     * undirected with passage-weighted costs. The shelter must be an endpoint of some segment,
     * otherwise the result is empty; on the through road it is, since both frontage segments end
     * at the origin.
     */
    private static Map<RoadXZ, Double> shortestNetworkDistances(
            List<RoadSegment> segments, RoadXZ shelter
    ) {
        Map<RoadXZ, ArrayList<NetworkStep>> graph = new HashMap<>();
        for (RoadSegment segment : segments) {
            RoadXZ from = RoadXZ.of(segment.from());
            RoadXZ to = RoadXZ.of(segment.to());
            double cost = segmentCost(segment);
            graph.computeIfAbsent(from, ignored -> new ArrayList<>()).add(new NetworkStep(to, cost));
            graph.computeIfAbsent(to, ignored -> new ArrayList<>()).add(new NetworkStep(from, cost));
        }
        if (!graph.containsKey(shelter)) {
            return Map.of();
        }
        Map<RoadXZ, Double> distances = new HashMap<>();
        // Ties on distance are broken by x then z so the poll order, and so the result, does not
        // depend on insertion order.
        PriorityQueue<NetworkDistance> pending = new PriorityQueue<>(
                Comparator.comparingDouble(NetworkDistance::distance)
                        .thenComparingDouble(value -> value.point().x())
                        .thenComparingDouble(value -> value.point().z()));
        distances.put(shelter, 0.0D);
        pending.add(new NetworkDistance(shelter, 0.0D));
        while (!pending.isEmpty()) {
            NetworkDistance current = pending.poll();
            // Entries whose distance no longer matches the best recorded one are stale copies left
            // by later improvements and are skipped.
            if (current.distance() != distances.getOrDefault(current.point(), Double.POSITIVE_INFINITY)) {
                continue;
            }
            for (NetworkStep step : graph.getOrDefault(current.point(), new ArrayList<>())) {
                double candidate = current.distance() + step.cost();
                // Improvements smaller than 1e-8 are ignored, so rounding noise cannot requeue a
                // point.
                if (candidate + 0.00000001D >= distances.getOrDefault(step.to(), Double.POSITIVE_INFINITY)) {
                    continue;
                }
                distances.put(step.to(), candidate);
                pending.add(new NetworkDistance(step.to(), candidate));
            }
        }
        return Map.copyOf(distances);
    }

    /**
     * Finds the segment of the access's road whose closest point is nearest the access and reaches
     * that point through the cheaper end. Example: cost 10, from end at 30, to end at 40, fraction
     * 0.3 gives min(30 + 3, 40 + 7) = 33. Ends missing from the table count as infinite.
     */
    private static double networkDistanceToAccess(
            List<RoadSegment> segments,
            Map<RoadXZ, Double> distances,
            RoadAccessPoint access
    ) {
        double best = Double.POSITIVE_INFINITY;
        double bestProjectionDistance = Double.POSITIVE_INFINITY;
        for (RoadSegment segment : segments) {
            if (!segment.roadId().equals(access.roadId())) {
                continue;
            }
            double fraction = projectionFraction(segment, access.center());
            RoadPoint projected = interpolation(segment, fraction);
            double projectionDistance = horizontalDistanceSquared(projected, access.center());
            // Segments whose projection is farther than the best by more than 1e-8 are skipped;
            // equal ones are combined by taking the minimum.
            if (projectionDistance > bestProjectionDistance + 0.00000001D) {
                continue;
            }
            double cost = segmentCost(segment);
            double from = distances.getOrDefault(
                    RoadXZ.of(segment.from()),
                    Double.POSITIVE_INFINITY
            ) + cost * fraction;
            double to = distances.getOrDefault(
                    RoadXZ.of(segment.to()),
                    Double.POSITIVE_INFINITY
            ) + cost * (1.0D - fraction);
            double candidate = Math.min(from, to);
            if (projectionDistance + 0.00000001D < bestProjectionDistance) {
                bestProjectionDistance = projectionDistance;
                best = candidate;
            } else {
                best = Math.min(best, candidate);
            }
        }
        return best;
    }

    /**
     * Same passage weights as planCost (1, 1.15 and 3 per block) but without the penalties for
     * changing passage.
     */
    private static double segmentCost(RoadSegment segment) {
        double length = Math.sqrt(segment.lengthSquaredXZ());
        return switch (segment.passage()) {
            case SURFACE -> length;
            case BRIDGE -> length * 1.15D;
            case TUNNEL -> length * 3.0D;
        };
    }

    /**
     * Projection of the point onto the segment line in XZ as a fraction, clamped to [0, 1]; e.g. a
     * segment from (0, 0) to (10, 0) and a point at (13, 5) give 1.0, the to end.
     */
    private static double projectionFraction(RoadSegment segment, RoadPoint point) {
        double dx = segment.to().x() - segment.from().x();
        double dz = segment.to().z() - segment.from().z();
        double fraction = ((point.x() - segment.from().x()) * dx
                + (point.z() - segment.from().z()) * dz) / segment.lengthSquaredXZ();
        return Math.max(0.0D, Math.min(1.0D, fraction));
    }

    /**
     * Interpolates y as well as x and z, so projected points carry the road height at that
     * fraction.
     */
    private static RoadPoint interpolation(RoadSegment segment, double fraction) {
        return new RoadPoint(
                segment.from().x() + (segment.to().x() - segment.from().x()) * fraction,
                segment.from().y() + (segment.to().y() - segment.from().y()) * fraction,
                segment.from().z() + (segment.to().z() - segment.from().z()) * fraction
        );
    }

    private static double horizontalDistanceSquared(RoadPoint first, RoadPoint second) {
        double dx = first.x() - second.x();
        double dz = first.z() - second.z();
        return dx * dx + dz * dz;
    }

    private static String interestPointRoadId(
            WorldInterestPoint point,
            double approachX,
            double approachZ
    ) {
        RoadPoint lead = approachLead(point);
        // The id's hash is printed as unsigned hex, and the four coordinates as the unsigned hex
        // of their raw double bits, giving seven colon fields in all.
        return INTEREST_POINT_ROAD_PREFIX
                + Integer.toUnsignedString(point.id().hashCode(), 16) + ":"
                + Long.toUnsignedString(Double.doubleToLongBits(approachX), 16) + ":"
                + Long.toUnsignedString(Double.doubleToLongBits(approachZ), 16) + ":"
                + Long.toUnsignedString(Double.doubleToLongBits(lead.x()), 16) + ":"
                + Long.toUnsignedString(Double.doubleToLongBits(lead.z()), 16);
    }

    /**
     * Public form for points; it throws when the point or its approach is missing and otherwise
     * uses the approach block's centre.
     */
    static String interestPointRoadId(WorldInterestPoint point) {
        if (point == null || point.approach() == null) {
            throw new IllegalArgumentException("Interest point road id requires an approach anchor");
        }
        return interestPointRoadId(
                point,
                point.approach().getX() + 0.5D,
                point.approach().getZ() + 0.5D
        );
    }

    /**
     * Points the lead away from the anchor, measured between block coordinates. Example: anchor
     * (0, 0), approach (3, 4): direction (0.6, 0.8), approach centre (3.5, 4.5), lead (3.5 + 7.2,
     * 4.5 + 9.6) = (10.7, 14.1).
     */
    private static RoadPoint approachLead(WorldInterestPoint point) {
        double approachX = point.approach().getX() + 0.5D;
        double approachZ = point.approach().getZ() + 0.5D;
        double directionX = point.approach().getX() - point.anchor().getX();
        double directionZ = point.approach().getZ() - point.anchor().getZ();
        double length = Math.hypot(directionX, directionZ);
        // An approach directly over the anchor has no direction, so the lead equals the approach
        // centre and no handoff leg is planned.
        if (length < 0.00000001D) {
            return new RoadPoint(approachX, 0.0D, approachZ);
        }
        return new RoadPoint(
                approachX + (directionX / length) * AUTHORED_APPROACH_LEAD,
                0.0D,
                approachZ + (directionZ / length) * AUTHORED_APPROACH_LEAD
        );
    }

    /**
     * Returns nodes whose cells touch the box and whose jittered position lies inside it, since a
     * touched cell can place its node outside the box.
     */
    static List<RoadNode> nodesInArea(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            double minX,
            double minZ,
            double maxX,
            double maxZ
    ) {
        CellBounds cells = cellBounds(origin, minX, minZ, maxX, maxZ);
        ArrayList<RoadNode> result = new ArrayList<>();
        for (int x = cells.minX(); x <= cells.maxX(); x++) {
            for (int z = cells.minZ(); z <= cells.maxZ(); z++) {
                RoadNode node = baseNode(worldSeed, origin, terrain, x, z);
                if (node != null && node.x() >= minX && node.x() <= maxX
                        && node.z() >= minZ && node.z() <= maxZ) {
                    result.add(node);
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Final edge list of a node, computed once per node id per world cache.
     */
    private static List<RoadEdge> relativeNeighbourEdges(
            long seed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            RoadNode node
    ) {
        return cache(seed, origin, terrain).edgesByNode().computeIfAbsent(
                node.id(),
                ignored -> computeRelativeNeighbourEdges(seed, origin, terrain, node)
        );
    }

    /**
     * Starts from the node's own relative-neighbour edges, records which roads already touch the
     * node, then adds edges to the nearest neighbours until the node has MINIMUM_AMBIENT_DEGREE
     * incident roads; only edges emitted by this node are returned.
     */
    private static List<RoadEdge> computeRelativeNeighbourEdges(
            long seed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            RoadNode node
    ) {
        List<RoadNode> nearby = nearbyNodes(seed, origin, terrain, node);
        Map<String, RoadEdge> emitted = new HashMap<>();
        Set<String> incident = new HashSet<>();
        for (RoadEdge edge : rawRelativeNeighbourEdges(seed, origin, terrain, node)) {
            emitted.put(edge.roadId(), edge);
            incident.add(edge.roadId());
        }
        for (RoadNode candidate : nearby) {
            // Raw edges are emitted only by their lower-id endpoint, so ask lower-id neighbours
            // for the edges that touch this node.
            if (candidate.id().compareTo(node.id()) >= 0) {
                continue;
            }
            for (RoadEdge edge : rawRelativeNeighbourEdges(seed, origin, terrain, candidate)) {
                if (edge.from().id().equals(node.id()) || edge.to().id().equals(node.id())) {
                    incident.add(edge.roadId());
                }
            }
        }
        // Neighbours come nearest first, so the top-up links the closest nodes not yet incident;
        // incident.add returns false for a road already counted, so no edge is added twice.
        for (RoadNode candidate : nearby) {
            if (incident.size() >= MINIMUM_AMBIENT_DEGREE) {
                break;
            }
            RoadEdge edge = canonicalEdge(node, candidate);
            if (incident.add(edge.roadId())) {
                emitted.putIfAbsent(edge.roadId(), edge);
            }
        }
        // Sorted by road id for a stable order.
        return emitted.values().stream()
                .sorted(Comparator.comparing(RoadEdge::roadId))
                .toList();
    }

    /**
     * Collects the nodes of the 7 by 7 cells around the node's cell, sorted by squared distance
     * and then id so ties resolve the same way each time.
     */
    private static List<RoadNode> nearbyNodes(
            long seed, RoadOrigin origin, RoadTerrainSampler terrain, RoadNode node
    ) {
        ArrayList<RoadNode> nearby = new ArrayList<>();
        for (int x = node.cellX() - NEIGHBOUR_CELLS; x <= node.cellX() + NEIGHBOUR_CELLS; x++) {
            for (int z = node.cellZ() - NEIGHBOUR_CELLS; z <= node.cellZ() + NEIGHBOUR_CELLS; z++) {
                RoadNode candidate = baseNode(seed, origin, terrain, x, z);
                if (candidate != null && !candidate.id().equals(node.id())) {
                    nearby.add(candidate);
                }
            }
        }
        nearby.sort(Comparator.<RoadNode>comparingDouble(candidate -> distanceSquared(node, candidate))
                .thenComparing(RoadNode::id));
        return List.copyOf(nearby);
    }

    /**
     * Raw relative-neighbour edges of a node, computed once per node id per world cache.
     */
    private static List<RoadEdge> rawRelativeNeighbourEdges(
            long seed, RoadOrigin origin, RoadTerrainSampler terrain, RoadNode node
    ) {
        return cache(seed, origin, terrain).rawEdgesByNode().computeIfAbsent(
                node.id(),
                ignored -> computeRawRelativeNeighbourEdges(node, nearbyNodes(seed, origin,
                        terrain, node))
        );
    }

    /**
     * Keeps an edge to a neighbour unless some third node is closer to both ends than they are to
     * each other. Example: A and B at squared distance 100, C at 50 from A and 60 from B, so A–B
     * is dropped. Only the lower-id end emits an edge, so each one appears once.
     */
    private static List<RoadEdge> computeRawRelativeNeighbourEdges(
            RoadNode node,
            List<RoadNode> nearby
    ) {
        ArrayList<RoadEdge> edges = new ArrayList<>();
        for (RoadNode candidate : nearby) {
            double edgeDistance = distanceSquared(node, candidate);
            boolean blocked = nearby.stream().anyMatch(other -> !other.id().equals(candidate.id())
                    && distanceSquared(node, other) < edgeDistance
                    && distanceSquared(candidate, other) < edgeDistance);
            // Id order is lexical, not numeric, e.g. "c_10_0" sorts before "c_2_0"; the same order
            // is used by canonicalEdge.
            if (!blocked && node.id().compareTo(candidate.id()) < 0) {
                edges.add(canonicalEdge(node, candidate));
            }
        }
        return List.copyOf(edges);
    }

    /**
     * Links spawn_a and spawn_b to the grid, each through its nearest node that has a routable
     * edge.
     */
    private static List<RoadEdge> spawnConnectors(long seed, RoadOrigin origin, RoadTerrainSampler terrain) {
        RoadNode left = spawnNode(origin, "spawn_a", -SPAWN_EDGE_HALF_LENGTH);
        RoadNode right = spawnNode(origin, "spawn_b", SPAWN_EDGE_HALF_LENGTH);
        ArrayList<RoadEdge> result = new ArrayList<>();
        connectSpawnNode(seed, origin, terrain, left, result);
        connectSpawnNode(seed, origin, terrain, right, result);
        return List.copyOf(result);
    }

    /**
     * Spawn nodes carry Integer.MIN_VALUE as cell coordinates, so their neighbour cells come from
     * cellAt on their position instead. Candidates are tried nearest first and the first edge that
     * routes to a non-empty road is kept; if none routes, that spawn end has no connector.
     */
    private static void connectSpawnNode(
            long seed, RoadOrigin origin, RoadTerrainSampler terrain, RoadNode spawn, List<RoadEdge> result
    ) {
        CellPos center = cellAt(origin, spawn.x(), spawn.z());
        ArrayList<RoadNode> candidates = new ArrayList<>();
        for (int x = center.x() - NEIGHBOUR_CELLS; x <= center.x() + NEIGHBOUR_CELLS; x++) {
            for (int z = center.z() - NEIGHBOUR_CELLS; z <= center.z() + NEIGHBOUR_CELLS; z++) {
                RoadNode candidate = baseNode(seed, origin, terrain, x, z);
                if (candidate != null) {
                    candidates.add(candidate);
                }
            }
        }
        for (RoadNode candidate : candidates.stream()
                .sorted(Comparator.<RoadNode>comparingDouble(value -> distanceSquared(spawn, value))
                        .thenComparing(RoadNode::id))
                .toList()) {
            // "c_" ids sort before "spawn_" ids, so a connector id looks like
            // "owned:c_0_1:spawn_b".
            RoadEdge edge = canonicalEdge(spawn, candidate);
            if (!sampleEdge(seed, origin, terrain, edge).isEmpty()) {
                result.add(edge);
                return;
            }
        }
    }

    /**
     * The through road is computed once per world cache and stored under SPAWN_ROAD_ID.
     */
    private static List<RoadSegment> spawnThroughRoad(long seed, RoadOrigin origin, RoadTerrainSampler terrain) {
        return cache(seed, origin, terrain).baseSegmentsByRoad().computeIfAbsent(
                SPAWN_ROAD_ID,
                ignored -> computeSpawnThroughRoad(seed, origin, terrain)
        );
    }

    private static List<RoadSegment> computeSpawnThroughRoad(
            long seed,
            RoadOrigin origin,
            RoadTerrainSampler terrain
    ) {
        // A fixed straight frontage runs through the origin; each side is routed separately
        // between its spawn node and the frontage end.
        RoadNode left = spawnNode(origin, "spawn_a", -SPAWN_EDGE_HALF_LENGTH);
        RoadNode right = spawnNode(origin, "spawn_b", SPAWN_EDGE_HALF_LENGTH);
        RoadPoint middle = new RoadPoint(origin.x(), 0.0D, origin.z());
        RoadPoint leftFrontage = localPoint(origin, -SPAWN_FRONTAGE_HALF_LENGTH, 0.0D);
        RoadPoint rightFrontage = localPoint(origin, SPAWN_FRONTAGE_HALF_LENGTH, 0.0D);
        ArrayList<RoadSegment> result = new ArrayList<>();
        RoadPoint leftPoint = new RoadPoint(left.x(), 0.0D, left.z());
        RoadPoint rightPoint = new RoadPoint(right.x(), 0.0D, right.z());
        // One trace covers both side plans and is null unless verbose diagnostics match this road.
        OwnedRoadTrace.Attempt trace = ambientTrace(seed, SPAWN_ROAD_ID, leftPoint, rightPoint);
        OwnedRoadRoutePlanner.Plan leftPlan = OwnedRoadRoutePlanner.plan(
                seed, SPAWN_ROAD_ID + ":left", terrain, leftPoint, leftFrontage, trace,
                Map.of("baseNetwork", Boolean.TRUE, "side", "left"));
        OwnedRoadRoutePlanner.Plan rightPlan = OwnedRoadRoutePlanner.plan(
                seed, SPAWN_ROAD_ID + ":right", terrain, rightFrontage, rightPoint, trace,
                Map.of("baseNetwork", Boolean.TRUE, "side", "right"));
        // Ordinals run from spawn_a through the frontage to spawn_b: left plan, then the two
        // frontage segments, then the right plan.
        int ordinal = 0;
        // A failed side plan is left out while the frontage stays, so the through road always
        // holds at least the two frontage segments.
        if (leftPlan.complete()) {
            ordinal = appendPlan(SPAWN_ROAD_ID, leftPlan, ordinal, result);
        }
        result.add(new RoadSegment(
                SPAWN_ROAD_ID, ROAD_TIER, ordinal++, leftFrontage, middle, ROAD_HALF_WIDTH));
        result.add(new RoadSegment(
                SPAWN_ROAD_ID, ROAD_TIER, ordinal++, middle, rightFrontage, ROAD_HALF_WIDTH));
        if (rightPlan.complete()) {
            appendPlan(SPAWN_ROAD_ID, rightPlan, ordinal, result);
        }
        List<RoadSegment> completed = List.copyOf(result);
        // The trace records success only when both side plans completed.
        traceAmbientPlan(trace, completed, leftPlan.complete() && rightPlan.complete());
        return completed;
    }

    /**
     * Routed segments of an edge, cached by road id including empty results, so an edge that
     * failed to route is not planned again.
     */
    private static List<RoadSegment> sampleEdge(
            long seed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            RoadEdge edge
    ) {
        return cache(seed, origin, terrain).baseSegmentsByRoad().computeIfAbsent(
                edge.roadId(),
                ignored -> computeSampleEdge(seed, terrain, edge)
        );
    }

    private static List<RoadSegment> normalizeCompleteRoad(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            List<RoadSegment> rawRoad,
            Collection<WorldInterestPoint> interestPoints
    ) {
        return normalizeCompleteRoad(worldSeed, origin, terrain, rawRoad, interestPoints, null);
    }

    /**
     * Normalises a whole road together with the nearby roads that may own its corridor and
     * returns only that road's segments, ordered by ordinal.
     */
    private static List<RoadSegment> normalizeCompleteRoad(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            List<RoadSegment> rawRoad,
            Collection<WorldInterestPoint> interestPoints,
            OwnedRoadTrace.Attempt trace
    ) {
        // Bounding box of the road's segment endpoints in world coordinates.
        double minimumX = Double.POSITIVE_INFINITY;
        double minimumZ = Double.POSITIVE_INFINITY;
        double maximumX = Double.NEGATIVE_INFINITY;
        double maximumZ = Double.NEGATIVE_INFINITY;
        for (RoadSegment segment : rawRoad) {
            minimumX = Math.min(minimumX, Math.min(segment.from().x(), segment.to().x()));
            minimumZ = Math.min(minimumZ, Math.min(segment.from().z(), segment.to().z()));
            maximumX = Math.max(maximumX, Math.max(segment.from().x(), segment.to().x()));
            maximumZ = Math.max(maximumZ, Math.max(segment.from().z(), segment.to().z()));
        }

        // Cells are found with the discovery halo; segments are kept within the normalisation halo.
        CellBounds discoveryCells = cellBounds(
                origin,
                minimumX - CORRIDOR_DISCOVERY_HALO,
                minimumZ - CORRIDOR_DISCOVERY_HALO,
                maximumX + CORRIDOR_DISCOVERY_HALO,
                maximumZ + CORRIDOR_DISCOVERY_HALO
        );
        ArrayList<RoadSegment> candidates = new ArrayList<>(rawRoadsInArea(
                worldSeed, origin, terrain, discoveryCells,
                minimumX - CORRIDOR_NORMALIZATION_HALO,
                minimumZ - CORRIDOR_NORMALIZATION_HALO,
                maximumX + CORRIDOR_NORMALIZATION_HALO,
                maximumZ + CORRIDOR_NORMALIZATION_HALO,
                interestPoints,
                candidateRoadId -> OwnedRoadCorridorNormalizer.mayOwnCorridor(
                        candidateRoadId, rawRoad.getFirst().roadId())
        ));
        String roadId = rawRoad.getFirst().roadId();
        // The collected copy of this road, if any, is replaced by the raw road passed in, so the
        // normaliser sees exactly one version of it.
        candidates.removeIf(segment -> segment.roadId().equals(roadId));
        candidates.addAll(rawRoad);

        // All candidates are normalised together, and only this road's segments are returned, in
        // ordinal order.
        return OwnedRoadCorridorNormalizer.normalize(candidates, trace).stream()
                .filter(segment -> segment.roadId().equals(roadId))
                .sorted(Comparator.comparingInt(RoadSegment::ordinal))
                .toList();
    }

    /**
     * Common trace attributes of an access; the result is unmodifiable, so callers copy it into a
     * LinkedHashMap before adding keys.
     */
    private static Map<String, Object> accessAttributes(RoadAccessPoint access, int index) {
        LinkedHashMap<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("accessIndex", index);
        attributes.put("accessRoadId", access.roadId());
        attributes.put("accessTier", access.tier());
        attributes.put("accessDistance", access.distance());
        attributes.put("accessCenter", List.of(
                access.center().x(), access.center().y(), access.center().z()));
        return Map.copyOf(attributes);
    }

    /**
     * One-to-one mapping from road passage to trace passage code.
     */
    private static OwnedRoadTrace.PassageCode passage(RoadPassage passage) {
        return switch (passage) {
            case SURFACE -> OwnedRoadTrace.PassageCode.SURFACE;
            case BRIDGE -> OwnedRoadTrace.PassageCode.BRIDGE;
            case TUNNEL -> OwnedRoadTrace.PassageCode.TUNNEL;
        };
    }

    /**
     * Emits one plan summary: DIRECT when connected with no segments, SUCCESS when connected with
     * segments, REJECTED otherwise; access details are added only when an access was selected.
     */
    private static void traceConnection(OwnedRoadTrace.Attempt trace, InterestPointConnection connection) {
        if (trace == null) {
            return;
        }
        LinkedHashMap<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("consideredCandidateCount", connection.candidateCount());
        attributes.put("expandedNodes", connection.expandedNodes());
        attributes.put("exactReplans", connection.exactReplans());
        if (connection.selectedAccess() != null) {
            attributes.put("selectedAccessRoadId", connection.selectedAccess().roadId());
            attributes.put("selectedAccessDistance", connection.selectedAccess().distance());
            attributes.put("parentRoadId", connection.selectedAccess().roadId());
            attributes.put("parentNetworkDistance", connection.parentNetworkDistance());
        }
        attributes.putAll(OwnedRoadTrace.geometrySummary(connection.segments()));
        OwnedRoadTrace.event(trace, OwnedRoadTrace.EventCode.ROAD_PLAN_SUMMARY,
                connection.connected()
                        ? connection.segments().isEmpty()
                        ? OwnedRoadTrace.ResultCode.DIRECT
                        : OwnedRoadTrace.ResultCode.SUCCESS
                        : OwnedRoadTrace.ResultCode.REJECTED,
                connection.reason(),
                OwnedRoadTrace.passage(connection.segments()),
                attributes);
    }

    /**
     * Collects every road in the area, with no road-id filter.
     */
    private static List<RoadSegment> rawRoadsInArea(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            CellBounds discoveryCells,
            double minimumX,
            double minimumZ,
            double maximumX,
            double maximumZ,
            Collection<WorldInterestPoint> interestPoints
    ) {
        return rawRoadsInArea(
                worldSeed,
                origin,
                terrain,
                discoveryCells,
                minimumX,
                minimumZ,
                maximumX,
                maximumZ,
                interestPoints,
                ignored -> true
        );
    }

    /**
     * Gathers whole roads in a fixed order: the through road, the spawn connectors, edges of nodes
     * in the scanned cells, then interest point spurs sorted by id text. visitedRoads makes each
     * road appear at most once, even when both endpoints list it.
     */
    private static List<RoadSegment> rawRoadsInArea(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            CellBounds discoveryCells,
            double minimumX,
            double minimumZ,
            double maximumX,
            double maximumZ,
            Collection<WorldInterestPoint> interestPoints,
            Predicate<String> roadFilter
    ) {
        ArrayList<RoadSegment> result = new ArrayList<>();
        HashSet<String> visitedRoads = new HashSet<>();
        if (roadFilter.test(SPAWN_ROAD_ID)) {
            appendCompleteIfIntersecting(
                    spawnThroughRoad(worldSeed, origin, terrain),
                    minimumX,
                    minimumZ,
                    maximumX,
                    maximumZ,
                    result,
                    visitedRoads
            );
        }
        for (RoadEdge edge : spawnConnectors(worldSeed, origin, terrain)) {
            if (!roadFilter.test(edge.roadId())) {
                continue;
            }
            if (couldIntersect(edge, minimumX, minimumZ, maximumX, maximumZ)) {
                appendCompleteIfIntersecting(
                        sampleEdge(worldSeed, origin, terrain, edge),
                        minimumX,
                        minimumZ,
                        maximumX,
                        maximumZ,
                        result,
                        visitedRoads
                );
            }
        }

        // The cell scan extends QUERY_EDGE_MARGIN_CELLS beyond the discovery cells, four more on
        // each side, so nodes just outside still contribute their edges.
        for (int cellX = discoveryCells.minX() - QUERY_EDGE_MARGIN_CELLS;
             cellX <= discoveryCells.maxX() + QUERY_EDGE_MARGIN_CELLS; cellX++) {
            for (int cellZ = discoveryCells.minZ() - QUERY_EDGE_MARGIN_CELLS;
                 cellZ <= discoveryCells.maxZ() + QUERY_EDGE_MARGIN_CELLS; cellZ++) {
                RoadNode node = baseNode(worldSeed, origin, terrain, cellX, cellZ);
                if (node == null) {
                    continue;
                }
                for (RoadEdge edge : relativeNeighbourEdges(worldSeed, origin, terrain, node)) {
                    if (!roadFilter.test(edge.roadId())) {
                        continue;
                    }
                    // couldIntersect is a cheap test on node positions that runs before
                    // sampleEdge, which may route the edge.
                    if (couldIntersect(edge, minimumX, minimumZ, maximumX, maximumZ)) {
                        appendCompleteIfIntersecting(
                                sampleEdge(worldSeed, origin, terrain, edge),
                                minimumX,
                                minimumZ,
                                maximumX,
                                maximumZ,
                                result,
                                visitedRoads
                        );
                    }
                }
            }
        }

        // Sorting by id text keeps the result order the same whatever order the caller's
        // collection has.
        for (WorldInterestPoint point : interestPoints.stream()
                .sorted(Comparator.comparing(value -> value.id().toString()))
                .toList()) {
            double approachX = point.approach().getX() + 0.5D;
            double approachZ = point.approach().getZ() + 0.5D;
            String roadId = interestPointRoadId(point, approachX, approachZ);
            if (!roadFilter.test(roadId)) {
                continue;
            }
            // Interest point spurs are not cell-indexed, so each one is checked directly.
            appendCompleteIfIntersecting(
                    rawInterestPointSpur(worldSeed, origin, terrain, roadId, point),
                    minimumX,
                    minimumZ,
                    maximumX,
                    maximumZ,
                    result,
                    visitedRoads
            );
        }
        return List.copyOf(result);
    }

    /**
     * Routes one edge between its node positions at height 0 and resamples the plan; an incomplete
     * plan yields an empty list.
     */
    private static List<RoadSegment> computeSampleEdge(
            long seed,
            RoadTerrainSampler terrain,
            RoadEdge edge
    ) {
        RoadNode from = edge.from();
        RoadNode to = edge.to();
        RoadPoint start = new RoadPoint(from.x(), 0.0D, from.z());
        RoadPoint end = new RoadPoint(to.x(), 0.0D, to.z());
        OwnedRoadTrace.Attempt trace = ambientTrace(seed, edge.roadId(), start, end);
        OwnedRoadRoutePlanner.Plan route = OwnedRoadRoutePlanner.plan(
                seed, edge.roadId(), terrain, start, end, trace,
                Map.of("baseNetwork", Boolean.TRUE));
        if (!route.complete()) {
            traceAmbientPlan(trace, List.of(), false);
            return List.of();
        }
        ArrayList<RoadSegment> result = new ArrayList<>();
        appendPlan(edge.roadId(), route, 0, result);
        List<RoadSegment> completed = List.copyOf(result);
        traceAmbientPlan(trace, completed, true);
        return completed;
    }

    /**
     * Returns null unless the verbose diagnostics filter matches a context centred on the midpoint
     * of the two endpoints in the overworld; callers pass the null on, and trace helpers skip work
     * when it is null.
     */
    private static OwnedRoadTrace.Attempt ambientTrace(
            long seed, String roadId, RoadPoint from, RoadPoint to
    ) {
        OwnedRoadTrace.Context context = OwnedRoadTrace.ambientContext(
                seed, Level.OVERWORLD.location(), -1L, roadId,
                (from.x() + to.x()) * 0.5D, (from.z() + to.z()) * 0.5D);
        if (!OwnedRoadTrace.verboseMatches(context)) {
            return null;
        }
        OwnedRoadTrace.Attempt trace = OwnedRoadTrace.beginAttempt(
                context, -1L, OwnedRoadTrace.ReasonCode.TARGETED_DIAGNOSTICS);
        OwnedRoadTrace.event(trace, OwnedRoadTrace.EventCode.ROAD_REQUESTED,
                OwnedRoadTrace.ResultCode.ACCEPTED, OwnedRoadTrace.ReasonCode.TARGETED_DIAGNOSTICS,
                OwnedRoadTrace.PassageCode.NONE, Map.of("baseNetwork", Boolean.TRUE,
                        "from", List.of(from.x(), from.y(), from.z()),
                        "to", List.of(to.x(), to.y(), to.z())));
        return trace;
    }

    /**
     * Emits the plan summary and the attempt summary with the same result, reason and geometry.
     */
    private static void traceAmbientPlan(
            OwnedRoadTrace.Attempt trace, List<RoadSegment> segments, boolean complete
    ) {
        if (trace == null) {
            return;
        }
        Map<String, Object> attributes = OwnedRoadTrace.geometrySummary(segments);
        OwnedRoadTrace.ResultCode result = complete
                ? OwnedRoadTrace.ResultCode.SUCCESS
                : OwnedRoadTrace.ResultCode.REJECTED;
        OwnedRoadTrace.ReasonCode reason = complete
                ? OwnedRoadTrace.ReasonCode.ACCESS_ROUTE_ACCEPTED
                : OwnedRoadTrace.ReasonCode.ALL_VARIANTS_REJECTED;
        OwnedRoadTrace.event(trace, OwnedRoadTrace.EventCode.ROAD_PLAN_SUMMARY, result, reason,
                OwnedRoadTrace.passage(segments), attributes);
        OwnedRoadTrace.event(trace, OwnedRoadTrace.EventCode.ATTEMPT_SUMMARY, result, reason,
                OwnedRoadTrace.passage(segments), attributes);
    }

    /** Rounds runs of connected surface segments; other segments are kept and renumbered. */
    static List<RoadSegment> smoothSurfaceGeometry(
            String roadId, RoadTerrainSampler terrain, List<RoadSegment> source
    ) {
        if (roadId == null || roadId.isBlank() || terrain == null
                || source == null || source.stream().anyMatch(segment -> segment == null)) {
            throw new IllegalArgumentException("Organic road smoothing inputs must be present");
        }
        // Fewer than two segments cannot be rounded, so the input is returned as an unmodifiable
        // copy.
        if (source.size() < 2) {
            return List.copyOf(source);
        }
        ArrayList<RoadSegment> rounded = new ArrayList<>();
        int cursor = 0;
        while (cursor < source.size()) {
            AuthoredLocationSeedPlan.checkCancellation();
            RoadSegment current = source.get(cursor);
            // Non-surface segments are kept as they are but renumbered to their new position.
            if (current.passage() != RoadPassage.SURFACE) {
                rounded.add(reordinal(current, rounded.size()));
                cursor++;
                continue;
            }
            // A run grows while the next segment is surface and starts where the previous one
            // ended, within 1e-8 in XZ.
            int end = cursor + 1;
            while (end < source.size()
                    && source.get(end).passage() == RoadPassage.SURFACE
                    && sameXZ(source.get(end - 1).to(), source.get(end).from())) {
                end++;
            }
            List<RoadSegment> run = source.subList(cursor, end);
            List<RoadPoint> curve = roundedSurfaceRun(terrain, run);
            // When a run cannot be rounded, its original segments are kept and renumbered.
            if (curve.isEmpty()) {
                for (RoadSegment segment : run) {
                    rounded.add(reordinal(segment, rounded.size()));
                }
            } else {
                // Each pair of consecutive curve points becomes a surface segment using the run's
                // first half width; ordinals continue from the output size, so the result is
                // numbered 0, 1, 2 and so on.
                for (int index = 1; index < curve.size(); index++) {
                    rounded.add(new RoadSegment(
                            roadId,
                            ROAD_TIER,
                            rounded.size(),
                            curve.get(index - 1),
                            curve.get(index),
                            run.getFirst().halfWidth(),
                            RoadPassage.SURFACE
                    ));
                }
            }
            cursor = end;
        }
        return List.copyOf(rounded);
    }

    /**
     * Cuts corners by taking points at 1/4 and 3/4 of each edge between the first and last vertex.
     * Example: vertices (0, 0), (8, 0), (8, 8) give controls (0, 0), (2, 0), (6, 0), (8, 2), (8,
     * 6), (8, 8), so the corner at (8, 0) is replaced by the cut from (6, 0) to (8, 2). A single
     * segment returns empty.
     */
    private static List<RoadPoint> roundedSurfaceRun(
            RoadTerrainSampler terrain, List<RoadSegment> run
    ) {
        if (run.size() < 2) {
            return List.of();
        }
        ArrayList<RoadPoint> vertices = new ArrayList<>();
        vertices.add(run.getFirst().from());
        run.forEach(segment -> vertices.add(segment.to()));
        ArrayList<RoadPoint> control = new ArrayList<>();
        control.add(vertices.getFirst());
        for (int index = 0; index < vertices.size() - 1; index++) {
            RoadPoint first = vertices.get(index);
            RoadPoint second = vertices.get(index + 1);
            control.add(interpolateXZ(first, second, 0.25D));
            control.add(interpolateXZ(first, second, 0.75D));
        }
        control.add(vertices.getLast());

        ArrayList<RoadPoint> sampled = new ArrayList<>();
        sampled.add(vertices.getFirst());
        for (int index = 1; index < control.size(); index++) {
            AuthoredLocationSeedPlan.checkCancellation();
            RoadPoint from = sampled.getLast();
            RoadPoint target = control.get(index);
            double length = Math.hypot(target.x() - from.x(), target.z() - from.z());
            // Each stretch between controls is split into ceil(length / 4) steps, at least one;
            // the stretch from (2, 0) to (6, 0) is a single step.
            int steps = Math.max(1, (int) Math.ceil(length / SAMPLE_SPACING));
            double startX = from.x();
            double startZ = from.z();
            for (int step = 1; step <= steps; step++) {
                double t = (double) step / steps;
                RoadPoint interpolated = new RoadPoint(
                        startX + (target.x() - startX) * t,
                        0.0D,
                        startZ + (target.z() - startZ) * t
                );
                // The final vertex is kept exactly; every other sample takes the terrain height.
                RoadPoint point = index == control.size() - 1 && step == steps
                        ? vertices.getLast()
                        : surfacePoint(terrain, interpolated);
                RoadPoint previous = sampled.getLast();
                double runLength = Math.hypot(point.x() - previous.x(), point.z() - previous.z());
                RoadTerrainSampler.TerrainSample sample = terrain.sample(point.x(), point.z());
                // Any sample on wet ground or on land the spawn profile rejects, any zero-length
                // step, or any grade above 0.42 abandons the whole run. Example: 4 blocks across
                // with a rise of 2 is a grade of 0.5 and fails, a rise of 1.6 gives 0.4 and
                // passes.
                if (sample.wet()
                        || !SPAWN_ROAD_FEASIBILITY.isTraversableLand(sample.continentalness())
                        || runLength <= 0.00000001D
                        // Grades above 42 percent abandon smoothing for this run.
                        || Math.abs(point.y() - previous.y()) / runLength > 0.42D) {
                    return List.of();
                }
                sampled.add(point);
            }
        }
        return List.copyOf(sampled);
    }

    /**
     * Interpolates in XZ only and sets y to 0; heights are filled in later by surfacePoint.
     */
    private static RoadPoint interpolateXZ(RoadPoint first, RoadPoint second, double fraction) {
        return new RoadPoint(
                first.x() + (second.x() - first.x()) * fraction,
                0.0D,
                first.z() + (second.z() - first.z()) * fraction
        );
    }

    /**
     * Takes x and z from the point and y from the sampled terrain height.
     */
    private static RoadPoint surfacePoint(RoadTerrainSampler terrain, RoadPoint point) {
        RoadTerrainSampler.TerrainSample sample = terrain.sample(point.x(), point.z());
        return new RoadPoint(point.x(), sample.height(), point.z());
    }

    /**
     * Positions match when both x and z differ by at most 1e-8; y is ignored.
     */
    private static boolean sameXZ(RoadPoint first, RoadPoint second) {
        return Math.abs(first.x() - second.x()) <= 0.00000001D
                && Math.abs(first.z() - second.z()) <= 0.00000001D;
    }

    /**
     * Copies the segment with a new ordinal, keeping road id, tier, endpoints, width and passage.
     */
    private static RoadSegment reordinal(RoadSegment segment, int ordinal) {
        return new RoadSegment(
                segment.roadId(),
                segment.tier(),
                ordinal,
                segment.from(),
                segment.to(),
                segment.halfWidth(),
                segment.passage()
        );
    }

    /**
     * Splits each leg into ceil(length / 4) equal pieces, at least one, interpolating x, y and z
     * linearly and keeping the leg's passage; returns the next free ordinal, so callers can chain
     * plans. Example: a 10 block leg gives 3 pieces of about 3.33 blocks.
     */
    private static int appendPlan(
            String roadId, OwnedRoadRoutePlanner.Plan plan, int firstOrdinal, List<RoadSegment> result
    ) {
        int ordinal = firstOrdinal;
        for (OwnedRoadRoutePlanner.RouteLeg leg : plan.legs()) {
            double length = Math.hypot(leg.to().x() - leg.from().x(), leg.to().z() - leg.from().z());
            int steps = Math.max(1, (int) Math.ceil(length / SAMPLE_SPACING));
            RoadPoint previous = leg.from();
            for (int step = 1; step <= steps; step++) {
                double t = (double) step / steps;
                RoadPoint current = new RoadPoint(
                        leg.from().x() + (leg.to().x() - leg.from().x()) * t,
                        leg.from().y() + (leg.to().y() - leg.from().y()) * t,
                        leg.from().z() + (leg.to().z() - leg.from().z()) * t
                );
                result.add(new RoadSegment(roadId, ROAD_TIER, ordinal++, previous, current,
                        ROAD_HALF_WIDTH, leg.passage()));
                previous = current;
            }
        }
        return ordinal;
    }

    /**
     * Adds one segment per leg with the planner's exact endpoints and no resampling; returns the
     * next free ordinal.
     */
    private static int appendExactPlanLegs(
            String roadId, OwnedRoadRoutePlanner.Plan plan, int firstOrdinal,
            List<RoadSegment> result
    ) {
        int ordinal = firstOrdinal;
        for (OwnedRoadRoutePlanner.RouteLeg leg : plan.legs()) {
            result.add(new RoadSegment(roadId, ROAD_TIER, ordinal++, leg.from(), leg.to(),
                    ROAD_HALF_WIDTH, leg.passage()));
        }
        return ordinal;
    }

    /**
     * Marks the road as visited before the intersection test, so a road that misses the box is not
     * tested again when reached from another node.
     */
    private static void appendCompleteIfIntersecting(
            List<RoadSegment> segments,
            double minX,
            double minZ,
            double maxX,
            double maxZ,
            List<RoadSegment> result,
            Set<String> visitedRoads
    ) {
        // The road id comes from the first segment, and all segments of one road share it.
        if (segments.isEmpty() || !visitedRoads.add(segments.getFirst().roadId())) {
            return;
        }
        // The whole road is kept as soon as any of its segments touches the area.
        if (segments.stream().anyMatch(segment -> intersects(segment, minX, minZ, maxX, maxZ))) {
            result.addAll(segments);
        }
    }

    /**
     * The node cache stores an Optional, since ConcurrentHashMap cannot hold null values, so empty
     * cells are remembered too.
     */
    private static RoadNode baseNode(
            long seed, RoadOrigin origin, RoadTerrainSampler terrain, int cellX, int cellZ
    ) {
        return cache(seed, origin, terrain).nodes()
                .computeIfAbsent(new CellPos(cellX, cellZ),
                        ignored -> Optional.ofNullable(computeBaseNode(seed, origin, terrain, cellX, cellZ)))
                .orElse(null);
    }

    /**
     * Decides from a hash of seed and cell whether the cell holds a node, then tries four jittered
     * positions and keeps the one with the lowest terrain cost.
     */
    private static RoadNode computeBaseNode(
            long seed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            int cellX,
            int cellZ
    ) {
        // Each cell coordinate is multiplied by its own fixed constant, xor-combined with the seed
        // and mixed, so a given seed and cell give the same hash every time.
        long hash = mix(seed ^ ((long) cellX * 0x9E3779B97F4A7C15L) ^ ((long) cellZ * 0xC2B2AE3D27D4EB4FL));
        // floorMod keeps the residue in 0 to 99 even for negative hashes.
        if (Math.floorMod(hash, 100L) >= NODE_PERCENT) {
            return null;
        }
        RoadPoint best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        long candidateHash = hash;
        // Each option advances the hash by adding a fixed constant and remixing; the x jitter uses
        // that hash and the z jitter a further mix of it, so the two axes differ. Ties keep the
        // earlier option because the comparison is strict.
        for (int option = 0; option < 4; option++) {
            candidateHash = mix(candidateHash + 7146057691288625177L);
            double localX = cellX * (double) CELL_SIZE + CELL_SIZE / 2.0D
                    + boundedSigned(candidateHash, CELL_JITTER);
            double localZ = cellZ * (double) CELL_SIZE + CELL_SIZE / 2.0D
                    + boundedSigned(mix(candidateHash), CELL_JITTER);
            // Positions are chosen in the origin's local frame and turned into world coordinates
            // here.
            RoadPoint point = localPoint(origin, localX, localZ);
            double score = nodeTerrainCost(terrain, point);
            if (score < bestCost) {
                best = point;
                bestCost = score;
            }
        }
        // The node stores its cell for neighbour searches and its id "c_<x>_<z>" for edge ids;
        // only x and z are kept, no height.
        return new RoadNode(baseNodeId(cellX, cellZ), cellX, cellZ, best.x(), best.z());
    }

    /**
     * Scores flatness and low ground: height times 0.35 plus 14 times the height range over the
     * centre and two samples 80 blocks off. Example: centre 64, samples 70 and 60 give 22.4 + 14 ×
     * 10 = 162.4.
     */
    private static double nodeTerrainCost(RoadTerrainSampler terrain, RoadPoint point) {
        RoadTerrainSampler.TerrainSample center = terrain.sample(point.x(), point.z());
        double minimum = center.height();
        double maximum = center.height();
        for (int[] offset : new int[][]{{80, 0}, {0, 80}}) {
            double height = terrain.sample(point.x() + offset[0], point.z() + offset[1]).height();
            minimum = Math.min(minimum, height);
            maximum = Math.max(maximum, height);
        }
        // Land the spawn profile rejects adds 1400 plus 1600 times the negated continentalness;
        // e.g. continentalness -0.25 adds 1400 + 400 = 1800.
        double oceanPenalty = SPAWN_ROAD_FEASIBILITY.isTraversableLand(center.continentalness())
                ? 0.0D
                : 1400.0D + (-center.continentalness()) * 1600.0D;
        return center.height() * 0.35D + (maximum - minimum) * 14.0D + oceanPenalty;
    }

    /**
     * Locking CACHES makes finding or creating a sampler's world map a single step; the inner
     * map's computeIfAbsent then creates at most one WorldCache per seed and origin.
     */
    private static WorldCache cache(long seed, RoadOrigin origin, RoadTerrainSampler terrain) {
        ConcurrentHashMap<WorldKey, WorldCache> worlds;
        synchronized (CACHES) {
            worlds = CACHES.computeIfAbsent(terrain, ignored -> new ConcurrentHashMap<>());
        }
        return worlds.computeIfAbsent(new WorldKey(seed, origin), ignored -> new WorldCache());
    }

    /**
     * Spawn nodes lie on the local x axis through the origin and use Integer.MIN_VALUE cells,
     * which no grid cell shares.
     */
    private static RoadNode spawnNode(RoadOrigin origin, String id, double localX) {
        RoadPoint point = localPoint(origin, localX, 0.0D);
        return new RoadNode(id, Integer.MIN_VALUE, Integer.MIN_VALUE, point.x(), point.z());
    }

    /**
     * Rebuilds a node from its id: the two spawn ids map to fixed positions, "c_x_z" to the cached
     * grid node, and anything else, including an empty cell, to null.
     */
    private static RoadNode nodeFromId(
            long seed, RoadOrigin origin, RoadTerrainSampler terrain, String id
    ) {
        if ("spawn_a".equals(id)) {
            return spawnNode(origin, id, -SPAWN_EDGE_HALF_LENGTH);
        }
        if ("spawn_b".equals(id)) {
            return spawnNode(origin, id, SPAWN_EDGE_HALF_LENGTH);
        }
        String[] parts = id.split("_");
        if (parts.length != 3 || !"c".equals(parts[0])) {
            return null;
        }
        try {
            return baseNode(seed, origin, terrain,
                    Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Orders the endpoints so that from has the lexically smaller id, giving one id per node pair,
     * e.g. "owned:c_0_0:spawn_a" whichever order the nodes arrive in.
     */
    private static RoadEdge canonicalEdge(RoadNode first, RoadNode second) {
        return first.id().compareTo(second.id()) <= 0
                ? new RoadEdge("owned:" + first.id() + ":" + second.id(), first, second)
                : new RoadEdge("owned:" + second.id() + ":" + first.id(), second, first);
    }

    private static String baseNodeId(int cellX, int cellZ) {
        return "c_" + cellX + "_" + cellZ;
    }

    /**
     * A world box becomes a rotated square in the local frame, so all four corners are converted
     * and their minimum and maximum cells taken.
     */
    private static CellBounds cellBounds(
            RoadOrigin origin, double minX, double minZ, double maxX, double maxZ
    ) {
        CellPos first = cellAt(origin, minX, minZ);
        CellPos second = cellAt(origin, minX, maxZ);
        CellPos third = cellAt(origin, maxX, minZ);
        CellPos fourth = cellAt(origin, maxX, maxZ);
        return new CellBounds(
                Math.min(Math.min(first.x(), second.x()), Math.min(third.x(), fourth.x())),
                Math.min(Math.min(first.z(), second.z()), Math.min(third.z(), fourth.z())),
                Math.max(Math.max(first.x(), second.x()), Math.max(third.x(), fourth.x())),
                Math.max(Math.max(first.z(), second.z()), Math.max(third.z(), fourth.z()))
        );
    }

    /**
     * Projects onto the tangent (-directionZ, directionX) for local x and onto the direction for
     * local z, then floors by cell size. Example: direction (0, 1), offset (-100, 800) gives local
     * (100, 800) and cell (0, 1). It inverts localPoint when the direction has unit length.
     */
    private static CellPos cellAt(RoadOrigin origin, double worldX, double worldZ) {
        double dx = worldX - origin.x();
        double dz = worldZ - origin.z();
        double tangentX = -origin.directionZ();
        double tangentZ = origin.directionX();
        double localX = dx * tangentX + dz * tangentZ;
        double localZ = dx * origin.directionX() + dz * origin.directionZ();
        return new CellPos((int) Math.floor(localX / CELL_SIZE), (int) Math.floor(localZ / CELL_SIZE));
    }

    /**
     * Inverse of cellAt's rotation: origin plus tangent times local x plus direction times local
     * z, at height 0; e.g. direction (0, 1) and local (100, 800) gives origin plus (-100, 800).
     */
    private static RoadPoint localPoint(RoadOrigin origin, double localX, double localZ) {
        double tangentX = -origin.directionZ();
        double tangentZ = origin.directionX();
        return new RoadPoint(
                origin.x() + tangentX * localX + origin.directionX() * localZ,
                0.0D,
                origin.z() + tangentZ * localX + origin.directionZ() * localZ
        );
    }

    /**
     * Overlap test between the segment's XZ bounding box and the box, inclusive at the edges; a
     * diagonal segment can pass while missing the box itself.
     */
    private static boolean intersects(
            RoadSegment segment, double minX, double minZ, double maxX, double maxZ
    ) {
        return Math.max(segment.from().x(), segment.to().x()) >= minX
                && Math.min(segment.from().x(), segment.to().x()) <= maxX
                && Math.max(segment.from().z(), segment.to().z()) >= minZ
                && Math.min(segment.from().z(), segment.to().z()) <= maxZ;
    }

    /**
     * Widens the box spanned by the two node positions by half a cell, 360 blocks, on each side
     * before comparing it with the query box.
     */
    private static boolean couldIntersect(
            RoadEdge edge, double minX, double minZ, double maxX, double maxZ
    ) {
        double margin = CELL_SIZE / 2.0D;
        return Math.max(edge.from().x(), edge.to().x()) + margin >= minX
                && Math.min(edge.from().x(), edge.to().x()) - margin <= maxX
                && Math.max(edge.from().z(), edge.to().z()) + margin >= minZ
                && Math.min(edge.from().z(), edge.to().z()) - margin <= maxZ;
    }

    private static double distanceSquared(RoadNode first, RoadNode second) {
        double dx = second.x() - first.x();
        double dz = second.z() - first.z();
        return dx * dx + dz * dz;
    }

    /**
     * Rejects a missing origin or sampler, non-finite values, negative padding and reversed
     * bounds; a zero-size box such as a single point is allowed.
     */
    private static void validateBounds(
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            double minX,
            double minZ,
            double maxX,
            double maxZ,
            double padding
    ) {
        if (origin == null
                || terrain == null
                || !Double.isFinite(minX)
                || !Double.isFinite(minZ)
                || !Double.isFinite(maxX)
                || !Double.isFinite(maxZ)
                || !Double.isFinite(padding)
                || padding < 0.0D
                || minX > maxX
                || minZ > maxZ) {
            throw new IllegalArgumentException("Road query bounds and origin must be finite and ordered");
        }
    }

    /**
     * Maps a hash onto -bound to bound inclusive; for 270 the modulus is 541, and floorMod keeps
     * negative hashes in range.
     */
    private static int boundedSigned(long hash, int bound) {
        return Math.floorMod(hash, bound * 2 + 1) - bound;
    }

    /**
     * Alternating xor-shifts and multiplications spread every input bit across the result, so
     * neighbouring seeds and cells give very different hashes.
     */
    private static long mix(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Grid node with its cell coordinates and world x and z; spawn nodes use Integer.MIN_VALUE for
     * both cells.
     */
    record RoadNode(String id, int cellX, int cellZ, double x, double z) {
    }

    /**
     * Outcome of connecting an interest point: the spur segments, the access it joins, the network
     * distance to that access's road, and planner counters for diagnostics.
     */
    record InterestPointConnection(
            boolean connected,
            List<RoadSegment> segments,
            String roadId,
            RoadAccessPoint selectedAccess,
            double parentNetworkDistance,
            int candidateCount,
            int expandedNodes,
            int exactReplans,
            OwnedRoadTrace.ReasonCode reason
    ) {
        /**
         * Segments are copied into an unmodifiable list, so a null list throws; a connection with
         * a selected access must have a finite, non-negative parent network distance.
         */
        public InterestPointConnection {
            segments = List.copyOf(segments);
            if (candidateCount < 0 || expandedNodes < 0 || exactReplans < 0
                    || reason == null
                    || (connected && selectedAccess != null
                    && (!Double.isFinite(parentNetworkDistance)
                    || parentNetworkDistance < 0.0D))) {
                throw new IllegalArgumentException("Interest point connection counters are invalid");
            }
        }

        /**
         * Short form with no road id, no access, -1 network distance and zero counters; the reason
         * follows the connected flag.
         */
        InterestPointConnection(boolean connected, List<RoadSegment> segments) {
            this(connected, segments, null, null, -1.0D, 0, 0, 0,
                    connected
                            ? OwnedRoadTrace.ReasonCode.ACCESS_ROUTE_ACCEPTED
                            : OwnedRoadTrace.ReasonCode.NO_PATH);
        }

        private static InterestPointConnection connected(List<RoadSegment> segments) {
            return new InterestPointConnection(true, segments);
        }

        private static InterestPointConnection disconnected() {
            return new InterestPointConnection(false, List.of());
        }

        /**
         * Connected result with all details; the access may be null, and only a non-null access
         * requires a valid network distance.
         */
        private static InterestPointConnection connected(
                String roadId,
                List<RoadSegment> segments,
                RoadAccessPoint selectedAccess,
                double parentNetworkDistance,
                int candidateCount,
                int expandedNodes,
                int exactReplans,
                OwnedRoadTrace.ReasonCode reason
        ) {
            return new InterestPointConnection(
                    true,
                    segments,
                    roadId,
                    selectedAccess,
                    parentNetworkDistance,
                    candidateCount,
                    expandedNodes,
                    exactReplans,
                    reason
            );
        }

        /**
         * Disconnected result with no segments, no access and -1 as network distance, keeping the
         * counters and reason.
         */
        private static InterestPointConnection disconnected(
                String roadId,
                OwnedRoadTrace.ReasonCode reason,
                int candidateCount,
                int expandedNodes,
                int exactReplans
        ) {
            return new InterestPointConnection(
                    false,
                    List.of(),
                    roadId,
                    null,
                    -1.0D,
                    candidateCount,
                    expandedNodes,
                    exactReplans,
                    reason
            );
        }
    }

    /**
     * Result of the ranked spur planner; segments are empty when no access was routed or when the
     * approach is already on a road.
     */
    record SpurPlan(
            List<RoadSegment> segments, RoadAccessPoint selectedAccess, int expandedNodes,
            int exactReplans, OwnedRoadTrace.ReasonCode reason,
            int consideredCandidates, double parentNetworkDistance
    ) {
        /**
         * A selected access requires a finite, non-negative network distance, while failures use
         * null and -1; the segment list is copied.
         */
        SpurPlan {
            segments = List.copyOf(segments);
            if (expandedNodes < 0 || exactReplans < 0 || consideredCandidates < 0 || reason == null
                    || (selectedAccess != null
                    && (!Double.isFinite(parentNetworkDistance)
                    || parentNetworkDistance < 0.0D))) {
                throw new IllegalArgumentException("Interest point spur result is invalid");
            }
        }

        /**
         * Failure used when there are no accesses to try, with zero counters.
         */
        private static SpurPlan failed() {
            return new SpurPlan(List.of(), null, 0, 0,
                    OwnedRoadTrace.ReasonCode.NO_CONNECTED_ROAD, 0, -1.0D);
        }
    }

    /**
     * Access candidate paired with its network distance from the connected roads and its estimated
     * construction cost, the straight gap to the access.
     */
    record ConnectedAccess(
            RoadAccessPoint access,
            double networkDistance,
            double estimatedConstructionCost
    ) {
        /**
         * Both values must be finite and non-negative, so an access with an unknown network
         * distance cannot be held in this record.
         */
        ConnectedAccess {
            if (access == null
                    || !Double.isFinite(networkDistance)
                    || networkDistance < 0.0D
                    || !Double.isFinite(estimatedConstructionCost)
                    || estimatedConstructionCost < 0.0D) {
                throw new IllegalArgumentException("Connected road access costs must be finite");
            }
        }
    }

    /** Sampled position where a candidate branch touches an existing road. */
    record TreeContact(
            RoadAccessPoint access,
            RoadPoint branchPoint,
            double branchDistance
    ) {
        /**
         * The branch distance is measured along the branch from its start and must be finite and
         * non-negative.
         */
        TreeContact {
            if (access == null || branchPoint == null
                    || !Double.isFinite(branchDistance) || branchDistance < 0D) {
                throw new IllegalArgumentException("Tree contact must have finite geometry");
            }
        }
    }

    /**
     * Edge between two nodes; canonicalEdge puts the node with the smaller id in from, and roadId
     * is "owned:<from>:<to>".
     */
    private record RoadEdge(String roadId, RoadNode from, RoadNode to) {
    }

    /**
     * Graph step to a neighbouring endpoint with its passage-weighted cost.
     */
    private record NetworkStep(RoadXZ to, double cost) {
    }

    /**
     * Queue entry for the shortest-path search; entries are compared by distance, then x, then z.
     */
    private record NetworkDistance(RoadXZ point, double distance) {
    }

    /**
     * Endpoint key compared by exact x and z doubles, so two segment ends join in the graph only
     * when their coordinates are bit-for-bit equal.
     */
    private record RoadXZ(double x, double z) {
        static RoadXZ of(RoadPoint point) {
            return new RoadXZ(point.x(), point.z());
        }
    }

    private record CellPos(int x, int z) {
    }

    private record CellBounds(int minX, int minZ, int maxX, int maxZ) {
    }

    /**
     * Second-level cache key; one WorldCache exists per seed and origin for each terrain sampler.
     */
    private record WorldKey(long seed, RoadOrigin origin) {
    }

    /**
     * Memo tables for one world; each map is filled through computeIfAbsent, so a key's value is
     * computed at most once and then shared by all callers.
     */
    private static final class WorldCache {
        /**
         * Node or empty Optional per cell, so empty cells are not rehashed.
         */
        private final ConcurrentHashMap<CellPos, Optional<RoadNode>> nodes = new ConcurrentHashMap<>();
        /**
         * Relative-neighbour edges emitted by each node, keyed by node id.
         */
        private final ConcurrentHashMap<String, List<RoadEdge>> rawEdgesByNode =
                new ConcurrentHashMap<>();
        /**
         * Final edge lists, including top-up edges, keyed by node id.
         */
        private final ConcurrentHashMap<String, List<RoadEdge>> edgesByNode = new ConcurrentHashMap<>();
        /**
         * Routed segments of the through road and of grid and connector edges, keyed by road id;
         * empty lists mark edges that failed to route.
         */
        private final ConcurrentHashMap<String, List<RoadSegment>> baseSegmentsByRoad = new ConcurrentHashMap<>();
        /**
         * Spur segments keyed by spur road id, kept apart from ambient roads.
         */
        private final ConcurrentHashMap<String, List<RoadSegment>> interestPointSegmentsByRoad =
                new ConcurrentHashMap<>();

        ConcurrentHashMap<CellPos, Optional<RoadNode>> nodes() {
            return nodes;
        }

        ConcurrentHashMap<String, List<RoadEdge>> rawEdgesByNode() {
            return rawEdgesByNode;
        }

        ConcurrentHashMap<String, List<RoadEdge>> edgesByNode() {
            return edgesByNode;
        }

        ConcurrentHashMap<String, List<RoadSegment>> baseSegmentsByRoad() {
            return baseSegmentsByRoad;
        }

        ConcurrentHashMap<String, List<RoadSegment>> interestPointSegmentsByRoad() {
            return interestPointSegmentsByRoad;
        }
    }
}
