/*
 * Connects points of interest to the roads of an external road-generation mod and reads those
 * roads back, reaching the mod only through reflection. On the server thread, connect projects a
 * point's approach into a height-zero endpoint and asks Api.selectNetwork for a parent. An
 * existing connection of that endpoint wins; otherwise the nearest paved road centre is used. It
 * then registers the endpoint and requests a connection, or plans the whole surrounding region.
 * Api resolves every foreign method once, caches the result, and routes every call through its
 * invoke helper. Read-side helpers rebuild stored roads into immutable ConnectionRoad,
 * RoadFootprint and RoadSegment records, matching endpoints by X and Z only, so height never
 * splits identity.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.world.interest.WorldInterestPoint;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** All RoadWeaver reflection, ownership checks, and network selection live behind this guard. */
public final class RoadWeaverRoadConnector {

    /**
     * Serves as the namespace of the configured road feature, the prefix of every road id built
     * here, and the source tag of snapshot segments.
     */
    public static final String MOD_ID = "roadweaver";
    /**
     * Appears in BACKEND and in the incompatibility message thrown when reflection fails.
     */
    public static final String SUPPORTED_VERSION = "2.3.1-1.21.1";
    /**
     * Tags every RoadNetworkSnapshot built by Api.snapshot.
     */
    public static final RoadBackendId BACKEND = new RoadBackendId(MOD_ID, SUPPORTED_VERSION);

