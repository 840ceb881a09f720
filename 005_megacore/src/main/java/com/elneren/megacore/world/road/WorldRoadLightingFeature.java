/*
 * Places road lighting while a chunk generates: torches on spruce fence posts beside the road,
 * wall torches on tunnel linings, and extra posts where a road passes between land and a physical
 * bridge. It first resolves the authored road plan and the road segments near the chunk, and gives
 * up if either is incomplete. Each road's lighting anchors are planned once per level from the
 * road's full path and then cached, so every chunk sees the same list. A chunk places only the
 * anchors whose center column falls inside it. Bridge-entrance anchors come from sampling the
 * local segments, and they skip any column a planned anchor already used.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class WorldRoadLightingFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Gap between the road edge and a surface post, so posts stand at halfWidth + 1.10 from the
     * centerline; protectedAnchor instead probes at least 4 blocks past the edge.
     */
    private static final double POST_CLEARANCE = 1.10D;
    /**
     * Blocks above and below the road's target Y that findSupport scans for ground, seven
     * positions in all.
     */
    private static final int SUPPORT_SEARCH = 3;
    /**
     * Height of a tunnel wall torch above the graded floor Y.
     */
    private static final int TUNNEL_LIGHT_HEIGHT = 2;
    /**
     * How many blocks outward from the tunnel center placeTunnelLight looks for a lining block on
     * each side.
     */
    private static final int TUNNEL_WALL_SEARCH = 4;
    /**
     * Approximate distance between bridge samples along a segment; a 7.3-block segment gets
     * ceil(7.3 / 2) = 4 steps, which is five samples at t = 0, 0.25, 0.5, 0.75 and 1.
     */
    private static final double BRIDGE_SAMPLE_SPACING = 2.0D;
    /**
     * Padding passed to the area query, which widens the segment search beyond this chunk's 16 x
     * 16 columns.
     */
    private static final double QUERY_PADDING = 3.6500000000000004D;
    /**
     * Cache of planned anchors per level and road id; weak keys let a level's plans be dropped
     * with the level, and the inner map is concurrent so callers on different threads can share
     * it.
     */
    private static final Map<ServerLevel, ConcurrentHashMap<String, List<OwnedRoadLightingPlanner.Anchor>>> LIGHT_PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Counts placed posts and tunnel torches only while the megacore.ownedRoadSmoke system
     * property is true; read through smokePosts and smokeTunnelLights.
     */
    private static final AtomicInteger SMOKE_POSTS = new AtomicInteger();
    private static final AtomicInteger SMOKE_TUNNEL_LIGHTS = new AtomicInteger();

    public WorldRoadLightingFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    /**
     * Returns true if at least one light was placed or already stood in place, and false when
     * roads are off, the level is not a generation region, or any lookup is incomplete.
     */
    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!OwnedRoadMode.physicalRoadsEnabled()) {
            return false;
        }
        final WorldGenLevel level = context.level();
        if (!(level instanceof final WorldGenRegion region)) {
            return false;
        }

        // Masking off the low four bits gives the chunk's corner, e.g. origin X -21 becomes -32.
        final int minX = context.origin().getX() & ~15;
        final int minZ = context.origin().getZ() & ~15;
        final OwnedRoadWorldAccess access = OwnedRoadWorldAccess.forChunk(level, minX, minZ);
        final RandomState randomState = region.getLevel().getChunkSource().randomState();
        final RoadOrigin origin = OwnedRoadOriginResolver.resolve(randomState);
        final var terrain = OwnedRoadTerrain.forLevel(region.getLevel());

        final var resolution = AuthoredLocationSeedPlan.resolution(
                level.getSeed(), origin, terrain);
        // An incomplete seed plan or area query makes the feature place nothing for this chunk.
        if (!resolution.complete()) {
            return false;
        }

        final var plan = resolution.requireSnapshot();
        final var area = FiniteAuthoredRoadNetwork.areaInArea(
                plan, terrain, minX, minZ, minX + 15, minZ + 15, QUERY_PADDING);
        if (!area.complete()) {
            return false;
        }
        final List<RoadSegment> local = area.segments();
        if (local.isEmpty()) {
            return false;
        }
        // Each road touching the chunk gets a sampler over all of its segments, not only the local
        // ones, so locate and distanceAlong work in whole-road terms.
        final Map<String, OwnedRoadPathSampler> roadPaths = new HashMap<>();
        local.stream()
                .map(RoadSegment::roadId)
                .distinct()
                .sorted()
                .forEach(roadId -> roadPaths.put(roadId, new OwnedRoadPathSampler(
                        roadId,
                        FiniteAuthoredRoadNetwork.segmentsForRoad(plan, terrain, roadId))));

        boolean placed = false;
        // Column keys of anchors taken in the first pass, so a bridge anchor on the same column is
        // not placed again.
        final Set<Long> occupiedCenters = new HashSet<>();
        // Sorted road ids keep the placement order the same on every run.
        for (final String roadId : local.stream().map(RoadSegment::roadId).distinct().sorted().toList()) {
            for (final OwnedRoadLightingPlanner.Anchor anchor : anchorsFor(region, level.getSeed(), roadId, roadPaths.get(roadId))) {
                // Only the chunk containing the anchor's center column acts on it, so neighbouring
                // chunks never both place one anchor; the column is recorded even if placement
                // then fails.
                if (ownedByChunk(anchor.center(), minX, minZ)
                        && !protectedAnchor(plan, anchor)) {
                    occupiedCenters.add(centerKey(anchor.center()));
                    placed |= placeAnchor(access, level.getSeed(), origin, anchor);
                }
            }
        }
        // Bridge anchors run after planned anchors, so a planned anchor wins a shared column;
        // Set.add returning false is what skips the duplicate.
        for (final OwnedRoadLightingPlanner.Anchor bridge : bridgeEntrances(access, level.getSeed(), origin, local, roadPaths)) {
            if (ownedByChunk(bridge.center(), minX, minZ)
                    && !protectedAnchor(plan, bridge)
                    && occupiedCenters.add(centerKey(bridge.center()))) {
                placed |= placeAnchor(access, level.getSeed(), origin, bridge);
            }
        }
        return placed;
    }

    /**
     * An anchor is protected if it is within 12 blocks of a road terminal, or if the plan protects
     * its center column or either column halfWidth + 4 to the side (POST_CLEARANCE is below 4, so
     * the max yields 4). Example: halfWidth 2.5, right vector (1, 0), center x 100.0 probes x 93,
     * 100 and 106.
     */
    private static boolean protectedAnchor(
            final AuthoredLocationSeedPlan.Snapshot plan,
            final OwnedRoadLightingPlanner.Anchor anchor) {
        if (AuthoredLocationSeedPlan.withinRoadTerminalClearance(
                plan,
                anchor.center().x(),
                anchor.center().z(),
                12.0D)) {
            return true;
        }
        final double lateral = anchor.halfWidth() + Math.max(POST_CLEARANCE, 4.0D);
        for (final int side : new int[] {-1, 0, 1}) {
            final int x = (int) Math.floor(anchor.center().x() + anchor.rightX() * lateral * side);
            final int z = (int) Math.floor(anchor.center().z() + anchor.rightZ() * lateral * side);
            if (AuthoredLocationSeedPlan.protectsRoadColumn(plan, x, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the road's anchor list, computing it on first request for this level from every
     * segment of the road, so the result does not depend on which chunk asks first. The
     * synchronized block guards the per-level lookup, and the per-road entry relies on the
     * concurrent map's computeIfAbsent.
     */
    private static List<OwnedRoadLightingPlanner.Anchor> anchorsFor(
            final WorldGenRegion region,
            final long worldSeed,
            final String roadId,
            final OwnedRoadPathSampler roadPath) {
        final ServerLevel level = region.getLevel();
        final ConcurrentHashMap<String, List<OwnedRoadLightingPlanner.Anchor>> plans;
        synchronized (LIGHT_PLANS) {
            plans = LIGHT_PLANS.computeIfAbsent(level, ignored -> new ConcurrentHashMap<>());
        }
        return plans.computeIfAbsent(
                roadId,
                ignored -> OwnedRoadLightingPlanner.plan(worldSeed, roadId, roadPath.segments()));
    }

    /**
     * Forest posts need the biome at the center column, sampled at the rounded center Y but no
     * lower than the minimum build height, to carry the forest tag; an unknown biome counts as not
     * forest. Tunnel wall anchors go to placeTunnelLight, and every other kind goes to
     * placeSurfacePost.
     */
    private static boolean placeAnchor(
            final OwnedRoadWorldAccess access,
            final long worldSeed,
            final RoadOrigin origin,
            final OwnedRoadLightingPlanner.Anchor anchor) {
        if (anchor.kind() == OwnedRoadLightingPlanner.Kind.FOREST_POST) {
            final int biomeY = Math.max(access.level().getMinBuildHeight(),
                    (int) Math.round(anchor.center().y()));
            final BlockPos biomePos = new BlockPos(
                    (int) Math.floor(anchor.center().x()),
                    biomeY,
                    (int) Math.floor(anchor.center().z()));
            if (!access.biomeIs(biomePos, BiomeTags.IS_FOREST).orElse(false)) {
                return false;
            }
        }
        if (anchor.kind() == OwnedRoadLightingPlanner.Kind.TUNNEL_WALL) {
            return placeTunnelLight(access, worldSeed, origin, anchor);
        }
        return placeSurfacePost(access, worldSeed, origin, anchor);
    }

    /**
     * Tries the anchor's preferred side, then the opposite one, and stops at the first success. An
     * existing fence-and-torch pair counts as success, so placing the same anchor again adds
     * nothing. Example: center x 100.4, halfWidth 3, right vector (1, 0) and side -1 give offset
     * 4.1 and x = floor(96.3) = 96.
     */
    private static boolean placeSurfacePost(
            final OwnedRoadWorldAccess access,
            final long worldSeed,
            final RoadOrigin origin,
            final OwnedRoadLightingPlanner.Anchor anchor) {
        final int roadY = targetY(access.level(), worldSeed, origin, anchor);
        final int[] sides = {anchor.sideSign(), -anchor.sideSign()};
        for (final int side : sides) {
            final double offset = anchor.halfWidth() + POST_CLEARANCE;
            final int x = (int) Math.floor(anchor.center().x() + anchor.rightX() * offset * side);
            final int z = (int) Math.floor(anchor.center().z() + anchor.rightZ() * offset * side);
            // Columns this access may not write are skipped, and the other side is tried.
            if (!access.owns(x, z)) {
                continue;
            }
            final int supportY = findSupport(access, x, roadY, z);
            if (supportY == Integer.MIN_VALUE) {
                continue;
            }
            final BlockPos support = new BlockPos(x, supportY, z);
            // An unknown biome is treated like ocean, so that side is skipped.
            if (access.biomeIs(support, BiomeTags.IS_OCEAN).orElse(true)) {
                continue;
            }
            final BlockPos post = support.above();
            final BlockPos light = post.above();
            final BlockState postBefore = access.blockState(post).orElse(null);
            final BlockState lightBefore = access.blockState(light).orElse(null);
            // A null state means the block could not be read, so that side is abandoned.
            if (postBefore == null || lightBefore == null) {
                continue;
            }
            if (postBefore.is(Blocks.SPRUCE_FENCE) && lightBefore.is(Blocks.TORCH)) {
                return true;
            }
            // Both spots must be air or replaceable before the fence goes in; flag 2 is the
            // vanilla flag that sends the change to clients.
            if (!replaceable(postBefore)
                    || !replaceable(lightBefore)
                    || !access.setBlock(post, Blocks.SPRUCE_FENCE.defaultBlockState(), 2)) {
                continue;
            }
            final BlockState torch = Blocks.TORCH.defaultBlockState();
            // If the torch could not stand on the new fence, the fence spot is restored to its
            // earlier state, so no bare post is left.
            if (!access.canSurvive(torch, light, List.of(light, post))) {
                access.setBlock(post, postBefore, 2);
                continue;
            }
            if (access.setBlock(light, torch, 2)) {
                if (Boolean.getBoolean("megacore.ownedRoadSmoke")) {
                    SMOKE_POSTS.incrementAndGet();
                }
                return true;
            }
            // The torch write failed, so the fence is reverted before the other side is tried.
            access.setBlock(post, postBefore, 2);
        }
        return false;
    }

    /**
     * On each side in turn it looks outward from a point two blocks above the floor for the first
     * cobblestone or mossy cobblestone block within four steps, and hangs a wall torch on the road
     * side of it. If that spot is not replaceable or the torch cannot survive there, the search on
     * that side ends. An unreadable or unowned spot only moves the search on to the next step.
     */
    private static boolean placeTunnelLight(
            final OwnedRoadWorldAccess access,
            final long worldSeed,
            final RoadOrigin origin,
            final OwnedRoadLightingPlanner.Anchor anchor) {
        final int floorY = targetY(access.level(), worldSeed, origin, anchor);
        final BlockPos center = new BlockPos(
                (int) Math.floor(anchor.center().x()),
                floorY + TUNNEL_LIGHT_HEIGHT,
                (int) Math.floor(anchor.center().z()));
        final int[] sides = {anchor.sideSign(), -anchor.sideSign()};
        for (final int side : sides) {
            // Side scales the right vector so that outward points away from the road on that side;
            // inward is both where the torch sits relative to the wall and the way it faces, which
            // leaves the wall behind it.
            final Direction outward = horizontalDirection(anchor.rightX() * side, anchor.rightZ() * side);
            final Direction inward = outward.getOpposite();
            for (int step = 1; step <= TUNNEL_WALL_SEARCH; step++) {
                final BlockPos wall = center.relative(outward, step);
                final BlockState wallState = access.blockState(wall).orElse(null);
                if (wallState == null || !isTunnelLining(wallState)) {
                    continue;
                }
                final BlockPos light = wall.relative(inward);
                if (!access.owns(light)) {
                    continue;
                }
                final BlockState before = access.blockState(light).orElse(null);
                if (before == null) {
                    continue;
                }
                final BlockState torch = Blocks.WALL_TORCH.defaultBlockState()
                        .setValue(WallTorchBlock.FACING, inward);
                // A wall torch already facing the same way counts as success.
                if (before.is(Blocks.WALL_TORCH) && before.getValue(WallTorchBlock.FACING) == inward) {
                    return true;
                }
                if (!replaceable(before) || !access.canSurvive(torch, light, List.of(light, wall))) {
                    break;
                }
                if (access.setBlock(light, torch, 2)) {
                    if (Boolean.getBoolean("megacore.ownedRoadSmoke")) {
                        SMOKE_TUNNEL_LIGHTS.incrementAndGet();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks the local segments in road and ordinal order, sampling each about every two blocks,
     * and adds a BRIDGE_POST anchor wherever two consecutive samples switch between bridge and
     * non-bridge. The anchor takes the non-bridge sample of the pair, so the post stands at the
     * land end.
     */
    private static List<OwnedRoadLightingPlanner.Anchor> bridgeEntrances(
            final OwnedRoadWorldAccess access,
            final long worldSeed,
            final RoadOrigin origin,
            final List<RoadSegment> source,
            final Map<String, OwnedRoadPathSampler> roadPaths) {
        final List<RoadSegment> segments = source.stream()
                .sorted(Comparator.comparing(RoadSegment::roadId).thenComparingInt(RoadSegment::ordinal))
                .toList();
        final ArrayList<OwnedRoadLightingPlanner.Anchor> result = new ArrayList<>();
        String previousRoad = null;
        int previousOrdinal = -2;
        RoadAccessPoint previous = null;
        boolean previousBridge = false;
        for (final RoadSegment segment : segments) {
            final OwnedRoadPathSampler roadPath = roadPaths.get(segment.roadId());
            // A new road or a gap in ordinals breaks the chain, so no switch is detected between
            // segments that are not consecutive.
            if (!segment.roadId().equals(previousRoad) || segment.ordinal() != previousOrdinal + 1) {
                previous = null;
            }
            final int steps = Math.max(1, (int) Math.ceil(
                    Math.sqrt(segment.lengthSquaredXZ()) / BRIDGE_SAMPLE_SPACING));
            // When the chain carries over from the previous segment, sampling starts at step 1,
            // and that segment's last sample stands in for t = 0.
            for (int step = previous == null ? 0 : 1; step <= steps; step++) {
                // orElseThrow expects every sample to be found on its own road's path; otherwise
                // generation of this chunk throws.
                final RoadAccessPoint current = roadPath.locate(accessAt(segment, step / (double) steps))
                        .orElseThrow().access();
                // Only SURFACE samples are tested for physical promotion; tunnel and bridge
                // passages count as not a bridge.
                final Optional<Boolean> bridgeResult = current.passage() == RoadPassage.SURFACE
                        ? isPhysicallyPromotedBridge(access, worldSeed, origin, roadPath, current)
                        : Optional.of(false);
                // An unavailable bridge region leaves the answer unknown, so the chain is cut and
                // the next known sample starts fresh instead of being compared across the gap.
                if (bridgeResult.isEmpty()) {
                    previous = null;
                    previousBridge = false;
                    continue;
                }
                final boolean bridge = bridgeResult.get();
                if (previous != null && bridge != previousBridge) {
                    // The land point is the earlier sample when entering a bridge and the current
                    // one when leaving it.
                    final RoadAccessPoint land = bridge ? previous : current;
                    final double distanceAlong = roadPath.locate(land).orElseThrow().distanceAlong();
                    // Sequence is one million plus ordinal * 32 + step, e.g. ordinal 3 and step 5
                    // give 1,000,101. The side comes from the parity of the road id hash plus that
                    // sequence, so it is fixed for a given road and sample.
                    final int sequence = 1_000_000 + segment.ordinal() * 32 + step;
                    final int side = (((segment.roadId().hashCode() + sequence) & 1) == 0) ? -1 : 1;
                    result.add(new OwnedRoadLightingPlanner.Anchor(
                            segment.roadId(),
                            sequence,
                            distanceAlong,
                            land.center(),
                            land.tangentX(),
                            land.tangentZ(),
                            land.rightX(),
                            land.rightZ(),
                            land.halfWidth(),
                            side,
                            OwnedRoadLightingPlanner.Kind.BRIDGE_POST));
                }
                previous = current;
                previousBridge = bridge;
            }
            previousRoad = segment.roadId();
            previousOrdinal = segment.ordinal();
        }
        return result;
    }

    /**
     * Builds an access point at fraction t along the segment, interpolating X, Y and Z. The
     * tangent is normalized by horizontal length only, and the right vector is the tangent turned
     * a quarter: tangent (1, 0) gives right (0, 1).
     */
    private static RoadAccessPoint accessAt(final RoadSegment segment, final double t) {
        final double dx = segment.to().x() - segment.from().x();
        final double dy = segment.to().y() - segment.from().y();
        final double dz = segment.to().z() - segment.from().z();
        final double length = Math.sqrt(segment.lengthSquaredXZ());
        final double tangentX = dx / length;
        final double tangentZ = dz / length;
        return new RoadAccessPoint(
                segment.roadId(),
                segment.tier(),
                new RoadPoint(segment.from().x() + dx * t, segment.from().y() + dy * t,
                        segment.from().z() + dz * t),
                tangentX,
                tangentZ,
                -tangentZ,
                tangentX,
                segment.halfWidth(),
                0.0D,
                segment.passage());
    }

    /**
     * Empty when the bridge region cannot be evaluated; otherwise true only for a BRIDGE decision.
     */
    private static Optional<Boolean> isPhysicallyPromotedBridge(
            final OwnedRoadWorldAccess world,
            final long worldSeed,
            final RoadOrigin origin,
            final OwnedRoadPathSampler roadPath,
            final RoadAccessPoint road) {
        final OwnedRoadPhysicalBridgePolicy.Evaluation evaluation =
                WorldRoadFeature.evaluateStablePhysicalBridge(world, worldSeed, origin, roadPath, road);
        if (evaluation.reason() == OwnedRoadTrace.ReasonCode.PHYSICAL_BRIDGE_REGION_UNAVAILABLE) {
            return Optional.empty();
        }
        return Optional.of(evaluation.decision() == OwnedRoadPhysicalBridgePolicy.Decision.BRIDGE);
    }

    /**
     * Rebuilds an access point from the anchor so the grade profile can give its road Y. The tier
     * is fixed to REGIONAL, and the passage comes from the anchor kind: TUNNEL_WALL maps to
     * TUNNEL, BRIDGE_POST to BRIDGE and anything else to SURFACE.
     */
    private static int targetY(
            final WorldGenLevel level,
            final long worldSeed,
            final RoadOrigin origin,
            final OwnedRoadLightingPlanner.Anchor anchor) {
        return OwnedRoadGradeProfile.targetY(
                level,
                worldSeed,
                origin,
                new RoadAccessPoint(
                        anchor.roadId(),
                        "REGIONAL",
                        anchor.center(),
                        anchor.tangentX(),
                        anchor.tangentZ(),
                        anchor.rightX(),
                        anchor.rightZ(),
                        anchor.halfWidth(),
                        0.0D,
                        anchor.kind() == OwnedRoadLightingPlanner.Kind.TUNNEL_WALL
                                ? RoadPassage.TUNNEL
                                : anchor.kind() == OwnedRoadLightingPlanner.Kind.BRIDGE_POST
                                ? RoadPassage.BRIDGE
                                : RoadPassage.SURFACE));
    }

    /**
     * Scans from roadY + 3 down to roadY - 3 and returns the first fluid-free natural ground or
     * road surface block, so the highest candidate wins; e.g. roadY 64 checks 67 down to 61. An
     * unreadable block stops the search and returns Integer.MIN_VALUE, the same value used when
     * nothing qualifies.
     */
    private static int findSupport(
            final OwnedRoadWorldAccess access,
            final int x,
            final int roadY,
            final int z) {
        for (int y = roadY + SUPPORT_SEARCH; y >= roadY - SUPPORT_SEARCH; y--) {
            final BlockState state = access.blockState(new BlockPos(x, y, z)).orElse(null);
            if (state == null) {
                return Integer.MIN_VALUE;
            }
            if (state.getFluidState().isEmpty()
                    && (WorldRoadFeature.isNaturalGround(state)
                    || WorldRoadFeature.isRoadSurface(state))) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static boolean replaceable(final BlockState state) {
        return state.isAir() || state.canBeReplaced();
    }

    private static boolean isTunnelLining(final BlockState state) {
        return state.is(Blocks.COBBLESTONE) || state.is(Blocks.MOSSY_COBBLESTONE);
    }

    /**
     * Snaps a horizontal vector to its dominant axis, with ties going to X: (0.6, -0.8) gives
     * NORTH and (0.5, 0.5) gives EAST.
     */
    private static Direction horizontalDirection(final double x, final double z) {
        if (Math.abs(x) >= Math.abs(z)) {
            return x >= 0.0D ? Direction.EAST : Direction.WEST;
        }
        return z >= 0.0D ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Tests the floored center against the chunk's half-open range, so x 15.9 belongs to the chunk
     * at 0 and x 16.0 to the next one.
     */
    private static boolean ownedByChunk(final RoadPoint center, final int minX, final int minZ) {
        final int x = (int) Math.floor(center.x());
        final int z = (int) Math.floor(center.z());
        return x >= minX && x < minX + 16 && z >= minZ && z < minZ + 16;
    }

    /**
     * Keys by column only, with Y set to 0, so two anchors on the same X and Z match whatever
     * their heights.
     */
    private static long centerKey(final RoadPoint center) {
        return BlockPos.asLong(
                (int) Math.floor(center.x()),
                0,
                (int) Math.floor(center.z()));
    }

    /**
     * Package-private readers for the smoke counters, which stay at zero unless the system
     * property was set during placement.
     */
    static int smokePosts() {
        return SMOKE_POSTS.get();
    }

    static int smokeTunnelLights() {
        return SMOKE_TUNNEL_LIGHTS.get();
    }
}