    /**
     * One radius in blocks serves both the parent search and the planned region around an
     * endpoint. It is squared into a long before comparing (2048 × 2048 = 4,194,304), so the
     * comparison cannot overflow an int.
     */
    static final int MAXIMUM_NETWORK_ATTACHMENT_DISTANCE = 2048;
    /**
     * verifyPackConfig demands exactly this width and the averaging radius below; any other value
     * throws.
     */
    static final int REQUIRED_ROAD_WIDTH = 3;
    static final int REQUIRED_AVERAGING_RADIUS = 8;
    /**
     * Block distance used to project endpoints ahead of an approach and to offset connection
     * starts and junctions along a road direction.
     */
    static final int ENDPOINT_LEAD = 12;
    /**
     * Looked up in the configured-feature registry on every materializeChunk call.
     */
    private static final ResourceLocation ROAD_FEATURE_ID =
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "road_feature");

    private RoadWeaverRoadConnector() {
    }

    /**
     * Queues only when both the level and the point belong to the overworld and the point has an
     * approach. The level is compared as a dimension key and the point as that key's location.
     * connect turns a false result into REJECTED_ENDPOINT without touching the API.
     */
    public static boolean canQueue(ServerLevel level, WorldInterestPoint point) {
        return level != null
                && point != null
                && Level.OVERWORLD.equals(level.dimension())
                && point.dimension().equals(Level.OVERWORLD.location())
                && point.approach() != null;
    }

    /** Submits the endpoint to RoadWeaver, planning the region when no network is nearby. */
    public static Result connect(ServerLevel level, WorldInterestPoint point) {
        return connect(level, point, true);
    }

    /** Registers the endpoint only when an authored network is already available nearby. */
    static Result connectToExisting(ServerLevel level, WorldInterestPoint point) {
        return connect(level, point, false);
    }

    /**
     * The bootstrap flag only matters when no parent is found: true plans the region, false
     * reports WAITING_FOR_NETWORK. All other outcomes are the same for both public entry points.
     */
    private static Result connect(ServerLevel level, WorldInterestPoint point, boolean bootstrapEmptyRegion) {
        // The rejection check comes before the thread check, so a rejected point returns a result
        // even when called from another thread.
        if (!canQueue(level, point)) {
            return new Result(Status.REJECTED_ENDPOINT, null, null, 0.0);
        }
        // The foreign registration and connection calls below must run on the server thread, so
        // any other thread gets an exception instead of a result.
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("RoadWeaver authored endpoints must be published on the server thread");
        }
        // The first load resolves every reflected handle. An incompatible mod version throws
        // IllegalStateException here, before any endpoint is touched.
        Api api = Api.load();
        // planningEndpoint also requires an anchor and throws when it is missing, even though
        // canQueue does not check it.
        BlockPos approach = planningEndpoint(point);
        // Looks for an existing connection of this endpoint first, then for paved road geometry
        // within the maximum distance. Both are compared by X and Z only.
        NetworkSelection selection =
                api.selectNetwork(level, approach, MAXIMUM_NETWORK_ATTACHMENT_DISTANCE);
        // For an existing connection, the parent is the other end of that edge. The junction is 12
        // blocks from the parent toward the approach, or the parent itself when the approach is
        // closer than that. No foreign state is changed on this path.
        if (selection.status() == SelectionStatus.ALREADY_CONNECTED) {
            // Example: parent (0,0,0) and approach (30,0,40) are 50 apart, so the junction becomes
            // (7,0,10) and the reported distance is the X/Z distance from (7,0,10) to (30,0,40).
            BlockPos junction = connectionJunction(selection.parent(), approach);
            return new Result(
                    Status.ALREADY_CONNECTED,
                    selection.parent(),
                    junction,
                    Math.sqrt(distanceSquaredXZ(junction, approach))
            );
        }
        // For a new parent, the selected parent is a paved road centre. The new connector starts
        // 12 blocks beyond it, on the side away from the approach, so the connector runs across
        // the existing road.
        if (selection.status() == SelectionStatus.NEW_PARENT) {
            BlockPos junction = selection.parent();
            // Example: junction (0,64,0) and approach (100,0,0) give a connection start of
            // (-12,0,0).
            BlockPos connectionStart = connectionStart(junction, approach);
            // The endpoint is registered before the connection is requested. The definition id is
            // passed as the structure id of the endpoint.
            api.registerEndpoint(level, approach, point.definitionId().toString());
            api.ensureConnection(level, connectionStart, approach);
            // Here the result's parent slot carries the connection start rather than the road
            // centre; the road centre goes in the junction slot.
            return new Result(Status.PLANNED, connectionStart, junction, Math.sqrt(distanceSquaredXZ(junction, approach)));
        }
        if (bootstrapEmptyRegion) {
            // Plans a square of side 4096 centred on the projected endpoint. The result carries no
            // parent, no junction and distance 0.
            api.planRegion(level, approach, MAXIMUM_NETWORK_ATTACHMENT_DISTANCE);
            return new Result(Status.AUTOMATIC_PLANNING, null, null, 0.0);
        }
        // connectToExisting stops here and leaves the endpoint unregistered until a network
        // appears.
        return new Result(Status.WAITING_FOR_NETWORK, null, null, 0.0);
    }

    /** Registers the starting shelter endpoint unless it is already connected. */
    public static void registerEarlyShelterEndpoint(ServerLevel level) {
        if (level == null || !Level.OVERWORLD.equals(level.dimension())) {
            return;
        }
        // The origin comes from the level's random state, so the same world seed yields the same
        // shelter origin.
        RoadOrigin origin = OwnedRoadOriginResolver.resolve(level.getChunkSource().randomState());
        // The endpoint is 12 blocks along the origin direction. It uses floor rather than the
        // rounding used in planningEndpoint. Example: origin (100.5, -20.2) with direction (1, 0)
        // gives (112, 0, -21).
        BlockPos endpoint = new BlockPos(
                (int) Math.floor(origin.x() + origin.directionX() * ENDPOINT_LEAD),
                0,
                (int) Math.floor(origin.z() + origin.directionZ() * ENDPOINT_LEAD)
        );
        Api api = Api.load();
        // Only an existing connection of this exact column stops registration. A NEW_PARENT or
        // NO_PARENT result still registers the endpoint, but no connection is requested here.
        if (api.selectNetwork(level, endpoint, MAXIMUM_NETWORK_ATTACHMENT_DISTANCE).status()
                == SelectionStatus.ALREADY_CONNECTED) {
            return;
        }
        // Registers under a fixed structure id rather than a point definition.
        api.registerEndpoint(level, endpoint, "megacore:shelter");
    }

    /** Projects the approach away from the anchor by the endpoint lead, at height zero. */
    static BlockPos planningEndpoint(WorldInterestPoint point) {
        // Every check throws rather than returning null, so callers always get a projected
        // height-zero position or an exception.
        if (point == null || point.approach() == null || point.anchor() == null) {
            throw new IllegalArgumentException("RoadWeaver endpoint requires authored anchor and approach");
        }
        // Uses the horizontal direction from anchor to approach; height differences between the
        // two are ignored.
        double dx = point.approach().getX() - point.anchor().getX();
        double dz = point.approach().getZ() - point.anchor().getZ();
        double length = Math.hypot(dx, dz);
        // When the approach sits directly above or below the anchor there is no direction, so the
        // approach column itself is used at height zero.
        if (length < 1.0E-8) {
            return canonicalEndpoint(point.approach());
        }
        // Example: anchor (0,64,0) and approach (3,70,4) give length 5. Rounded offsets are 0.6×12
        // → 7 and 0.8×12 → 10, so the endpoint is (10,0,14).
        return canonicalEndpoint(new BlockPos(
                point.approach().getX() + (int) Math.round(dx / length * ENDPOINT_LEAD),
                0,
                point.approach().getZ() + (int) Math.round(dz / length * ENDPOINT_LEAD)
        ));
    }

    /** Shifts only the new connector away from the already-authored parent road. */
    static BlockPos connectionStart(BlockPos junction, BlockPos target) {
        // Both inputs are flattened first, so differing heights in the same column still count as
        // the same place and throw.
        BlockPos canonicalJunction = canonicalEndpoint(junction);
        BlockPos canonicalTarget = canonicalEndpoint(target);
        if (canonicalJunction == null
                || canonicalTarget == null
                || sameXZ(canonicalJunction, canonicalTarget)) {
            throw new IllegalArgumentException("RoadWeaver junction and target must differ horizontally");
        }
        double dx = canonicalTarget.getX() - canonicalJunction.getX();
        double dz = canonicalTarget.getZ() - canonicalJunction.getZ();
        double length = Math.hypot(dx, dz);
        // Moves from the junction opposite to the target's direction, by 12 rounded blocks on each
        // axis. Example: junction (0,0,0) and target (0,0,-50) give (0,0,12).
        return new BlockPos(
                canonicalJunction.getX() - (int) Math.round(dx / length * ENDPOINT_LEAD),
                0,
                canonicalJunction.getZ() - (int) Math.round(dz / length * ENDPOINT_LEAD)
        );
    }

    /** Steps from the connection start toward the target by the endpoint lead. */
    static BlockPos connectionJunction(BlockPos connectionStart, BlockPos target) {
        // connect passes the existing parent as the start. The same-column check throws for
        // degenerate input instead of dividing by zero.
        BlockPos canonicalStart = canonicalEndpoint(connectionStart);
        BlockPos canonicalTarget = canonicalEndpoint(target);
        if (canonicalStart == null
                || canonicalTarget == null
                || sameXZ(canonicalStart, canonicalTarget)) {
            throw new IllegalArgumentException("RoadWeaver connection endpoints must differ horizontally");
        }
        double dx = canonicalTarget.getX() - canonicalStart.getX();
        double dz = canonicalTarget.getZ() - canonicalStart.getZ();
        double length = Math.hypot(dx, dz);
        // A target within 12 blocks gets the start itself as junction, so the step never
        // overshoots the target. Example: a target exactly 12 away returns the start.
        if (length <= ENDPOINT_LEAD) {
            return canonicalStart;
        }
        // Example: start (0,0,0) and target (30,0,40) give length 50 and rounded offsets 7.2 → 7
        // and 9.6 → 10, so the junction is (7,0,10).
        return new BlockPos(
                canonicalStart.getX() + (int) Math.round(dx / length * ENDPOINT_LEAD),
                0,
                canonicalStart.getZ() + (int) Math.round(dz / length * ENDPOINT_LEAD)
        );
    }

    /**
     * Flattens to height zero and keeps the same instance when it is already there; null passes
     * through. Endpoints registered with the mod and edges read back from it are both flattened,
     * so they compare equal column for column.
     */
    private static BlockPos canonicalEndpoint(BlockPos endpoint) {
        if (endpoint == null) {
            return null;
        }
        return endpoint.getY() == 0 ? endpoint : new BlockPos(endpoint.getX(), 0, endpoint.getZ());
    }

    /**
     * Returns a copy whose Y is the profile entry at the same index when that entry is a Number. A
     * missing, short or non-numeric profile keeps the stored Y. A null center returns null.
     */
    private static BlockPos withTargetHeight(BlockPos center, List<?> targetY, int index) {
        if (center == null) {
            return null;
        }
        int y = center.getY();
        if (targetY != null && index >= 0 && index < targetY.size()
                && targetY.get(index) instanceof Number number) {
            y = number.intValue();
        }
        return new BlockPos(center.getX(), y, center.getZ());
    }

    /**
     * Builds one height per center from the profile, using the same fallback as withTargetHeight.
     */
    private static int[] targetHeightArray(List<BlockPos> centers, List<?> targetY) {
        int[] result = new int[centers.size()];
        for (int index = 0; index < centers.size(); index++) {
            result[index] = withTargetHeight(centers.get(index), targetY, index).getY();
        }
        return result;
    }

    /**
     * A profile is complete only with one numeric entry per segment. A null entry fails the
     * instanceof test, so it also makes the profile incomplete.
     */
    private static boolean hasCompleteTargetProfile(List<?> targetY, int expectedSize) {
        return targetY != null
                && targetY.size() == expectedSize
                && targetY.stream().allMatch(value -> value instanceof Number);
    }

    /**
     * A candidate in the target's own column never qualifies. The bound is inclusive: with a
     * maximum of 2048, a point exactly 2048 blocks away on one axis passes.
     */
    private static boolean withinDistance(BlockPos position, BlockPos target, long maximumDistanceSquared) {
        return position != null
                && !sameXZ(position, target)
                && distanceSquaredXZ(position, target) <= maximumDistanceSquared;
    }

    /**
     * Throws IllegalStateException listing every checked setting when the mod's configuration
     * differs from the required values.
     */
    static void verifyPackConfig() {
        Api.load().verifyPackConfig();
    }

    /**
     * Matches the edge in either direction by X and Z. Returns MISSING when no stored edge joins
     * the two columns.
     */
    static ConnectionState connectionState(ServerLevel level, BlockPos from, BlockPos to) {
        return Api.load().connectionState(level, from, to);
    }

    static Optional<ConnectionRoad> connectionRoad(ServerLevel level, BlockPos from, BlockPos to) {
        return Api.load().connectionRoad(level, from, to);
    }

    /**
     * Any null argument yields empty before the API is loaded.
     */
    static Optional<ConnectionRoad> parentRoadNear(
            ServerLevel level,
            ConnectionRoad connectingRoad,
            BlockPos junction
    ) {
        if (level == null || connectingRoad == null || junction == null) {
            return Optional.empty();
        }
        // The connecting road's own id is excluded, so a road is never reported as its own parent.
        return Api.load().parentRoadNear(
                level,
                connectingRoad.roadId(),
                junction
        );
    }

    /** Natural roads are checked against biome materials; other roads against their own materials. */
    static boolean isExpectedPhysicalMaterial(
            ServerLevel level,
            ConnectionRoad road,
            BlockPos position,
            BlockState state
    ) {
        // Null input counts as a mismatch, never as an exception.
        if (level == null || road == null || position == null || state == null) {
            return false;
        }
        // Natural roads are matched against materials resolved at this position's biome on every
        // call. Other roads use the set captured when their ConnectionRoad was built.
        return road.roadType() == ConnectionRoad.NATURAL
                ? Api.load().isNaturalRoadMaterial(level, position, state)
                : road.acceptsPhysicalMaterial(state);
    }

    /**
     * The returned future completes when the mod's snap pass around the two flattened endpoints
     * finishes. Its value is discarded.
     */
    static CompletableFuture<Void> stabilizeConnection(ServerLevel level, BlockPos from, BlockPos to) {
        return Api.load().stabilizeConnection(level, from, to);
    }

    /**
     * Returns the most settled edge touching the endpoint, nearest first; the ordering is in the
     * Api method.
     */
    static Optional<ConnectionEdge> connectionForEndpoint(ServerLevel level, BlockPos endpoint) {
        return Api.load().connectionForEndpoint(level, endpoint);
    }

    static void invalidateWorldgenPlans(ServerLevel level, Collection<Long> chunks) {
        // Null arguments throw NullPointerException naming the argument, even when the collection
        // would have been empty.
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(chunks, "chunks");
        // An empty collection returns before the API is loaded.
        if (chunks.isEmpty()) {
            return;
        }
        // Passes an immutable copy, so later changes to the caller's collection do not reach the
        // mod. List.copyOf also rejects null elements.
        Api.load().invalidateWorldgenPlans(level, List.copyOf(chunks));
    }

    /** Collects the packed chunks covered by the sampled positions and the middle position. */
    static Set<Long> materializationChunks(BlockPos middle, List<BlockPos> positions) {
        LinkedHashSet<Long> chunks = new LinkedHashSet<>();
        if (positions != null) {
            positions.stream()
                    .filter(Objects::nonNull)
                    .map(position -> new ChunkPos(position).toLong())
                    .forEach(chunks::add);
        }
        if (middle != null) {
            chunks.add(new ChunkPos(middle).toLong());
        }
        return Set.copyOf(chunks);
    }

    public static RoadNetworkSnapshot snapshot(
            ServerLevel level,
            double minimumX,
            double minimumZ,
            double maximumX,
            double maximumZ
    ) {
        return Api.load().snapshot(level, minimumX, minimumZ, maximumX, maximumZ);
    }

    /** Places RoadWeaver's configured road feature in one chunk. */
    static boolean materializeChunk(ServerLevel level, long packedChunk) {
        // Unpacks the long produced by ChunkPos.toLong, the same packing used by
        // materializationChunks.
        ChunkPos chunk = new ChunkPos(packedChunk);
        // Load the chunk before the feature mutates it.
        level.getChunk(chunk.x, chunk.z);
        // The registry lookup happens on every call; a missing feature throws instead of silently
        // placing nothing.
        var feature = level.registryAccess()
                .registryOrThrow(Registries.CONFIGURED_FEATURE)
                .get(ROAD_FEATURE_ID);
        if (feature == null) {
            throw new IllegalStateException("RoadWeaver configured road feature is unavailable");
        }
        // The random source is seeded from the packed chunk XOR the world seed. Placing the same
        // chunk again in the same world therefore repeats the same random draws, while other
        // chunks and worlds differ.
        return feature.place(
                level,
                level.getChunkSource().getGenerator(),
                RandomSource.create(packedChunk ^ level.getSeed()),
                chunk.getWorldPosition()
        );
    }

    /**
     * Widens to long before subtracting, so coordinates near the int limits cannot overflow; Y is
     * ignored. Example: (3,70,4) against (0,0,0) gives 25.
     */
    private static long distanceSquaredXZ(BlockPos first, BlockPos second) {
        long dx = (long) first.getX() - second.getX();
        long dz = (long) first.getZ() - second.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Null on either side counts as different columns.
     */
    private static boolean sameXZ(BlockPos first, BlockPos second) {
        return first != null
                && second != null
                && first.getX() == second.getX()
                && first.getZ() == second.getZ();
    }

    /**
     * Compares the pair's axis-aligned bounding box with the bounds, inclusive on every side. A
     * diagonal pair can pass even when the segment itself misses the box. Example: (0,0) to
     * (10,10) against x 5..20 and z -5..2 passes, because every interval overlaps.
     */
    private static boolean intersects(
            BlockPos from,
            BlockPos to,
            double minimumX,
            double minimumZ,
            double maximumX,
            double maximumZ
    ) {
        return Math.max(from.getX(), to.getX()) >= minimumX
                && Math.min(from.getX(), to.getX()) <= maximumX
                && Math.max(from.getZ(), to.getZ()) >= minimumZ
                && Math.min(from.getZ(), to.getZ()) <= maximumZ;
    }

    /**
     * Prefers the other end of an existing non-failed connection of the target,
     * otherwise the nearest road geometry within the maximum distance.
     */
    static NetworkSelection selectNetwork(
            List<ConnectionSnapshot> connections,
            List<BlockPos> roadGeometry,
            BlockPos target,
            int maximumDistance
    ) {
        // Any null list or target, or a negative distance, means no parent rather than an
        // exception.
        if (connections == null || roadGeometry == null || target == null || maximumDistance < 0) {
            return NetworkSelection.none();
        }
        BlockPos canonicalTarget = canonicalEndpoint(target);
        // Nearest by X/Z distance, then by smaller X, Z and Y, so equal distances still give one
        // answer. Example: (3,?,4) and (4,?,3) are both 25 from the origin, and (3,?,4) wins on X.
        Comparator<BlockPos> order = Comparator
                .comparingLong((BlockPos endpoint) -> distanceSquaredXZ(endpoint, canonicalTarget))
                .thenComparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getZ)
                .thenComparingInt(Vec3i::getY);
        // Squared in long arithmetic, matching distanceSquaredXZ.
        long maximumDistanceSquared = (long) maximumDistance * maximumDistance;
        // Pending connections count here as well as completed ones; only failed edges are ignored.
        // No distance limit applies to these existing parents.
        Optional<BlockPos> existingParent = connections.stream()
                .filter(connection -> connection != null && !connection.failed())
                .map(connection -> {
                    // Whichever end shares the target's column decides which end becomes the
                    // parent. An edge that touches neither end maps to null and is dropped.
                    if (sameXZ(canonicalTarget, connection.from())) {
                        return connection.to();
                    }
                    if (sameXZ(canonicalTarget, connection.to())) {
                        return connection.from();
                    }
                    return null;
                })
                .filter(endpoint -> endpoint != null && !sameXZ(endpoint, canonicalTarget))
                .map(RoadWeaverRoadConnector::canonicalEndpoint)
                .min(order);
        // An existing connection always wins over nearer road geometry.
        if (existingParent.isPresent()) {
            return new NetworkSelection(SelectionStatus.ALREADY_CONNECTED, existingParent.get());
        }

        // Geometry candidates keep their profiled height. immutable() guards the chosen value
        // against changes to a mutable position.
        Optional<BlockPos> nearest = roadGeometry.stream()
                .filter(endpoint -> withinDistance(endpoint, canonicalTarget, maximumDistanceSquared))
                .map(BlockPos::immutable)
                .min(order);
        return nearest
                .map(endpoint -> new NetworkSelection(SelectionStatus.NEW_PARENT, endpoint))
                .orElseGet(NetworkSelection::none);
    }

    /** Returns the nearest bounded RoadWeaver endpoint. Already-attached endpoints are valid parents. */
    static NetworkSelection selectNetwork(
            List<ConnectionSnapshot> connections,
            BlockPos target,
            int maximumDistance
    ) {
        // With no geometry list, only an existing non-failed connection of the target can be
        // returned; otherwise the result is NO_PARENT.
        return selectNetwork(connections, List.of(), target, maximumDistance);
    }

    /** Checks the square of columns around the target for road geometry. */
    static boolean hasRoadGeometryNear(ServerLevel level, BlockPos target, int radius) {
        // Returns false for null input or a negative radius without loading the API.
        if (level == null || target == null || radius < 0) {
            return false;
        }
        return Api.load().hasRoadGeometryNear(level, target, radius);
    }

    /** Asks RoadWeaver whether the position lies on a road. */
    static boolean isRoadGeometryAt(ServerLevel level, BlockPos target) {
        // Short-circuits on null, so the API is loaded only for real queries.
        return level != null
                && target != null
                && Api.load().isRoadGeometryAt(level, target);
    }

    /** Tests the block against RoadWeaver's natural road materials. */
    static boolean isConfiguredRoadMaterial(BlockState state) {
        // A null state is false without loading the API. The material set behind this is cached on
        // first use.
        return state != null && Api.load().isConfiguredRoadMaterial(state);
    }


    /**
     * Turns consecutive horizontally distinct centers into surface segments,
     * keeping those that intersect the bounds. The ordinal counts every valid pair.
     */
    static List<RoadSegment> snapshotSegments(
            String roadId,
            int width,
            List<BlockPos> centers,
            double minimumX,
            double minimumZ,
            double maximumX,
            double maximumZ
    ) {
        // Invalid input throws. Null entries inside the list are tolerated and skipped below.
        if (roadId == null || roadId.isBlank() || width <= 0 || centers == null) {
            throw new IllegalArgumentException("RoadWeaver snapshot input is incomplete");
        }
        ArrayList<RoadSegment> result = new ArrayList<>();
        // Null centers are skipped without resetting previous, so a pair can bridge over a gap in
        // the list.
        BlockPos previous = null;
        int validPairOrdinal = 0;
        for (BlockPos middle : centers) {
            if (middle == null) {
                continue;
            }
            if (previous != null) {
                // A repeated column replaces previous without producing a segment or advancing the
                // ordinal, so the later height is the one carried forward.
                if (sameXZ(previous, middle)) {
                    previous = middle;
                    continue;
                }
                // Out-of-bounds pairs still advance the ordinal below. A segment therefore keeps
                // the same ordinal whatever bounds are requested.
                if (intersects(previous, middle, minimumX, minimumZ, maximumX, maximumZ)) {
                    // Endpoints sit at block centres (+0.5 on X and Z) at the raw Y. The
                    // half-width is at least 0.5: width 3 gives 1.5 and width 1 gives 0.5.
                    // Example: A(0,64,0), A'(0,65,0), B(5,66,0), C(10,66,0) yield A'→B as ordinal
                    // 0 and B→C as ordinal 1.
                    result.add(new RoadSegment(
                            roadId,
                            MOD_ID,
                            validPairOrdinal,
                            new RoadPoint(
                                    previous.getX() + 0.5D,
                                    previous.getY(),
                                    previous.getZ() + 0.5D
                            ),
                            new RoadPoint(
                                    middle.getX() + 0.5D,
                                    middle.getY(),
                                    middle.getZ() + 0.5D
                            ),
                            Math.max(0.5D, width / 2.0D),
                            RoadPassage.SURFACE
                    ));
                }
                // Counts every horizontally distinct pair, emitted or not.
                validPairOrdinal++;
            }
            previous = middle;
        }
        return List.copyOf(result);
    }

    /**
     * NO_PARENT is the only status that carries no parent position; NetworkSelection enforces
     * this.
     */
    enum SelectionStatus {
        ALREADY_CONNECTED,
        NEW_PARENT,
        NO_PARENT
    }

    /**
     * Only connectionState produces MISSING. Edges read from the mod become COMPLETED, FAILED or,
     * for any other status name, PENDING.
     */
    enum ConnectionState {
        MISSING,
        PENDING,
        COMPLETED,
        FAILED
    }

    /** Horizontal identity of one RoadWeaver StructureConnection. */
    record ConnectionEdge(BlockPos from, BlockPos to, ConnectionState state) {
        /**
         * All three parts are mandatory.
         */
        ConnectionEdge {
            if (from == null || to == null || state == null) {
                throw new IllegalArgumentException("RoadWeaver connection edge is incomplete");
            }
        }

        /**
         * Matches by column only. From is tested first, so an edge whose ends share a column
         * returns to. An endpoint on neither end throws.
         */
        BlockPos otherEnd(BlockPos endpoint) {
            if (sameXZ(from, endpoint)) {
                return to;
            }
            if (sameXZ(to, endpoint)) {
                return from;
            }
            throw new IllegalArgumentException("Endpoint does not belong to this RoadWeaver edge");
        }
    }

    /** The distinct columns paved around one road center. */
    record RoadFootprint(
            BlockPos center,
            List<BlockPos> columns,
            RoadPassage passage,
            boolean expectedPhysical
    ) {
        /**
         * Footprints built without a flag are expected to exist physically.
         */
        RoadFootprint(BlockPos center, List<BlockPos> columns, RoadPassage passage) {
            this(center, columns, passage, true);
        }

        /**
         * Nulls inside the list are tolerated, but the list itself must be non-empty.
         */
        RoadFootprint {
            if (center == null || columns == null || columns.isEmpty() || passage == null) {
                throw new IllegalArgumentException("RoadWeaver road footprint is incomplete");
            }
            // Drops nulls and exact duplicates in their first order. Columns that share X and Z
            // but differ in Y stay separate.
            LinkedHashSet<BlockPos> uniqueColumns = new LinkedHashSet<>();
            for (BlockPos column : columns) {
                if (column != null) {
                    uniqueColumns.add(column.immutable());
                }
            }
            // A list holding only nulls ends up empty and throws here.
            if (uniqueColumns.isEmpty()) {
                throw new IllegalArgumentException("RoadWeaver road footprint has no columns");
            }
            // Reassigning the parameters replaces the stored components with immutable copies, so
            // callers cannot change a footprint afterwards.
            center = center.immutable();
            columns = List.copyOf(uniqueColumns);
        }
    }

    /** Road data resolved for one RoadWeaver connection. */
    record ConnectionRoad(
            String roadId,
            int width,
            int roadType,
            List<BlockPos> persistedCenters,
            List<BlockPos> centers,
            List<RoadFootprint> footprints,
            Set<Long> chunks,
            Set<String> physicalMaterialIds,
            Set<String> bridgeMaterialIds
    ) {
        /**
         * roadType is compared with this value to choose biome-based material checks.
         */
        static final int NATURAL = 1;

        /**
         * Persisted centres, physical centres and footprints must have one entry per segment.
         * Physical materials must be non-empty; bridge materials may be empty but not null.
         */
        ConnectionRoad {
            if (roadId == null
                    || roadId.isBlank()
                    || width <= 0
                    || roadType < 0
                    || centers == null
                    || centers.isEmpty()
                    || chunks == null
                    || chunks.isEmpty()
                    || persistedCenters == null
                    || persistedCenters.size() != centers.size()
                    || footprints == null
                    || footprints.size() != centers.size()
                    || physicalMaterialIds == null
                    || physicalMaterialIds.isEmpty()
                    || bridgeMaterialIds == null) {
                throw new IllegalArgumentException("RoadWeaver connection road is incomplete");
            }
            // Copies are made before the index check, so the check and the stored components see
            // the same lists.
            persistedCenters = List.copyOf(persistedCenters);
            centers = List.copyOf(centers);
            footprints = List.copyOf(footprints);
            // Each footprint centre must equal the physical centre at its index, including height.
            // Example: centre (5,64,0) with footprint centre (5,65,0) throws and names the index.
            for (int index = 0; index < centers.size(); index++) {
                if (!centers.get(index).equals(footprints.get(index).center())) {
                    throw new IllegalArgumentException(
                            "RoadWeaver footprint center diverged at index " + index
                    );
                }
            }
            chunks = Set.copyOf(chunks);
            physicalMaterialIds = Set.copyOf(physicalMaterialIds);
            bridgeMaterialIds = Set.copyOf(bridgeMaterialIds);
        }

        /**
         * Treats the given centres as both persisted and physical and types the road as natural.
         */
        ConnectionRoad(
                String roadId,
                int width,
                List<BlockPos> centers,
                List<RoadFootprint> footprints,
                Set<Long> chunks,
                Set<String> physicalMaterialIds,
                Set<String> bridgeMaterialIds
        ) {
            this(
                    roadId,
                    width,
                    NATURAL,
                    centers,
                    centers,
                    footprints,
                    chunks,
                    physicalMaterialIds,
                    bridgeMaterialIds
            );
        }

        /**
         * Reuses the physical material set as the bridge material set.
         */
        ConnectionRoad(
                String roadId,
                int width,
                List<BlockPos> centers,
                List<RoadFootprint> footprints,
                Set<Long> chunks,
                Set<String> physicalMaterialIds
        ) {
            this(roadId, width, NATURAL, centers, centers, footprints, chunks,
                    physicalMaterialIds, physicalMaterialIds);
        }

        /**
         * Builds one surface footprint per centre, spread along Z by the width.
         */
        ConnectionRoad(
                String roadId,
                int width,
                List<BlockPos> centers,
                Set<Long> chunks,
                Set<String> physicalMaterialIds
        ) {
            this(roadId, width, NATURAL, centers, centers,
                    syntheticFootprints(centers, width), chunks,
                    physicalMaterialIds, physicalMaterialIds);
        }

        /**
         * FNV-1a hash over the width, type, persisted centres, footprints and
         * material sets, appended to the road identity.
         */
        String materializationId() {
            // Each mixing step XORs a whole long or char into the hash before the multiply. A
            // fixed separator value is mixed in between sections, so moving entries from one list
            // to the next changes the result.
            long hash = 0xcbf29ce484222325L;
            hash = (hash ^ width) * 0x100000001b3L;
            hash = (hash ^ roadType) * 0x100000001b3L;
            for (BlockPos persistedCenter : persistedCenters) {
                hash = (hash ^ persistedCenter.asLong()) * 0x100000001b3L;
            }
            hash = (hash ^ 0xfeL) * 0x100000001b3L;
            for (RoadFootprint footprint : footprints) {
                hash = (hash ^ footprint.center().asLong()) * 0x100000001b3L;
                // Passage ordinal and physical flag are hashed, so turning a segment into a bridge
                // or tunnel, or skipping it, changes the id even when positions stay the same.
                hash = (hash ^ footprint.passage().ordinal()) * 0x100000001b3L;
                hash = (hash ^ (footprint.expectedPhysical() ? 1L : 0L)) * 0x100000001b3L;
                for (BlockPos column : footprint.columns()) {
                    hash = (hash ^ column.asLong()) * 0x100000001b3L;
                }
            }
            // Sorting makes the hash independent of the set's iteration order. Example: {"b","a"}
            // and {"a","b"} hash alike.
            for (String materialId : physicalMaterialIds.stream().sorted().toList()) {
                for (int index = 0; index < materialId.length(); index++) {
                    hash = (hash ^ materialId.charAt(index)) * 0x100000001b3L;
                }
            }
            hash = (hash ^ 0xffL) * 0x100000001b3L;
            for (String materialId : bridgeMaterialIds.stream().sorted().toList()) {
                for (int index = 0; index < materialId.length(); index++) {
                    hash = (hash ^ materialId.charAt(index)) * 0x100000001b3L;
                }
            }
            // The hash prints as unsigned hex after the road id, so its digits never include a
            // minus sign. Chunks and physical centres are not hashed; the footprint centres
            // already equal the physical centres.
            return roadId + ":" + Long.toUnsignedString(hash, 16);
        }

        /**
         * Compares the block's registry key string, such as minecraft:gravel; block state
         * properties do not matter.
         */
        boolean acceptsPhysicalMaterial(BlockState state) {
            return state != null
                    && acceptsPhysicalMaterialId(
                            BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()
                    );
        }

        /**
         * Null ids are rejected before the set lookup.
         */
        boolean acceptsPhysicalMaterialId(String materialId) {
            return materialId != null && physicalMaterialIds.contains(materialId);
        }

        boolean acceptsBridgeMaterial(BlockState state) {
            return state != null && acceptsBridgeMaterialId(
                    BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()
            );
        }

        boolean acceptsBridgeMaterialId(String materialId) {
            return materialId != null && bridgeMaterialIds.contains(materialId);
        }

        /**
         * Null centres or a non-positive width give an empty list, which then fails the footprint
         * count check.
         */
        private static List<RoadFootprint> syntheticFootprints(
                List<BlockPos> centers,
                int width
        ) {
            if (centers == null || width <= 0) {
                return List.of();
            }
            ArrayList<RoadFootprint> result = new ArrayList<>(centers.size());
            // Columns run along Z only. Width 3 gives offsets -1..1; width 4 gives left 2 and
            // right 1, so offsets -2..1. Both produce exactly width columns.
            int left = width / 2;
            int right = width - left - 1;
            for (BlockPos center : centers) {
                ArrayList<BlockPos> columns = new ArrayList<>(width);
                for (int offset = -left; offset <= right; offset++) {
                    columns.add(center.offset(0, 0, offset));
                }
                result.add(new RoadFootprint(
                        center,
                        columns,
                        RoadPassage.SURFACE
                ));
            }
            return List.copyOf(result);
        }
    }

    /** Copied endpoint and authoritative status record from a RoadWeaver connection. */
    record ConnectionSnapshot(
            BlockPos from,
            BlockPos to,
            boolean completed,
            boolean failed
    ) {
        /**
         * A connection cannot be both completed and failed. Pending connections have both flags
         * false.
         */
        ConnectionSnapshot {
            if (from == null || to == null || (completed && failed)) {
                throw new IllegalArgumentException("RoadWeaver connection endpoints must be present");
            }
        }

        /** Treats every connection that has not failed as completed. */
        ConnectionSnapshot(BlockPos from, BlockPos to, boolean failed) {
            this(from, to, !failed, failed);
        }

        /**
         * Only completed connections qualify. roadGeometryCandidates uses this test, while the
         * existing-parent search in selectNetwork also accepts pending edges.
         */
        boolean usableParent() {
            return completed && !failed;
        }
    }

    /** Owned parent endpoint selected by the bounded RoadWeaver parent search. */
    record NetworkSelection(SelectionStatus status, BlockPos parent) {
        /**
         * A parent must be present exactly when the status is not NO_PARENT.
         */
        NetworkSelection {
            if (status == null
                    || (status == SelectionStatus.NO_PARENT && parent != null)
                    || (status != SelectionStatus.NO_PARENT && parent == null)) {
                throw new IllegalArgumentException("Invalid RoadWeaver network selection");
            }
        }

        static NetworkSelection none() {
            return new NetworkSelection(SelectionStatus.NO_PARENT, null);
        }
    }

    /**
     * Outcomes of connect as seen by callers outside this package.
     */
    public enum Status {
        ALREADY_CONNECTED,
        PLANNED,
        AUTOMATIC_PLANNING,
        WAITING_FOR_NETWORK,
        REJECTED_ENDPOINT
    }

    /**
     * For NEW_PARENT, parent holds the connection start. For ALREADY_CONNECTED it holds the
     * existing other end. Distance is the X/Z distance from junction to endpoint, or 0 when there
     * is no junction.
     */
    public record Result(Status status, BlockPos parent, BlockPos junction, double distance) {
        /**
         * WAITING_FOR_NETWORK and AUTOMATIC_PLANNING also count as accepted; only a rejected
         * endpoint does not.
         */
        public boolean accepted() {
            return status != Status.REJECTED_ENDPOINT;
        }
    }

    /**
     * Holds every reflected handle into the road mod and performs all foreign calls. It converts
     * the mod's lists, enums and arrays into this file's records, and throws IllegalStateException
     * whenever a returned value has an unexpected shape. One instance is cached per class loader
     * through load.
     */
    static final class Api {

        /**
         * Volatile so that double-checked locking in load publishes a fully constructed instance
         * to other threads.
         */
        private static volatile Api instance;

        /**
         * Each handle is resolved once by reflect. Handles for static methods are invoked with a
         * null target; the others are invoked on mod objects.
         */
        private final Method registerStructureEndpoint;
        private final Method ensureConnection;
        private final Method planRegion;
        private final Method worldDataProviderInstance;
        private final Method getStructureConnections;
        private final Method connectionFrom;
        private final Method connectionTo;
        private final Method connectionStatus;
        private final Method isOnRoad;
        private final Method getAllPresets;
        private final Method presetType;
        private final Method presetMaterials;
        private final Method presetSlabMaterials;
        private final Method findNaturalPresetForBiome;
        private final Method toBlockStatesFromIdsAllowEmpty;
        private final Method biomeRoadMaterialsForBiome;
        private final Method batchInterpolateHeights;
        private final Method loadAllRoads;
        private final Method roadWidth;
        private final Method roadType;
        private final Method roadMaterials;
        private final Method roadSlabMaterials;
        private final Method roadSegments;
        private final Method roadSpans;
        private final Method roadTargetY;
        private final Method roadOwnerA;
        private final Method roadOwnerB;
        private final Method segmentMiddle;
        private final Method segmentPositions;
        private final Method spanStart;
        private final Method spanEnd;
        private final Method spanType;
        private final Method bridgeRangeCompute;
        private final Method bridgeRangeIsBridge;
        private final Method bridgeRangeMergedRanges;
        private final Method bridgeRangeSkipSegments;
        private final Method bridgeTransitionAdjust;
        private final Method bridgeTemplatesGetAll;
        private final Field bridgeTemplateVoxelGrid;
        private final Method configGet;
        private final Method configRoadAppearance;
        private final Method roadsEnabled;
        private final Method configuredRoadWidth;
        private final Method configuredAveragingRadius;
        private final Method allowArtificial;
        private final Method allowNatural;
        private final Method slopeLimitEnabled;
        private final Method maxSlopeStepPerTwoSegments;
        private final Method bridgeEnabled;
        private final Method bridgeUseBuoysInstead;
        private final Method snapAroundConnectionAsync;
        private final Method invalidateWorldgenPlans;
        /**
         * Natural road material ids, filled lazily by isConfiguredRoadMaterial and then never
         * refreshed.
         */
        private volatile Set<String> roadMaterialIds;

        /**
         * Every handle shares the Method type, so the parameter order here must match the argument
         * order in reflect exactly. A swap would compile and then call the wrong method.
         */
        private Api(
                Method registerStructureEndpoint,
                Method ensureConnection,
                Method planRegion,
                Method worldDataProviderInstance,
                Method getStructureConnections,
                Method connectionFrom,
                Method connectionTo,
                Method connectionStatus,
                Method isOnRoad,
                Method getAllPresets,
                Method presetType,
                Method presetMaterials,
                Method presetSlabMaterials,
                Method findNaturalPresetForBiome,
                Method toBlockStatesFromIdsAllowEmpty,
                Method biomeRoadMaterialsForBiome,
                Method batchInterpolateHeights,
                Method loadAllRoads,
                Method roadWidth,
                Method roadType,
                Method roadMaterials,
                Method roadSlabMaterials,
                Method roadSegments,
                Method roadSpans,
                Method roadTargetY,
                Method roadOwnerA,
                Method roadOwnerB,
                Method segmentMiddle,
                Method segmentPositions,
                Method spanStart,
                Method spanEnd,
                Method spanType,
                Method bridgeRangeCompute,
                Method bridgeRangeIsBridge,
                Method bridgeRangeMergedRanges,
                Method bridgeRangeSkipSegments,
                Method bridgeTransitionAdjust,
                Method bridgeTemplatesGetAll,
                Field bridgeTemplateVoxelGrid,
                Method configGet,
                Method configRoadAppearance,
                Method roadsEnabled,
                Method configuredRoadWidth,
                Method configuredAveragingRadius,
                Method allowArtificial,
                Method allowNatural,
                Method slopeLimitEnabled,
                Method maxSlopeStepPerTwoSegments,
                Method bridgeEnabled,
                Method bridgeUseBuoysInstead,
                Method snapAroundConnectionAsync,
                Method invalidateWorldgenPlans
        ) {
            this.registerStructureEndpoint = registerStructureEndpoint;
            this.ensureConnection = ensureConnection;
            this.planRegion = planRegion;
            this.worldDataProviderInstance = worldDataProviderInstance;
            this.getStructureConnections = getStructureConnections;
            this.connectionFrom = connectionFrom;
            this.connectionTo = connectionTo;
            this.connectionStatus = connectionStatus;
            this.isOnRoad = isOnRoad;
            this.getAllPresets = getAllPresets;
            this.presetType = presetType;
            this.presetMaterials = presetMaterials;
            this.presetSlabMaterials = presetSlabMaterials;
            this.findNaturalPresetForBiome = findNaturalPresetForBiome;
            this.toBlockStatesFromIdsAllowEmpty = toBlockStatesFromIdsAllowEmpty;
            this.biomeRoadMaterialsForBiome = biomeRoadMaterialsForBiome;
            this.batchInterpolateHeights = batchInterpolateHeights;
            this.loadAllRoads = loadAllRoads;
            this.roadWidth = roadWidth;
            this.roadType = roadType;
            this.roadMaterials = roadMaterials;
            this.roadSlabMaterials = roadSlabMaterials;
            this.roadSegments = roadSegments;
            this.roadSpans = roadSpans;
            this.roadTargetY = roadTargetY;
            this.roadOwnerA = roadOwnerA;
            this.roadOwnerB = roadOwnerB;
            this.segmentMiddle = segmentMiddle;
            this.segmentPositions = segmentPositions;
            this.spanStart = spanStart;
            this.spanEnd = spanEnd;
            this.spanType = spanType;
            this.bridgeRangeCompute = bridgeRangeCompute;
            this.bridgeRangeIsBridge = bridgeRangeIsBridge;
            this.bridgeRangeMergedRanges = bridgeRangeMergedRanges;
            this.bridgeRangeSkipSegments = bridgeRangeSkipSegments;
            this.bridgeTransitionAdjust = bridgeTransitionAdjust;
            this.bridgeTemplatesGetAll = bridgeTemplatesGetAll;
            this.bridgeTemplateVoxelGrid = bridgeTemplateVoxelGrid;
            this.configGet = configGet;
            this.configRoadAppearance = configRoadAppearance;
            this.roadsEnabled = roadsEnabled;
            this.configuredRoadWidth = configuredRoadWidth;
            this.configuredAveragingRadius = configuredAveragingRadius;
            this.allowArtificial = allowArtificial;
            this.allowNatural = allowNatural;
            this.slopeLimitEnabled = slopeLimitEnabled;
            this.maxSlopeStepPerTwoSegments = maxSlopeStepPerTwoSegments;
            this.bridgeEnabled = bridgeEnabled;
            this.bridgeUseBuoysInstead = bridgeUseBuoysInstead;
            this.snapAroundConnectionAsync = snapAroundConnectionAsync;
            this.invalidateWorldgenPlans = invalidateWorldgenPlans;
        }

        /**
         * The fast path reads the volatile once. The synchronized block resolves at most once per
         * winner. When reflect throws, instance stays null, so the next call retries.
         */
        static Api load() {
            Api cached = instance;
            if (cached != null) {
                return cached;
            }
            synchronized (Api.class) {
                if (instance == null) {
                    instance = reflect();
                }
                return instance;
            }
        }

        /**
         * Class.forName is called with initialization off, so lookup alone does not run the mod's
         * static initializers. getMethod only finds public methods, inherited ones included.
         */
        private static Api reflect() {
            try {
                // Uses this class's loader so that the mod's classes resolve alongside the game
                // classes this code already sees.
                ClassLoader loader = RoadWeaverRoadConnector.class.getClassLoader();
                Class<?> networkApi = Class.forName(
                        "net.shiroha233.roadweaver.api.RoadNetworkApi",
                        false,
                        loader
                );
                Class<?> provider = Class.forName(
                        "net.shiroha233.roadweaver.persistence.WorldDataProvider",
                        false,
                        loader
                );
                Class<?> connection = Class.forName(
                        "net.shiroha233.roadweaver.core.model.StructureConnection",
                        false,
                        loader
                );
                Class<?> roadPositionQuery = Class.forName(
                        "net.shiroha233.roadweaver.persistence.RoadPositionQuery",
                        false,
                        loader
                );
                Class<?> presetService = Class.forName(
                        "net.shiroha233.roadweaver.config.PresetService",
                        false,
                        loader
                );
                Class<?> presetDefinition = Class.forName(
                        "net.shiroha233.roadweaver.config.PresetService$PresetDef",
                        false,
                        loader
                );
                Class<?> biomeRoadMaterialSelector = Class.forName(
                        "net.shiroha233.roadweaver.features.path.decoration.material.BiomeRoadMaterialSelector",
                        false,
                        loader
                );
                Class<?> worldGenLevel = Class.forName(
                        "net.minecraft.world.level.WorldGenLevel",
                        false,
                        loader
                );
                Class<?> heightInterpolator = Class.forName(
                        "net.shiroha233.roadweaver.features.path.pathlogic.pathfinding.RoadHeightInterpolator",
                        false,
                        loader
                );
                Class<?> roadShardStorage = Class.forName(
                        "net.shiroha233.roadweaver.persistence.sharded.RoadShardStorage",
                        false,
                        loader
                );
                Class<?> roadData = Class.forName(
                        "net.shiroha233.roadweaver.core.model.RoadData",
                        false,
                        loader
                );
                Class<?> segment = Class.forName(
                        "net.shiroha233.roadweaver.core.model.RoadSegmentPlacement",
                        false,
                        loader
                );
                Class<?> span = Class.forName(
                        "net.shiroha233.roadweaver.core.model.RoadSpan",
                        false,
                        loader
                );
                Class<?> bridgeRangeCalculator = Class.forName(
                        "net.shiroha233.roadweaver.features.path.pathlogic.bridge.BridgeRangeCalculator",
                        false,
                        loader
                );
                Class<?> bridgeRangeResult = Class.forName(
                        "net.shiroha233.roadweaver.features.path.pathlogic.bridge.BridgeRangeCalculator$RangeResult",
                        false,
                        loader
                );
                Class<?> bridgeTransitionAdjuster = Class.forName(
                        "net.shiroha233.roadweaver.features.path.pathlogic.pathfinding.BridgeTransitionAdjuster",
                        false,
                        loader
                );
                Class<?> bridgeTemplateRegistry = Class.forName(
                        "net.shiroha233.roadweaver.structures.registry.BridgeTemplateStructureRegistry",
                        false,
                        loader
                );
                Class<?> bridgeTemplate = Class.forName(
                        "net.shiroha233.roadweaver.structures.registry.BridgeTemplateStructureRegistry$BridgeTemplate",
                        false,
                        loader
                );
                // The voxel grid is a declared field and must be opened for reflective reads. If
                // access is refused, loading fails instead of reading every grid as empty later.
                Field bridgeVoxelGrid = bridgeTemplate.getDeclaredField("voxelGrid");
                if (!bridgeVoxelGrid.trySetAccessible()) {
                    throw new IllegalStateException("RoadWeaver bridge template voxel grid is inaccessible");
                }
                Class<?> configService = Class.forName(
                        "net.shiroha233.roadweaver.config.ConfigService",
                        false,
                        loader
                );
                Class<?> modConfig = Class.forName(
                        "net.shiroha233.roadweaver.config.ModConfig",
                        false,
                        loader
                );
                Class<?> appearance = Class.forName(
                        "net.shiroha233.roadweaver.config.sub.RoadAppearanceConfig",
                        false,
                        loader
                );
                Class<?> worldgenPlanCache = Class.forName(
                        "net.shiroha233.roadweaver.worldgen.road.RoadWorldgenPlanCache",
                        false,
                        loader
                );
                Class<?> roadSnapService = Class.forName(
                        "net.shiroha233.roadweaver.postprocess.RoadSnapService",
                        false,
                        loader
                );
                // Arguments follow the constructor's parameter order one for one.
                return new Api(
                        networkApi.getMethod(
                                "registerStructureEndpoint",
                                ServerLevel.class,
                                BlockPos.class,
                                String.class,
                                boolean.class
                        ),
                        networkApi.getMethod(
                                "ensureConnection",
                                ServerLevel.class,
                                BlockPos.class,
                                BlockPos.class,
                                boolean.class
                        ),
                        networkApi.getMethod(
                                "planRegion",
                                ServerLevel.class,
                                int.class,
                                int.class,
                                int.class,
                                int.class
                        ),
                        provider.getMethod("getInstance"),
                        provider.getMethod("getStructureConnections", ServerLevel.class),
                        connection.getMethod("from"),
                        connection.getMethod("to"),
                        connection.getMethod("status"),
                        roadPositionQuery.getMethod(
                                "isOnRoad",
                                ServerLevel.class,
                                BlockPos.class
                        ),
                        presetService.getMethod("getAllPresets"),
                        presetDefinition.getMethod("type"),
                        presetDefinition.getMethod("materials"),
                        presetDefinition.getMethod("slabMaterials"),
                        presetService.getMethod("findNaturalPresetForBiome", ResourceLocation.class),
                        presetService.getMethod("toBlockStatesFromIdsAllowEmpty", List.class),
                        biomeRoadMaterialSelector.getMethod(
                                "forBiome",
                                worldGenLevel,
                                BlockPos.class
                        ),
                        heightInterpolator.getMethod(
                                "batchInterpolate",
                                List.class,
                                int.class,
                                List.class,
                                int[].class
                        ),
                        roadShardStorage.getMethod("loadAll", ServerLevel.class),
                        roadData.getMethod("width"),
                        roadData.getMethod("roadType"),
                        roadData.getMethod("materials"),
                        roadData.getMethod("slabMaterials"),
                        roadData.getMethod("roadSegmentList"),
                        roadData.getMethod("spans"),
                        roadData.getMethod("targetY"),
                        roadData.getMethod("ownerA2dKey"),
                        roadData.getMethod("ownerB2dKey"),
                        segment.getMethod("middlePos"),
                        segment.getMethod("positions"),
                        span.getMethod("start"),
                        span.getMethod("end"),
                        span.getMethod("type"),
                        bridgeRangeCalculator.getMethod(
                                "compute",
                                List.class,
                                List.class,
                                modConfig
                        ),
                        bridgeRangeResult.getMethod("isBridge"),
                        bridgeRangeResult.getMethod("mergedRanges"),
                        bridgeRangeResult.getMethod("skipSegments"),
                        bridgeTransitionAdjuster.getMethod(
                                "adjust",
                                int[].class,
                                List.class,
                                modConfig
                        ),
                        bridgeTemplateRegistry.getMethod("getAll", ServerLevel.class),
                        bridgeVoxelGrid,
                        configService.getMethod("get"),
                        modConfig.getMethod("roadAppearance"),
                        appearance.getMethod("roadsEnabled"),
                        appearance.getMethod("roadWidth"),
                        appearance.getMethod("averagingRadius"),
                        appearance.getMethod("allowArtificial"),
                        appearance.getMethod("allowNatural"),
                        appearance.getMethod("slopeLimitEnabled"),
                        appearance.getMethod("maxSlopeStepPerTwoSegments"),
                        modConfig.getMethod("bridgeEnabled"),
                        modConfig.getMethod("bridgeUseBuoysInstead"),
                        roadSnapService.getMethod(
                                "snapAroundConnectionAsync",
                                ServerLevel.class,
                                BlockPos.class,
                                BlockPos.class
                        ),
                        worldgenPlanCache.getMethod(
                                "invalidate",
                                ServerLevel.class,
                                Collection.class
                        )
                );
            } catch (ReflectiveOperationException exception) {
                // Any missing class, method or field becomes one exception naming the supported
                // version, with the original failure as its cause.
                throw new IllegalStateException(
                        "RoadWeaver " + SUPPORTED_VERSION + " API is incompatible",
                        exception
                );
            }
        }

        /**
         * Flattens the endpoint so that it matches the flattened endpoints edgeSnapshots reads
         * back, and passes false as the trailing flag.
         */
        void registerEndpoint(ServerLevel level, BlockPos endpoint, String structureId) {
            invoke(
                    registerStructureEndpoint,
                    null,
                    level,
                    canonicalEndpoint(endpoint),
                    structureId,
                    false
            );
        }

        /**
         * Flattens both ends and rejects a same-column pair before it reaches the mod.
         */
        void ensureConnection(ServerLevel level, BlockPos from, BlockPos to) {
            BlockPos canonicalFrom = canonicalEndpoint(from);
            BlockPos canonicalTo = canonicalEndpoint(to);
            if (sameXZ(canonicalFrom, canonicalTo)) {
                throw new IllegalArgumentException("RoadWeaver connection endpoints must differ horizontally");
            }
            invoke(ensureConnection, null, level, canonicalFrom, canonicalTo, false);
        }

        /**
         * Passes minimum X, minimum Z, maximum X, maximum Z. Example: centre (100,?,-50) with
         * radius 2048 gives -1948, -2098, 2148, 1998.
         */
        void planRegion(ServerLevel level, BlockPos center, int radius) {
            invoke(
                    planRegion,
                    null,
                    level,
                    center.getX() - radius,
                    center.getZ() - radius,
                    center.getX() + radius,
                    center.getZ() + radius
            );
        }

        void invalidateWorldgenPlans(ServerLevel level, Collection<Long> chunks) {
            invoke(invalidateWorldgenPlans, null, level, chunks);
        }

        /**
         * Adapts whatever future the mod returns into a Void future. Any other return value
         * throws.
         */
        CompletableFuture<Void> stabilizeConnection(ServerLevel level, BlockPos from, BlockPos to) {
            Object value = invoke(
                    snapAroundConnectionAsync,
                    null,
                    level,
                    canonicalEndpoint(from),
                    canonicalEndpoint(to)
            );
            if (value instanceof CompletableFuture<?> future) {
                return future.thenApply(ignored -> null);
            }
            throw new IllegalStateException("RoadWeaver snap barrier did not return a future");
        }

        /**
         * Reads every edge and every stored road on each call, then passes plain snapshots to the
         * static selectNetwork. The selection rules themselves never touch reflection.
         */
        NetworkSelection selectNetwork(ServerLevel level, BlockPos target, int maximumDistance) {
            BlockPos canonicalTarget = canonicalEndpoint(target);
            List<EdgeSnapshot> edges = edgeSnapshots(level);
            ArrayList<ConnectionSnapshot> snapshots = new ArrayList<>(edges.size());
            for (EdgeSnapshot edge : edges) {
                // Status names become flags: COMPLETED and FAILED set one flag each, and every
                // other name leaves both false, meaning pending.
                snapshots.add(new ConnectionSnapshot(
                        edge.from(),
                        edge.to(),
                        "COMPLETED".equals(edge.status()),
                        "FAILED".equals(edge.status())
                ));
            }
            List<BlockPos> geometry = roadGeometryCandidates(
                    level,
                    snapshots,
                    canonicalTarget,
                    maximumDistance
            );
            return RoadWeaverRoadConnector.selectNetwork(
                    snapshots,
                    geometry,
                    canonicalTarget,
                    maximumDistance
            );
        }

        /**
         * Collects the paved surface centres of roads with a completed
         * connection that lie within the maximum distance of the target.
         */
        private List<BlockPos> roadGeometryCandidates(
                ServerLevel level,
                List<ConnectionSnapshot> connections,
                BlockPos target,
                int maximumDistance
        ) {
            // Loads all stored roads on every call; nothing is cached between selections.
            Object value = invoke(loadAllRoads, null, level);
            if (!(value instanceof List<?> roads)) {
                throw new IllegalStateException("RoadWeaver road storage did not return a List");
            }
            long maximumDistanceSquared = (long) maximumDistance * maximumDistance;
            ArrayList<BlockPos> candidates = new ArrayList<>();
            for (Object road : roads) {
                long ownerA = ((Number) invoke(roadOwnerA, road)).longValue();
                long ownerB = ((Number) invoke(roadOwnerB, road)).longValue();
                // A road qualifies only when its unordered owner pair matches a completed,
                // non-failed connection's endpoint columns.
                boolean activeOwnerPair = connections.stream()
                        .anyMatch(connection ->
                                connection.usableParent()
                                        && sameOwnerPair(
                                                ownerKey(connection.from()),
                                                ownerKey(connection.to()),
                                                ownerA,
                                                ownerB
                                        )
                        );
                if (!activeOwnerPair) {
                    continue;
                }
                Object segmentsValue = invoke(roadSegments, road);
                // Roads with fewer than 16 segments, or a non-list segment value, contribute
                // nothing.
                if (!(segmentsValue instanceof List<?> segments) || segments.size() < 16) {
                    continue;
                }
                Object targetValue = invoke(roadTargetY, road);
                List<?> targetY = targetValue instanceof List<?> list ? list : List.of();
                // An incomplete height profile skips this road, whereas connectionRoad throws for
                // the same case.
                if (!hasCompleteTargetProfile(targetY, segments.size())) {
                    continue;
                }
                ArrayList<BlockPos> centers = profiledCenters(segments, targetY);
                BridgeMasks bridgeMasks = bridgeMasks(road, centers);
                boolean[] tunnelMask = spanMask(road, centers, "TUNNEL");
                // Indices 9 through size−7 inclusive are eligible. Example: 20 segments give
                // 9..13, and 16 segments leave only index 9.
                int firstPavedIndex = 9;
                int lastPavedIndex = segments.size() - 7;
                for (int index = firstPavedIndex; index <= lastPavedIndex; index++) {
                    // Bridge, bridge-skipped and tunnel segments are excluded, and so is any
                    // segment sampled over fewer than 3 distinct columns.
                    if (bridgeMasks.bridges()[index]
                            || bridgeMasks.skipped()[index]
                            || tunnelMask[index]
                            || sampledColumnCount(segments.get(index)) < 3) {
                        continue;
                    }
                    BlockPos profiled = centers.get(index);
                    // Candidates keep their profiled height; selection later compares them only by
                    // X and Z.
                    if (withinDistance(profiled, target, maximumDistanceSquared)) {
                        candidates.add(profiled);
                    }
                }
            }
            return List.copyOf(candidates);
        }

        /**
         * Replaces each stored middle's height with the profile entry at the same index. A segment
         * without a BlockPos middle throws.
         */
        private ArrayList<BlockPos> profiledCenters(List<?> segments, List<?> targetY) {
            ArrayList<BlockPos> centers = new ArrayList<>(segments.size());
            for (int index = 0; index < segments.size(); index++) {
                Object middleValue = invoke(segmentMiddle, segments.get(index));
                if (!(middleValue instanceof BlockPos storedMiddle)) {
                    throw new IllegalStateException("RoadWeaver road segment lost its middle position");
                }
                centers.add(withTargetHeight(storedMiddle, targetY, index));
            }
            return centers;
        }

        /**
         * Counts distinct X/Z columns, so samples stacked in one column count once. A non-list
         * value counts as zero.
         */
        private int sampledColumnCount(Object segment) {
            Object value = invoke(segmentPositions, segment);
            if (!(value instanceof List<?> positions)) {
                return 0;
            }
            HashSet<Long> columns = new HashSet<>();
            for (Object position : positions) {
                if (position instanceof BlockPos blockPos) {
                    columns.add(ownerKey(blockPos));
                }
            }
            return columns.size();
        }

        /**
         * Runs the mod's own bridge calculation with the current config over the profiled centres
         * and the road's spans.
         */
        private BridgeMasks bridgeMasks(Object road, List<BlockPos> centers) {
            Object spansValue = invoke(roadSpans, road);
            if (!(spansValue instanceof List<?> spans)) {
                throw new IllegalStateException("RoadWeaver road spans are incompatible");
            }
            Object config = invoke(configGet, null);
            Object result = invoke(bridgeRangeCompute, null, centers, spans, config);
            Object maskValue = invoke(bridgeRangeIsBridge, result);
            Object rangesValue = invoke(bridgeRangeMergedRanges, result);
            Object skippedValue = invoke(bridgeRangeSkipSegments, result);
            // Both masks must have one entry per centre; otherwise index lookups elsewhere would
            // be misaligned.
            if (!(maskValue instanceof boolean[] mask)
                    || mask.length != centers.size()
                    || !(rangesValue instanceof List<?> ranges)
                    || !(skippedValue instanceof boolean[] skipped)
                    || skipped.length != centers.size()) {
                throw new IllegalStateException("RoadWeaver bridge mask is incompatible");
            }
            // Arrays are cloned so that later adjustments here cannot change the mod's result
            // objects. Each range must hold at least two ints.
            ArrayList<int[]> copiedRanges = new ArrayList<>(ranges.size());
            for (Object rangeValue : ranges) {
                if (!(rangeValue instanceof int[] range) || range.length < 2) {
                    throw new IllegalStateException("RoadWeaver bridge range is incompatible");
                }
                copiedRanges.add(range.clone());
            }
            return new BridgeMasks(
                    mask.clone(),
                    skipped.clone(),
                    List.copyOf(copiedRanges)
            );
        }

        /**
         * Returns persisted heights when there are no merged bridge ranges, when bridges are
         * disabled, or when buoys replace bridges. Only otherwise does the mod's transition
         * adjuster reshape heights.
         */
        private int[] effectivePavingHeights(
                List<BlockPos> centers,
                List<?> targetY,
                BridgeMasks bridgeMasks
        ) {
            int[] persisted = targetHeightArray(centers, targetY);
            if (bridgeMasks.mergedRanges().isEmpty()) {
                return persisted;
            }
            Object config = invoke(configGet, null);
            boolean usesBridgeRamps = Boolean.TRUE.equals(invoke(bridgeEnabled, config))
                    && !Boolean.TRUE.equals(invoke(bridgeUseBuoysInstead, config));
            if (!usesBridgeRamps) {
                return persisted;
            }
            // Hands over a clone, so the persisted array stays intact for the bridge segments that
            // still use it in connectionRoad.
            Object adjustedValue = invoke(
                    bridgeTransitionAdjust,
                    null,
                    persisted.clone(),
                    bridgeMasks.mergedRanges(),
                    config
            );
            // The adjusted profile must keep one height per centre.
            if (!(adjustedValue instanceof int[] adjusted)
                    || adjusted.length != centers.size()) {
                throw new IllegalStateException("RoadWeaver bridge transition profile is incompatible");
            }
            return adjusted.clone();
        }

        /**
         * Spans are located by exact position, height included. Any span of the requested type
         * that does not start and end on a profiled centre throws.
         */
        private boolean[] spanMask(
                Object road,
                List<BlockPos> centers,
                String expectedType
        ) {
            boolean[] mask = new boolean[centers.size()];
            Object spansValue = invoke(roadSpans, road);
            // A missing or empty span list leaves every entry false.
            if (!(spansValue instanceof List<?> spans) || spans.isEmpty()) {
                return mask;
            }
            // When two centres share a position, the later index wins.
            HashMap<Long, Integer> centerIndices = new HashMap<>();
            for (int index = 0; index < centers.size(); index++) {
                centerIndices.put(centers.get(index).asLong(), index);
            }
            for (Object span : spans) {
                Object typeValue = invoke(spanType, span);
                // Span types are compared by enum constant name, so no mod enum class is
                // referenced directly.
                if (!(typeValue instanceof Enum<?> type) || !expectedType.equals(type.name())) {
                    continue;
                }
                Object startValue = invoke(spanStart, span);
                Object endValue = invoke(spanEnd, span);
                if (!(startValue instanceof BlockPos start) || !(endValue instanceof BlockPos end)) {
                    throw new IllegalStateException("RoadWeaver span endpoints are incompatible");
                }
                Integer startIndex = centerIndices.get(start.asLong());
                Integer endIndex = centerIndices.get(end.asLong());
                if (startIndex == null || endIndex == null) {
                    throw new IllegalStateException(
                            "RoadWeaver " + expectedType + " span diverged from its height profile"
                    );
                }
                // Marks the inclusive range whichever way round the span is stored. Example: start
                // index 12 and end 9 mark 9..12.
                int first = Math.min(startIndex, endIndex);
                int last = Math.max(startIndex, endIndex);
                for (int index = first; index <= last; index++) {
                    mask[index] = true;
                }
            }
            return mask;
        }

        void verifyPackConfig() {
            Object config = invoke(configGet, null);
            Object appearance = invoke(configRoadAppearance, config);
            // Only Boolean.TRUE counts as enabled, so a null result reads as false.
            boolean enabled = Boolean.TRUE.equals(invoke(roadsEnabled, appearance));
            int width = ((Number) invoke(configuredRoadWidth, appearance)).intValue();
            int averagingRadius = ((Number) invoke(configuredAveragingRadius, appearance)).intValue();
            boolean artificial = Boolean.TRUE.equals(invoke(allowArtificial, appearance));
            boolean natural = Boolean.TRUE.equals(invoke(allowNatural, appearance));
            boolean slopeLimited = Boolean.TRUE.equals(invoke(slopeLimitEnabled, appearance));
            int maxSlope = ((Number) invoke(maxSlopeStepPerTwoSegments, appearance)).intValue();
            // All seven values must match at once. Slope limiting must be on with a step of
            // exactly 1, and natural roads allowed while artificial ones are not.
            if (enabled
                    && width == REQUIRED_ROAD_WIDTH
                    && averagingRadius == REQUIRED_AVERAGING_RADIUS
                    && !artificial
                    && natural
                    && slopeLimited
                    && maxSlope == 1) {
                return;
            }
            throw new IllegalStateException(
                    "Pack-owned RoadWeaver config drifted: roadsEnabled="
                            + enabled
                            + ", roadWidth="
                            + width
                            + ", averagingRadius="
                            + averagingRadius
                            + ", allowArtificial="
                            + artificial
                            + ", allowNatural="
                            + natural
                            + ", slopeLimitEnabled="
                            + slopeLimited
                            + ", maxSlopeStepPerTwoSegments="
                            + maxSlope
            );
        }

        /**
         * Returns the first stored edge joining the two columns in either direction. Statuses
         * other than COMPLETED and FAILED map to PENDING.
         */
        ConnectionState connectionState(ServerLevel level, BlockPos from, BlockPos to) {
            for (EdgeSnapshot edge : edgeSnapshots(level)) {
                if (sameEdgeXZ(edge.from(), edge.to(), from, to)) {
                    return switch (edge.status()) {
                        case "COMPLETED" -> ConnectionState.COMPLETED;
                        case "FAILED" -> ConnectionState.FAILED;
                        default -> ConnectionState.PENDING;
                    };
                }
            }
            return ConnectionState.MISSING;
        }

        /**
         * Owner keys come from X and Z only, so heights on the inputs do not matter. The first
         * road with the same unordered owner pair is used.
         */
        Optional<ConnectionRoad> connectionRoad(ServerLevel level, BlockPos from, BlockPos to) {
            long ownerA = ownerKey(from);
            long ownerB = ownerKey(to);
            Object value = invoke(loadAllRoads, null, level);
            if (!(value instanceof List<?> roads)) {
                throw new IllegalStateException("RoadWeaver road storage did not return a List");
            }
            for (Object road : roads) {
                long roadA = ((Number) invoke(roadOwnerA, road)).longValue();
                long roadB = ((Number) invoke(roadOwnerB, road)).longValue();
                if (!sameOwnerPair(ownerA, ownerB, roadA, roadB)) {
                    continue;
                }
                int width = ((Number) invoke(roadWidth, road)).intValue();
                int type = ((Number) invoke(roadType, road)).intValue();
                HashSet<String> materialIds = new HashSet<>();
                Object segmentsValue = invoke(roadSegments, road);
                // Fewer than two segments skips this road and the search continues with later
                // roads.
                if (!(segmentsValue instanceof List<?> segments) || segments.size() < 2) {
                    continue;
                }
                Object targetValue = invoke(roadTargetY, road);
                List<?> targetY = targetValue instanceof List<?> list ? list : List.of();
                // An incomplete profile here throws rather than skipping the road.
                if (!hasCompleteTargetProfile(targetY, segments.size())) {
                    throw new IllegalStateException("RoadWeaver authored road has an incomplete targetY profile");
                }
                ArrayList<BlockPos> storedCenters = profiledCenters(segments, targetY);
                ArrayList<List<BlockPos>> sampledBySegment = new ArrayList<>(segments.size());
                LinkedHashSet<Long> chunks = new LinkedHashSet<>();
                // A null position list counts as empty, null samples are dropped, and any other
                // non-BlockPos sample throws. Chunks from every centre and sample accumulate in
                // one set.
                for (int index = 0; index < segments.size(); index++) {
                    Object segment = segments.get(index);
                    BlockPos middle = storedCenters.get(index);
                    Object positionsValue = invoke(segmentPositions, segment);
                    if (positionsValue != null && !(positionsValue instanceof List<?>)) {
                        throw new IllegalStateException("RoadWeaver road segment lost its sampled positions");
                    }
                    List<?> positions = positionsValue == null ? List.of() : (List<?>) positionsValue;
                    ArrayList<BlockPos> sampledPositions = new ArrayList<>(positions.size());
                    for (Object position : positions) {
                        if (position == null) {
                            continue;
                        }
                        if (!(position instanceof BlockPos blockPos)) {
                            throw new IllegalStateException("RoadWeaver road segment position is incompatible");
                        }
                        sampledPositions.add(blockPos);
                    }
                    sampledBySegment.add(List.copyOf(sampledPositions));
                    chunks.addAll(materializationChunks(middle, sampledPositions));
                }
                int[] persistedHeights = targetHeightArray(storedCenters, targetY);
                BridgeMasks bridgeMasks = bridgeMasks(road, storedCenters);
                int[] effectivePavingHeights =
                        effectivePavingHeights(storedCenters, targetY, bridgeMasks);
                boolean[] tunnelMask = spanMask(road, storedCenters, "TUNNEL");
                ArrayList<BlockPos> physicalCenters = new ArrayList<>(segments.size());
                ArrayList<RoadFootprint> footprints = new ArrayList<>(segments.size());
                for (int index = 0; index < segments.size(); index++) {
                    // Bridge takes precedence over tunnel, and tunnel over surface.
                    RoadPassage passage = bridgeMasks.bridges()[index]
                            ? RoadPassage.BRIDGE
                            : tunnelMask[index] ? RoadPassage.TUNNEL : RoadPassage.SURFACE;
                    // Bridge segments keep persisted heights; every other segment uses the
                    // effective profile, which may include bridge transition ramps.
                    int[] physicalHeights = passage == RoadPassage.BRIDGE
                            ? persistedHeights
                            : effectivePavingHeights;
                    BlockPos storedCenter = storedCenters.get(index);
                    BlockPos physicalCenter = new BlockPos(
                            storedCenter.getX(),
                            physicalHeights[index],
                            storedCenter.getZ()
                    );
                    // Footprint heights are interpolated from the same profile as the centre. A
                    // segment with no samples falls back to a single column at its centre.
                    List<BlockPos> columns = interpolateFootprint(
                            sampledBySegment.get(index),
                            index,
                            storedCenters,
                            physicalHeights
                    );
                    if (columns.isEmpty()) {
                        columns = List.of(physicalCenter);
                    }
                    physicalCenters.add(physicalCenter);
                    footprints.add(new RoadFootprint(
                            physicalCenter,
                            columns,
                            passage,
                            !bridgeMasks.skipped()[index]
                    ));
                }
                // Natural roads take the cached-at-call natural material ids; other types take the
                // road's own main and slab materials.
                if (type == ConnectionRoad.NATURAL) {
                    materialIds.addAll(readRoadMaterialIds());
                } else {
                    addBlockStateIds(invoke(roadMaterials, road), materialIds);
                    addBlockStateIds(invoke(roadSlabMaterials, road), materialIds);
                }
                // The smaller owner key comes first, so both directions give the same id. Example:
                // owners 0x100000002 and 0x5 give roadweaver:5:100000002.
                String roadId = MOD_ID + ":"
                        + Long.toUnsignedString(Math.min(ownerA, ownerB), 16)
                        + ":"
                        + Long.toUnsignedString(Math.max(ownerA, ownerB), 16);
                // Persisted centres carry the stored target heights, and physical centres carry
                // the heights actually paved. Bridge materials are read fresh from the templates.
                return Optional.of(new ConnectionRoad(
                        roadId,
                        width,
                        type,
                        storedCenters,
                        physicalCenters,
                        footprints,
                        chunks,
                        materialIds,
                        readBridgeMaterialIds(level)
                ));
            }
            return Optional.empty();
        }

        /**
         * For each completed edge the full road is rebuilt through connectionRoad, which reloads
         * every stored road each time. Only footprints inside the validator's paved range and
         * expected physically are considered.
         */
        Optional<ConnectionRoad> parentRoadNear(
                ServerLevel level,
                String excludedRoadId,
                BlockPos junction
        ) {
            // A squared limit of 16 means a footprint centre within 4 blocks horizontally of the
            // junction.
            long maximumDistanceSquared = 16L;
            ConnectionRoad best = null;
            long bestDistance = Long.MAX_VALUE;
            for (EdgeSnapshot edge : edgeSnapshots(level)) {
                if (!"COMPLETED".equals(edge.status())) {
                    continue;
                }
                ConnectionRoad candidate =
                        connectionRoad(level, edge.from(), edge.to()).orElse(null);
                if (candidate == null || candidate.roadId().equals(excludedRoadId)) {
                    continue;
                }
                int first = RoadWeaverPhysicalRoadValidator.firstPavedIndex(
                        candidate.centers().size()
                );
                int lastExclusive = RoadWeaverPhysicalRoadValidator.lastPavedIndexExclusive(
                        candidate.centers().size()
                );
                for (int index = first; index < lastExclusive; index++) {
                    RoadFootprint footprint = candidate.footprints().get(index);
                    if (!footprint.expectedPhysical()) {
                        continue;
                    }
                    long distance = distanceSquaredXZ(footprint.center(), junction);
                    // The comparison is strict, so on equal distances the first road found keeps
                    // its place.
                    if (distance <= maximumDistanceSquared && distance < bestDistance) {
                        best = candidate;
                        bestDistance = distance;
                    }
                }
            }
            return Optional.ofNullable(best);
        }

        /**
         * The mod interpolates one height per sampled position, using the segment index and the
         * given height profile.
         */
        private List<BlockPos> interpolateFootprint(
                List<BlockPos> sampled,
                int segmentIndex,
                List<BlockPos> centers,
                int[] heights
        ) {
            if (sampled == null || sampled.isEmpty()) {
                return List.of();
            }
            Object interpolatedValue = invoke(
                    batchInterpolateHeights,
                    null,
                    sampled,
                    segmentIndex,
                    centers,
                    heights
            );
            // The result must line up one to one with the samples.
            if (!(interpolatedValue instanceof int[] interpolated)
                    || interpolated.length != sampled.size()) {
                throw new IllegalStateException(
                        "RoadWeaver height interpolation no longer matches its sampled footprint"
                );
            }
            // Columns are deduplicated by X and Z, keeping the first height seen, so each column
            // appears once in the footprint.
            LinkedHashMap<Long, BlockPos> uniqueByXz = new LinkedHashMap<>();
            for (int index = 0; index < sampled.size(); index++) {
                BlockPos position = sampled.get(index);
                BlockPos profiled = new BlockPos(
                        position.getX(),
                        interpolated[index],
                        position.getZ()
                );
                uniqueByXz.putIfAbsent(ownerKey(profiled), profiled);
            }
            return List.copyOf(uniqueByXz.values());
        }

        /**
         * Keeps edges touching the endpoint's column, sorted completed, then pending, then failed,
         * and nearer other ends first within each state. The MISSING branch keeps the switch
         * exhaustive; no edge built here carries that state.
         */
        Optional<ConnectionEdge> connectionForEndpoint(ServerLevel level, BlockPos endpoint) {
            return edgeSnapshots(level).stream()
                    .filter(edge -> sameXZ(edge.from(), endpoint) || sameXZ(edge.to(), endpoint))
                    .map(edge -> new ConnectionEdge(
                            edge.from(),
                            edge.to(),
                            switch (edge.status()) {
                                case "COMPLETED" -> ConnectionState.COMPLETED;
                                case "FAILED" -> ConnectionState.FAILED;
                                default -> ConnectionState.PENDING;
                            }
                    ))
                    .sorted(Comparator
                            .comparingInt((ConnectionEdge edge) -> switch (edge.state()) {
                                case COMPLETED -> 0;
                                case PENDING -> 1;
                                case FAILED -> 2;
                                case MISSING -> 3;
                            })
                            .thenComparingLong(edge -> distanceSquaredXZ(edge.otherEnd(endpoint), endpoint)))
                    .findFirst();
        }

        /**
         * Unlike connectionRoad, this covers every stored road without owner filtering. Non-list
         * segments are skipped, middles that are not positions are dropped, and a partial height
         * profile falls back to stored heights.
         */
        RoadNetworkSnapshot snapshot(
                ServerLevel level,
                double minimumX,
                double minimumZ,
                double maximumX,
                double maximumZ
        ) {
            Object value = invoke(loadAllRoads, null, level);
            if (!(value instanceof List<?> roads)) {
                throw new IllegalStateException("RoadWeaver road storage did not return a List");
            }
            ArrayList<RoadSegment> result = new ArrayList<>();
            for (Object road : roads) {
                int width = ((Number) invoke(roadWidth, road)).intValue();
                long ownerA = ((Number) invoke(roadOwnerA, road)).longValue();
                long ownerB = ((Number) invoke(roadOwnerB, road)).longValue();
                // The id is built the same way as in connectionRoad, so snapshot segments and
                // connection roads share ids.
                String id = MOD_ID + ":"
                        + Long.toUnsignedString(Math.min(ownerA, ownerB), 16)
                        + ":"
                        + Long.toUnsignedString(Math.max(ownerA, ownerB), 16);
                Object segmentsValue = invoke(roadSegments, road);
                if (!(segmentsValue instanceof List<?> segments)) {
                    continue;
                }
                Object targetValue = invoke(roadTargetY, road);
                List<?> targetY = targetValue instanceof List<?> list ? list : List.of();
                ArrayList<BlockPos> centers = new ArrayList<>(segments.size());
                for (int index = 0; index < segments.size(); index++) {
                    Object segment = segments.get(index);
                    Object middleValue = invoke(segmentMiddle, segment);
                    if (middleValue instanceof BlockPos storedMiddle) {
                        centers.add(withTargetHeight(storedMiddle, targetY, index));
                    }
                }
                // Each road's ordinals restart at zero, and only segments touching the bounds are
                // kept.
                result.addAll(snapshotSegments(
                    id,
                    width,
                    centers,
                    minimumX,
                    minimumZ,
                    maximumX,
                    maximumZ
                ));
            }
            return new RoadNetworkSnapshot(BACKEND, result);
        }

        /**
         * Reads the mod's singleton provider and flattens both ends of every connection. Statuses
         * are kept as enum names, so later code matches plain strings.
         */
        private List<EdgeSnapshot> edgeSnapshots(ServerLevel level) {
            Object provider = invoke(worldDataProviderInstance, null);
            Object value = invoke(getStructureConnections, provider, level);
            if (!(value instanceof List<?> connections)) {
                throw new IllegalStateException("RoadWeaver connections API did not return a List");
            }
            ArrayList<EdgeSnapshot> snapshots = new ArrayList<>(connections.size());
            for (Object connection : connections) {
                Object fromValue = invoke(connectionFrom, connection);
                Object toValue = invoke(connectionTo, connection);
                Object statusValue = invoke(connectionStatus, connection);
                // One malformed record fails the whole read rather than being skipped.
                if (!(fromValue instanceof BlockPos from)
                        || !(toValue instanceof BlockPos to)
                        || !(statusValue instanceof Enum<?> status)) {
                    throw new IllegalStateException("RoadWeaver connection record is incompatible");
                }
                snapshots.add(new EdgeSnapshot(
                        canonicalEndpoint(from),
                        canonicalEndpoint(to),
                        status.name()
                ));
            }
            return List.copyOf(snapshots);
        }

        private record EdgeSnapshot(BlockPos from, BlockPos to, String status) {
        }

        /**
         * Both arrays are indexed by segment; mergedRanges holds the copied int ranges fed to the
         * transition adjuster.
         */
        private record BridgeMasks(
            boolean[] bridges,
            boolean[] skipped,
            List<int[]> mergedRanges
        ) {
        }

        /**
         * Checks (2r+1)² columns at the target's height, one reflected call each, and stops at the
         * first hit. Example: radius 2 checks up to 25 columns.
         */
        boolean hasRoadGeometryNear(ServerLevel level, BlockPos target, int radius) {
            for (int x = target.getX() - radius; x <= target.getX() + radius; x++) {
                for (int z = target.getZ() - radius; z <= target.getZ() + radius; z++) {
                    if (isRoadGeometryAt(level, new BlockPos(x, target.getY(), z))) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Anything but Boolean.TRUE, null included, counts as off the road.
         */
        boolean isRoadGeometryAt(ServerLevel level, BlockPos target) {
            return Boolean.TRUE.equals(invoke(isOnRoad, null, level, target));
        }

        /**
         * Double-checked lazy load: the set is read once per Api instance under its lock, and
         * later reads use the volatile field without locking.
         */
        boolean isConfiguredRoadMaterial(BlockState state) {
            Set<String> ids = roadMaterialIds;
            if (ids == null) {
                synchronized (this) {
                    ids = roadMaterialIds;
                    if (ids == null) {
                        ids = readRoadMaterialIds();
                        roadMaterialIds = ids;
                    }
                }
            }
            return ids.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        }

        /**
         * Rebuilt on every call. A biome with a natural preset uses that preset's main and slab
         * materials. Without one, or when the biome has no key, the biome material selector at
         * this position is used instead.
         */
        boolean isNaturalRoadMaterial(ServerLevel level, BlockPos position, BlockState state) {
            ResourceLocation biomeId = level.getBiome(position)
                    .unwrapKey()
                    .map(key -> key.location())
                    .orElse(null);
            HashSet<String> ids = new HashSet<>();
            Object preset = biomeId == null
                    ? null
                    : invoke(findNaturalPresetForBiome, null, biomeId);
            if (preset != null) {
                addBlockStateIds(
                        invoke(toBlockStatesFromIdsAllowEmpty, null, invoke(presetMaterials, preset)),
                        ids
                );
                addBlockStateIds(
                        invoke(toBlockStatesFromIdsAllowEmpty, null, invoke(presetSlabMaterials, preset)),
                        ids
                );
            } else {
                addBlockStateIds(
                        invoke(biomeRoadMaterialsForBiome, null, level, position),
                        ids
                );
            }
            return ids.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        }

        /**
         * Only presets whose type name is NATURAL contribute their main and slab id strings.
         */
        private Set<String> readRoadMaterialIds() {
            Object value = invoke(getAllPresets, null);
            if (!(value instanceof List<?> presets)) {
                throw new IllegalStateException("RoadWeaver material API did not return a List");
            }
            HashSet<String> ids = new HashSet<>();
            for (Object preset : presets) {
                if (preset == null) {
                    continue;
                }
                Object type = invoke(presetType, preset);
                if (type instanceof Enum<?> roadType && "NATURAL".equals(roadType.name())) {
                    addStringIds(invoke(presetMaterials, preset), ids);
                    addStringIds(invoke(presetSlabMaterials, preset), ids);
                }
            }
            // Fixed natural road materials accepted alongside the preset materials.
            ids.addAll(Set.of(
                    "minecraft:dirt_path",
                    "minecraft:gravel",
                    "minecraft:coarse_dirt",
                    "minecraft:sandstone",
                    "minecraft:cut_sandstone",
                    "minecraft:red_sandstone",
                    "minecraft:cut_red_sandstone",
                    "minecraft:mossy_cobblestone",
                    "minecraft:cobblestone",
                    "minecraft:stone",
                    "minecraft:andesite",
                    "minecraft:packed_mud"
            ));
            if (ids.isEmpty()) {
                throw new IllegalStateException("RoadWeaver configured no road materials");
            }
            return Set.copyOf(ids);
        }

        /** Collects the non-air blocks of every loaded bridge template. */
        private Set<String> readBridgeMaterialIds(ServerLevel level) {
            // Reads the templates registered for this level on every call.
            Object value = invoke(bridgeTemplatesGetAll, null, level);
            if (!(value instanceof List<?> templates)) {
                throw new IllegalStateException("RoadWeaver bridge template API did not return a List");
            }
            HashSet<String> ids = new HashSet<>();
            for (Object template : templates) {
                // The grid is walked as nested arrays along X, then Y, then Z. Any level that is
                // not an array is skipped, and air is never collected.
                Object grid = readField(bridgeTemplateVoxelGrid, template);
                if (!(grid instanceof Object[] xs)) {
                    continue;
                }
                for (Object xValue : xs) {
                    if (!(xValue instanceof Object[] ys)) {
                        continue;
                    }
                    for (Object yValue : ys) {
                        if (!(yValue instanceof Object[] zs)) {
                            continue;
                        }
                        for (Object stateValue : zs) {
                            if (stateValue instanceof BlockState state && !state.isAir()) {
                                ids.add(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
                            }
                        }
                    }
                }
            }
            // Stone bricks are always accepted as bridge material.
            ids.add("minecraft:stone_bricks");
            if (ids.isEmpty()) {
                throw new IllegalStateException("RoadWeaver loaded no bridge template materials");
            }
            return Set.copyOf(ids);
        }

        /**
         * Non-list values are ignored, and only non-blank strings are added.
         */
        private static void addStringIds(Object value, Set<String> target) {
            if (!(value instanceof List<?> ids)) {
                return;
            }
            for (Object valueId : ids) {
                if (valueId instanceof String id && !id.isBlank()) {
                    target.add(id);
                }
            }
        }

        /**
         * Non-list values are ignored, and each block state adds its block's registry key.
         */
        private static void addBlockStateIds(Object value, Set<String> target) {
            if (!(value instanceof List<?> states)) {
                return;
            }
            for (Object state : states) {
                if (state instanceof BlockState blockState) {
                    target.add(BuiltInRegistries.BLOCK.getKey(blockState.getBlock()).toString());
                }
            }
        }

        /**
         * Packs X into the high 32 bits and Z into the low 32. The mask keeps a negative Z from
         * spilling into the high bits. Example: x=1, z=-1 gives 0x00000001_FFFFFFFF.
         */
        private static long ownerKey(BlockPos pos) {
            return ((long) pos.getX() << 32) ^ (pos.getZ() & 0xffff_ffffL);
        }

        /**
         * Unordered pair equality: (a,b) matches (c,d) or (d,c).
         */
        private static boolean sameOwnerPair(long a, long b, long c, long d) {
            return (a == c && b == d) || (a == d && b == c);
        }

        /**
         * Edge equality by column in either direction, using sameXZ, so null ends never match.
         */
        private static boolean sameEdgeXZ(BlockPos a, BlockPos b, BlockPos c, BlockPos d) {
            return (sameXZ(a, c) && sameXZ(b, d)) || (sameXZ(a, d) && sameXZ(b, c));
        }

        /**
         * Runtime exceptions thrown inside the mod are rethrown unchanged. Checked exceptions and
         * errors are wrapped with the method's description, and access failures are wrapped the
         * same way.
         */
        private static Object invoke(Method method, Object target, Object... arguments) {
            try {
                return method.invoke(target, arguments);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException("Cannot access RoadWeaver API " + method, exception);
            } catch (InvocationTargetException exception) {
                Throwable cause = exception.getCause();
                if (cause instanceof RuntimeException runtime) {
                    throw runtime;
                }
                throw new IllegalStateException("RoadWeaver API call failed " + method, cause);
            }
        }

        /**
         * The field was opened in reflect, so a failure here means access was lost afterwards; it
         * is reported as incompatibility.
         */
        private static Object readField(Field field, Object target) {
            try {
                return field.get(target);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException("Cannot access RoadWeaver API " + field, exception);
            }
        }
    }
}
