/*
 * Checks, builds, repairs and removes the way into a dungeon in a Minecraft server level. Entrance
 * checks compare authored block signatures and open space at an anchor. Route audits run a bounded
 * breadth-first walking search or a best-first swimming search from a start toward a checkpoint.
 * Build methods lay a platform, a bridge and a framed 2×3 return portal. Every position is derived
 * from an anchor plus an outward direction, with lateral offsets running clockwise from outward.
 * All checks share the walkable, swimmable and clear-body tests near the end, and every block
 * write goes through one helper.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.content.MechanicalRiftBlock;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
final class NativeDungeonEntryService {
    /**
     * The four walking directions; their order sets the order in which a node's neighbours join
     * the breadth-first queue.
     */
    private static final List<Direction> HORIZONTAL = List.of(
        Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
    );
    /**
     * Swimming may also move straight up or down, so the aquatic search uses all six faces.
     */
    private static final List<Direction> SWIMMING_DIRECTIONS = List.of(
        Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP, Direction.DOWN
    );
    /**
     * Step heights are tried in this order and the first acceptable one wins, so a level step
     * beats climbing one block, which beats dropping one block.
     */
    private static final int[] STEP_HEIGHTS = { 0, 1, -1 };
    /**
     * A jump lands at the same height or one block lower, never higher.
     */
    private static final int[] JUMP_LANDING_HEIGHTS = { 0, -1 };
    /**
     * The jump target is two blocks from the current node, so the cell one block out is the gap
     * being crossed.
     */
    private static final int JUMP_DISTANCE = 2;
    private NativeDungeonEntryService() {
    }

    /**
     * Returns true only when the signature matches, every threshold cell from -leftWidth to
     * rightWidth along the clockwise side is walkable with a clear body, and the two cells
     * straight outward have air under their feet and a clear body. Example: leftWidth 1 and
     * rightWidth 2 check the four lateral offsets -1, 0, 1 and 2.
     */
    static boolean validateNativeEntrance(ServerLevel level, NativeEntrance entrance, NativeDungeonSpec.NativeEntranceSpec authored) {
        if (!matchesExactSignature(level, entrance, authored)) {
            return false;
        }
        Direction side = entrance.outward().getClockWise();
        for (int lateral = -authored.leftWidth(); lateral <= authored.rightWidth(); lateral++) {
            BlockPos threshold = entrance.anchor().relative(side, lateral);
            if (!isWalkable(level, threshold) || !hasClearBody(level, threshold)) {
                return false;
            }
        }
        // Air under the feet at distances 1 and 2 means the entrance must face open space rather
        // than ground.
        for (int distance = 1; distance <= 2; distance++) {
            BlockPos outside = entrance.anchor().relative(entrance.outward(), distance);
            if (!level.getBlockState(outside.below()).isAir() || !hasClearBody(level, outside)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same shape as the dry check, except each threshold cell must hold water and be swimmable.
     * The outside cells need air below, and isSwimmable also accepts dry air there.
     */
    static boolean validateFloodedNativeEntrance(
        ServerLevel level,
        NativeEntrance entrance,
        NativeDungeonSpec.NativeEntranceSpec authored
    ) {
        if (!matchesExactSignature(level, entrance, authored)) {
            return false;
        }
        Direction side = entrance.outward().getClockWise();
        for (int lateral = -authored.leftWidth(); lateral <= authored.rightWidth(); lateral++) {
            BlockPos threshold = entrance.anchor().relative(side, lateral);
            if (!level.getFluidState(threshold).is(FluidTags.WATER) || !isSwimmable(level, threshold)) {
                return false;
            }
        }
        for (int distance = 1; distance <= 2; distance++) {
            BlockPos outside = entrance.anchor().relative(entrance.outward(), distance);
            if (!level.getBlockState(outside.below()).isAir() || !isSwimmable(level, outside)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each signature offset into the world: lateral along the clockwise side, vertical
     * upward, inward opposite outward. It then compares the block's registry key with the authored
     * id. An empty signature list matches.
     */
    private static boolean matchesExactSignature(ServerLevel level, NativeEntrance entrance, NativeDungeonSpec.NativeEntranceSpec authored) {
        Direction side = entrance.outward().getClockWise();
        Direction inward = entrance.outward().getOpposite();
        for (NativeDungeonSpec.NativeBlockSignature signature : authored.exactSignature()) {
            BlockPos position = entrance.anchor()
                .relative(side, signature.lateral())
                .above(signature.vertical())
                .relative(inward, signature.inward());
            ResourceLocation actual = BuiltInRegistries.BLOCK.getKey(level.getBlockState(position).getBlock());
            if (!signature.blockId().equals(actual)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The entrance anchor is used directly as the walking start.
     */
    static boolean validateNativeRoute(ServerLevel level, BoundingBox bounds, NativeEntrance entrance, BlockPos checkpoint, int maximumNodes) {
        return validateWalkableRoute(level, bounds, entrance.anchor(), checkpoint, maximumNodes);
    }

    static boolean validateWalkableRoute(ServerLevel level, BoundingBox bounds, BlockPos start, BlockPos checkpoint, int maximumNodes) {
        return auditWalkableRoute(level, bounds, start, checkpoint, maximumNodes).reached();
    }

    /**
     * Breadth-first search over standing positions. It stops with REACHED once a dequeued node is
     * within Manhattan distance 2 of the checkpoint, and it tracks the nearest node seen for
     * diagnostics.
     */
    static WalkableRouteAudit auditWalkableRoute(ServerLevel level, BoundingBox bounds, BlockPos start, BlockPos checkpoint, int maximumNodes) {
        // Both endpoints are checked first, so a blocked start or checkpoint reports zero visited
        // nodes and the start as closest.
        if (!contains(bounds, start) || !isWalkable(level, start)) {
            return new WalkableRouteAudit(RouteStatus.START_BLOCKED, 0, start.distManhattan(checkpoint), start);
        }
        if (!contains(bounds, checkpoint) || !isWalkable(level, checkpoint)) {
            return new WalkableRouteAudit(RouteStatus.CHECKPOINT_BLOCKED, 0, start.distManhattan(checkpoint), start);
        }
        // Positions are marked visited when queued, not when expanded, so each one is queued at
        // most once.
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        BlockPos closest = start;
        int closestDistance = start.distManhattan(checkpoint);
        pending.add(start.immutable());
        visited.add(start.immutable());
        while (!pending.isEmpty()) {
            // The limit counts queued positions, not expanded ones, and is checked before each
            // dequeue. Example: with maximumNodes 1, the start alone fills the set and NODE_LIMIT
            // returns even if the start is beside the checkpoint.
            if (visited.size() >= maximumNodes) {
                return new WalkableRouteAudit(RouteStatus.NODE_LIMIT, visited.size(), closestDistance, closest);
            }
            BlockPos current = pending.removeFirst();
            int currentDistance = current.distManhattan(checkpoint);
            if (currentDistance < closestDistance) {
                closest = current;
                closestDistance = currentDistance;
            }
            // The goal test is a tolerance, not equality. Example: a node at (0,64,0) with the
            // checkpoint at (1,64,1) is distance 2 and counts as REACHED. Vertical offset counts
            // toward that distance too.
            if (currentDistance <= 2) {
                return new WalkableRouteAudit(RouteStatus.REACHED, visited.size(), currentDistance, current);
            }
            // For each direction at most one neighbour is queued from the step heights. Because
            // the visited test is part of the condition, an already-visited level cell lets a step
            // up or down be tried instead.
            for (Direction direction : HORIZONTAL) {
                BlockPos horizontal = current.relative(direction);
                boolean stepAdded = false;
                for (int stepHeight : STEP_HEIGHTS) {
                    BlockPos candidate = horizontal.above(stepHeight);
                    if (contains(bounds, candidate) && !visited.contains(candidate) && isWalkable(level, candidate)) {
                        BlockPos immutableCandidate = candidate.immutable();
                        visited.add(immutableCandidate);
                        pending.addLast(immutableCandidate);
                        stepAdded = true;
                        break;
                    }
                }
                // No plain step possible: try jumping over a one-block gap with a clear body in between.
                if (!stepAdded && contains(bounds, horizontal) && hasClearBody(level, horizontal)) {
                    BlockPos landingBase = current.relative(direction, JUMP_DISTANCE);
                    for (int landingHeight : JUMP_LANDING_HEIGHTS) {
                        BlockPos landing = landingBase.above(landingHeight);
                        if (contains(bounds, landing) && !visited.contains(landing) && isWalkable(level, landing)) {
                            BlockPos immutableLanding = landing.immutable();
                            visited.add(immutableLanding);
                            pending.addLast(immutableLanding);
                            break;
                        }
                    }
                }
            }
        }
        // The queue emptied without coming near the checkpoint; the nearest node found is still
        // returned.
        return new WalkableRouteAudit(RouteStatus.EXHAUSTED, visited.size(), closestDistance, closest);
    }

    /**
     * One status set shared by the walking and swimming audits.
     */
    enum RouteStatus {
        REACHED,
        START_BLOCKED,
        CHECKPOINT_BLOCKED,
        NODE_LIMIT,
        EXHAUSTED
    }

    /**
     * visitedNodes is the size of the visited set (queued plus expanded), closestDistance is a
     * Manhattan distance, and closest is the node that achieved it.
     */
    record WalkableRouteAudit(
        RouteStatus status,
        int visitedNodes,
        int closestDistance,
        BlockPos closest
    ) {
        boolean reached() {
            return status == RouteStatus.REACHED;
        }
    }

    /**
     * Same fields and meaning as the walking audit, kept as a distinct type for swimming results.
     */
    record AquaticRouteAudit(
        RouteStatus status,
        int visitedNodes,
        int closestDistance,
        BlockPos closest
    ) {
        boolean reached() {
            return status == RouteStatus.REACHED;
        }
    }

    /**
     * A position counts as inside when any of the piece boxes contains it, so the route may cross
     * between pieces.
     */
    static AquaticRouteAudit auditAquaticRoute(
        ServerLevel level,
        List<BoundingBox> pieceBounds,
        BlockPos start,
        BlockPos checkpoint,
        int maximumNodes
    ) {
        // As in the walking audit, a failed endpoint check reports zero visited nodes and the
        // start as closest.
        if (!contains(pieceBounds, start) || !isSwimmable(level, start)) {
            return new AquaticRouteAudit(RouteStatus.START_BLOCKED, 0, start.distManhattan(checkpoint), start);
        }
        if (!contains(pieceBounds, checkpoint) || !isSwimmable(level, checkpoint)) {
            return new AquaticRouteAudit(RouteStatus.CHECKPOINT_BLOCKED, 0, start.distManhattan(checkpoint), start);
        }
        // Best-first search ordered by distance to the checkpoint, ties broken by position.
        PriorityQueue<BlockPos> pending = new PriorityQueue<>(
            Comparator.comparingInt((BlockPos position) -> position.distManhattan(checkpoint))
                .thenComparingInt(BlockPos::getY)
                .thenComparingInt(BlockPos::getX)
                .thenComparingInt(BlockPos::getZ)
        );
        // The queue always expands the node nearest the checkpoint, so the search is greedy and
        // the path found need not be shortest. The tie-breakers make the expansion order
        // repeatable, lowest Y first.
        Set<BlockPos> visited = new HashSet<>();
        BlockPos immutableStart = start.immutable();
        pending.add(immutableStart);
        visited.add(immutableStart);
        BlockPos closest = immutableStart;
        int closestDistance = start.distManhattan(checkpoint);
        while (!pending.isEmpty()) {
            // Same limit rule as the walking search: the visited set, queued nodes included, is
            // compared before each removal.
            if (visited.size() >= maximumNodes) {
                return new AquaticRouteAudit(RouteStatus.NODE_LIMIT, visited.size(), closestDistance, closest);
            }
            BlockPos current = pending.remove();
            int currentDistance = current.distManhattan(checkpoint);
            if (currentDistance < closestDistance) {
                closest = current;
                closestDistance = currentDistance;
            }
            // Swimming needs exact arrival at the checkpoint, unlike the two-block tolerance of
            // the walking search.
            if (current.equals(checkpoint)) {
                return new AquaticRouteAudit(RouteStatus.REACHED, visited.size(), 0, current);
            }
            for (Direction direction : SWIMMING_DIRECTIONS) {
                BlockPos candidate = current.relative(direction);
                // Both the candidate and the cell above it must lie in some piece box, and they
                // may be in different boxes, so the head position stays inside the dungeon too.
                if (contains(pieceBounds, candidate)
                    && contains(pieceBounds, candidate.above())
                    && !visited.contains(candidate)
                    && isSwimmable(level, candidate)) {
                    BlockPos immutableCandidate = candidate.immutable();
                    visited.add(immutableCandidate);
                    pending.add(immutableCandidate);
                }
            }
        }
        return new AquaticRouteAudit(RouteStatus.EXHAUSTED, visited.size(), closestDistance, closest);
    }

    /**
     * Linear scan over the boxes; an empty list contains nothing, so every aquatic audit then
     * returns START_BLOCKED.
     */
    private static boolean contains(List<BoundingBox> bounds, BlockPos position) {
        for (BoundingBox box : bounds) {
            if (contains(box, position)) {
                return true;
            }
        }
        return false;
    }

    /**
     * blockedPortalCell is set only when the portal field fails. arrival is null when no standing
     * spot was found. route is null whenever the field failed, no arrival was found, or the
     * arrival lies outside the bounds.
     */
    record ReturnPortalApproachAudit(
        boolean portalFieldValid,
        @Nullable
        BlockPos blockedPortalCell,
        @Nullable
        BlockPos arrival,
        @Nullable
        WalkableRouteAudit route
    ) {
        /**
         * Needs all of: an open portal field, an arrival, and a route audit that reached the
         * checkpoint.
         */
        boolean valid() {
            return portalFieldValid && arrival != null && route != null && route.reached();
        }
    }

    /**
     * Checks that the space for the portal interior is open, then finds where a player would step
     * out, then audits a walking route from there. It reads the level only.
     */
    static ReturnPortalApproachAudit validateReturnPortalApproach(
        ServerLevel level,
        BoundingBox bounds,
        NativeReturnPortal returnPortal,
        BlockPos routeCheckpoint,
        int maximumNodes
    ) {
        Direction side = returnPortal.outward().getClockWise();
        // Lateral 0 and 1 with a clear three-block body are exactly the 2×3 interior that
        // createReturnPortal fills; the frame cells are not checked.
        for (int lateral = 0; lateral <= 1; lateral++) {
            BlockPos portalCell = returnPortal.anchor().relative(side, lateral);
            if (!contains(bounds, portalCell) || !hasClearBody(level, portalCell)) {
                return new ReturnPortalApproachAudit(false, portalCell, null, null);
            }
        }
        BlockPos arrival = findReturnPortalArrival(level, returnPortal);
        // The field is reported valid here, but with no route the audit's valid() is false.
        if (arrival == null || !contains(bounds, arrival)) {
            return new ReturnPortalApproachAudit(true, null, arrival, null);
        }
        WalkableRouteAudit route = auditWalkableRoute(level, bounds, arrival, routeCheckpoint, maximumNodes);
        return new ReturnPortalApproachAudit(true, null, arrival, route);
    }

    /**
     * Inclusive on every axis, so a position on a face of the box counts as inside.
     */
    private static boolean contains(BoundingBox bounds, BlockPos position) {
        return position.getX() >= bounds.minX() && position.getX() <= bounds.maxX()
            && position.getY() >= bounds.minY() && position.getY() <= bounds.maxY()
            && position.getZ() >= bounds.minZ() && position.getZ() <= bounds.maxZ();
    }

    /**
     * Pure geometry with no level reads. It fails if any cell of the bridge volume (distances
     * 0..bridgeDistance, laterals -1..2, heights 0..2) equals a cell of the portal footprint
     * (laterals -1..2, heights 0..2). Example: bridgeDistance 10 makes 11 × 4 × 3 × 12 = 1584
     * comparisons.
     */
    static boolean validateEntryPlan(NativeEntrance entrance, int bridgeDistance, NativeReturnPortal returnPortal) {
        Direction bridgeSide = entrance.outward().getClockWise();
        Direction portalSide = returnPortal.outward().getClockWise();
        for (int distance = 0; distance <= bridgeDistance; distance++) {
            BlockPos bridgeCenter = entrance.anchor().relative(entrance.outward(), distance);
            for (int bridgeLateral = -1; bridgeLateral <= 2; bridgeLateral++) {
                BlockPos bridgeFeet = bridgeCenter.relative(bridgeSide, bridgeLateral);
                for (int bridgeY = 0; bridgeY <= 2; bridgeY++) {
                    BlockPos bridgeBody = bridgeFeet.above(bridgeY);
                    for (int portalLateral = -1; portalLateral <= 2; portalLateral++) {
                        for (int portalY = 0; portalY <= 2; portalY++) {
                            if (bridgeBody.equals(returnPortal.anchor()
                                .relative(portalSide, portalLateral)
                                .above(portalY))) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds the same 10×9 cell set as the platform in buildEntry, centred bridgeDistance out. All
     * four bottom-row portal columns (laterals -1..2 at anchor height) must fall inside it. Every
     * cell shares the entrance anchor's Y, so a portal anchor at any other height always fails.
     */
    static boolean validateEntryPlatformPortal(NativeEntrance entrance, int bridgeDistance, NativeReturnPortal returnPortal) {
        Direction bridgeSide = entrance.outward().getClockWise();
        BlockPos platform = entrance.anchor().relative(entrance.outward(), bridgeDistance);
        Set<BlockPos> platformCells = new HashSet<>();
        for (int lateral = -4; lateral <= 5; lateral++) {
            for (int depth = -4; depth <= 4; depth++) {
                platformCells.add(platform.relative(bridgeSide, lateral).relative(entrance.outward(), depth));
            }
        }
        Direction portalSide = returnPortal.outward().getClockWise();
        for (int lateral = -1; lateral <= 2; lateral++) {
            if (!platformCells.contains(returnPortal.anchor().relative(portalSide, lateral))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Order matters: platform first, then the bridge, then the portal. Each stage overwrites the
     * previous one where they overlap, so the bridge's last row replaces platform floor, and the
     * portal frame replaces platform floor and air.
     */
    static void buildEntry(
        ServerLevel level,
        NativeEntrance entrance,
        NativeReturnPortal returnPortal,
        Block portalBlock,
        EntryTheme theme,
        int bridgeDistance
    ) {
        Direction outward = entrance.outward();
        Direction side = outward.getClockWise();
        BlockPos platform = entrance.anchor().relative(outward, bridgeDistance);
        for (int lateral = -4; lateral <= 5; lateral++) {
            for (int depth = -4; depth <= 4; depth++) {
                // Each platform cell gets a floor under the feet and five blocks of air from feet
                // level up.
                BlockPos feet = platform.relative(side, lateral).relative(outward, depth);
                set(level, feet.below(), theme.platformFloor());
                for (int y = 0; y <= 4; y++) {
                    set(level, feet.above(y), Blocks.AIR.defaultBlockState());
                }
            }
        }
        for (int distance = 1; distance <= bridgeDistance; distance++) {
            BlockPos center = entrance.anchor().relative(outward, distance);
            // The bridge is six cells wide, laterals -2..3; the outer two use the edge block.
            for (int lateral = -2; lateral <= 3; lateral++) {
                BlockPos floor = center.relative(side, lateral).below();
                // floor.above() is the feet cell, so the headroom is emptied before the floor
                // block is placed.
                clearBridgeBody(level, floor.above());
                set(
                    level, floor,
                    lateral == -2 || lateral == 3 ? theme.bridgeEdge() : theme.bridgeFloor()
                );
                // Rails stand on the edge blocks only at distances 4..8 inclusive. Example:
                // bridgeDistance 10 gets rails at 4 through 8 and none near either end;
                // bridgeDistance 3 gets none.
                if ((lateral == -2 || lateral == 3) && distance >= 4 && distance <= 8) {
                    set(level, floor.above(), theme.bridgeRail());
                }
            }
        }
        // Placed last so the frame and interior replace whatever the platform laid at those cells.
        createReturnPortal(level, returnPortal.anchor(), returnPortal.outward(), portalBlock, theme.portalFrame());
    }

    /**
     * Empties the feet cell and the four cells above it.
     */
    private static void clearBridgeBody(ServerLevel level, BlockPos feet) {
        for (int y = 0; y <= 4; y++) {
            set(level, feet.above(y), Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Turns a box into air, with distances 1..bridgeDistance+4, laterals -5..6 and heights -1..4.
     * That covers the bridge and the whole platform with one lateral cell to spare on each side.
     * The entrance anchor itself, at distance 0, is left alone.
     */
    static void clearBuiltEntry(ServerLevel level, NativeEntrance entrance, int bridgeDistance, NativeReturnPortal returnPortal) {
        Direction outward = entrance.outward();
        Direction side = outward.getClockWise();
        for (int distance = 1; distance <= bridgeDistance + 4; distance++) {
            BlockPos center = entrance.anchor().relative(outward, distance);
            for (int lateral = -5; lateral <= 6; lateral++) {
                BlockPos feet = center.relative(side, lateral);
                for (int y = -1; y <= 4; y++) {
                    set(level, feet.above(y), Blocks.AIR.defaultBlockState());
                }
            }
        }
        // The portal footprint is cleared separately because it need not lie within the box above.
        clearReturnPortal(level, returnPortal);
    }

    /**
     * Requires each cell from the anchor out to bridgeDistance to be walkable, all six interior
     * cells to be portalBlock, and an arrival spot to exist. The interior's axis is not checked
     * here.
     */
    static boolean validateBuiltEntry(
        ServerLevel level,
        NativeEntrance entrance,
        int bridgeDistance,
        NativeReturnPortal returnPortal,
        Block portalBlock
    ) {
        for (int distance = 0; distance <= bridgeDistance; distance++) {
            if (!isWalkable(level, entrance.anchor().relative(entrance.outward(), distance))) {
                return false;
            }
        }
        Direction side = returnPortal.outward().getClockWise();
        for (int y = 0; y <= 2; y++) {
            for (int lateral = 0; lateral <= 1; lateral++) {
                if (!level.getBlockState(returnPortal.anchor().relative(side, lateral).above(y)).is(portalBlock)) {
                    return false;
                }
            }
        }
        return findReturnPortalArrival(level, returnPortal) != null;
    }

    /**
     * The anchor itself must be swimmable water. Only distances 1..bridgeDistance need to be
     * walkable; the portal checks match the dry version.
     */
    static boolean validateBuiltFloodedEntry(
        ServerLevel level,
        NativeEntrance entrance,
        int bridgeDistance,
        NativeReturnPortal returnPortal,
        Block portalBlock
    ) {
        if (!level.getFluidState(entrance.anchor()).is(FluidTags.WATER)
            || !isSwimmable(level, entrance.anchor())) {
            return false;
        }
        for (int distance = 1; distance <= bridgeDistance; distance++) {
            if (!isWalkable(level, entrance.anchor().relative(entrance.outward(), distance))) {
                return false;
            }
        }
        Direction side = returnPortal.outward().getClockWise();
        for (int y = 0; y <= 2; y++) {
            for (int lateral = 0; lateral <= 1; lateral++) {
                if (!level.getBlockState(returnPortal.anchor().relative(side, lateral).above(y)).is(portalBlock)) {
                    return false;
                }
            }
        }
        return findReturnPortalArrival(level, returnPortal) != null;
    }

    /**
     * Searches behind the portal (opposite outward) first, then in front, at distances 2..5. At
     * each distance it tries laterals 0, 1, -1 and heights 0, -1, and returns the first walkable
     * cell, up to 48 candidates. Example: with outward NORTH, the first candidate is two blocks
     * south of the anchor.
     */
    @Nullable
    static BlockPos findReturnPortalArrival(ServerLevel level, NativeReturnPortal portal) {
        Direction side = portal.outward().getClockWise();
        List<Direction> preferredSides = List.of(portal.outward().getOpposite(), portal.outward());
        int[] lateralOffsets = { 0, 1, -1 };
        int[] verticalOffsets = { 0, -1 };

        for (Direction emergenceSide : preferredSides) {
            for (int distance = 2; distance <= 5; distance++) {
                BlockPos center = portal.anchor().relative(emergenceSide, distance);
                for (int lateral : lateralOffsets) {
                    for (int vertical : verticalOffsets) {
                        BlockPos candidate = center.relative(side, lateral).above(vertical);
                        if (isWalkable(level, candidate)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Needs a standing space plus a floor that is solid (non-empty collision), free of any fluid,
     * and not a wall, fence, bars, chain or lantern. A waterlogged floor is rejected by the fluid
     * test.
     */
    static boolean isWalkable(ServerLevel level, BlockPos feet) {
        if (!hasWalkableBody(level, feet)) {
            return false;
        }
        BlockPos floorPosition = feet.below();
        BlockState floor = level.getBlockState(floorPosition);
        return !floor.isAir() && level.getFluidState(floorPosition).isEmpty()
            && !floor.getCollisionShape(level, floorPosition).isEmpty()
            && !floor.is(BlockTags.WALLS)
            && !floor.is(BlockTags.FENCES)
            && !floor.is(Blocks.IRON_BARS)
            && !floor.is(Blocks.CHAIN)
            && !floor.is(Blocks.LANTERN)
            && !floor.is(Blocks.SOUL_LANTERN);
    }

    /**
     * A snow layer at the feet is accepted only when it has no fluid and an empty collision shape,
     * as the thinnest layer has, with two air blocks above. Any other feet block must be air with
     * two air blocks above.
     */
    private static boolean hasWalkableBody(ServerLevel level, BlockPos feet) {
        BlockState feetState = level.getBlockState(feet);
        if (!feetState.is(Blocks.SNOW)) {
            return hasClearBody(level, feet);
        }
        return level.getFluidState(feet).isEmpty()
            && feetState.getCollisionShape(level, feet).isEmpty()
            && level.getBlockState(feet.above()).isAir()
            && level.getBlockState(feet.above(2)).isAir();
    }

    /**
     * Checks the feet and head cells: each must have no collision shape and either no fluid or
     * water. Dry air therefore counts as swimmable, while lava does not.
     */
    static boolean isSwimmable(ServerLevel level, BlockPos feet) {
        for (int y = 0; y <= 1; y++) {
            BlockPos body = feet.above(y);
            BlockState state = level.getBlockState(body);
            if (!state.getCollisionShape(level, body).isEmpty()) {
                return false;
            }
            if (!level.getFluidState(body).isEmpty() && !level.getFluidState(body).is(FluidTags.WATER)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only true air counts, so plants, water or any other non-air block at feet, head or the cell
     * above blocks the space.
     */
    private static boolean hasClearBody(ServerLevel level, BlockPos feet) {
        return level.getBlockState(feet).isAir()
            && level.getBlockState(feet.above()).isAir()
            && level.getBlockState(feet.above(2)).isAir();
    }

    /**
     * Leaves a working portal untouched. Otherwise it clears a 6×7 platform (laterals -2..3,
     * depths -3..3) around the anchor with five blocks of headroom, builds the portal, and re-runs
     * the full check. The result is true only if the new floor lets findReturnPortalArrival
     * succeed, for example at distance 2 behind the anchor.
     */
    static boolean ensureStandaloneReturnPortal(
        ServerLevel level,
        NativeReturnPortal returnPortal,
        Block portalBlock,
        BlockState platformFloor,
        BlockState frame
    ) {
        if (validateStandaloneReturnPortal(level, returnPortal, portalBlock, frame)) {
            return true;
        }
        Direction outward = returnPortal.outward();
        Direction side = outward.getClockWise();
        for (int lateral = -2; lateral <= 3; lateral++) {
            for (int depth = -3; depth <= 3; depth++) {
                BlockPos feet = returnPortal.anchor().relative(side, lateral).relative(outward, depth);
                set(level, feet.below(), platformFloor);
                for (int y = 0; y <= 4; y++) {
                    set(level, feet.above(y), Blocks.AIR.defaultBlockState());
                }
            }
        }
        createReturnPortal(level, returnPortal.anchor(), outward, portalBlock, frame);
        return validateStandaloneReturnPortal(level, returnPortal, portalBlock, frame);
    }

    /**
     * Requires both an intact interior and a reachable arrival spot.
     */
    static boolean validateStandaloneReturnPortal(
        ServerLevel level,
        NativeReturnPortal returnPortal,
        Block portalBlock,
        BlockState frame
    ) {
        return standaloneReturnPortalIntact(level, returnPortal, portalBlock, frame)
            && findReturnPortalArrival(level, returnPortal) != null;
    }

    /**
     * Only the six interior cells are inspected; frame blocks are not read.
     */
    static boolean standaloneReturnPortalIntact(ServerLevel level, NativeReturnPortal returnPortal, Block portalBlock, BlockState frame) {
        Direction side = returnPortal.outward().getClockWise();
        for (int y = 0; y <= 2; y++) {
            for (int lateral = 0; lateral <= 1; lateral++) {
                var state = level.getBlockState(returnPortal.anchor().relative(side, lateral).above(y));
                // portalBlock must have the HORIZONTAL_AXIS property; getValue and setValue throw
                // on a state without it. The interior's axis must match the portal's width axis,
                // and a rift must carry the ROTATED_180 flag that construction sets.
                if (!state.is(portalBlock)
                    || state.getValue(BlockStateProperties.HORIZONTAL_AXIS) != side.getAxis()
                    || state.hasProperty(MechanicalRiftBlock.ROTATED_180) && !state.getValue(MechanicalRiftBlock.ROTATED_180)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true at once when the interior is intact. It returns false without writing if any
     * interior cell holds a block entity. Otherwise it rewrites all six interior cells with the
     * same state createReturnPortal uses and reports whether that succeeded; the frame is not
     * touched.
     */
    static boolean repairStandaloneReturnPortal(ServerLevel level, NativeReturnPortal returnPortal, Block portalBlock, BlockState frame) {
        if (standaloneReturnPortalIntact(level, returnPortal, portalBlock, frame)) {
            return true;
        }
        Direction side = returnPortal.outward().getClockWise();
        for (int y = 0; y <= 2; y++) {
            for (int lateral = 0; lateral <= 1; lateral++) {
                if (level.getBlockEntity(returnPortal.anchor().relative(side, lateral).above(y)) != null) {
                    return false;
                }
            }
        }
        // Axis example: outward NORTH gives side EAST, so the interior's axis is X.
        BlockState portalState = portalBlock.defaultBlockState()
            .setValue(BlockStateProperties.HORIZONTAL_AXIS, side.getAxis());
        if (portalState.hasProperty(MechanicalRiftBlock.ROTATED_180)) {
            portalState = portalState.setValue(MechanicalRiftBlock.ROTATED_180, true);
        }
        for (int y = 0; y <= 2; y++) {
            for (int lateral = 0; lateral <= 1; lateral++) {
                set(level, returnPortal.anchor().relative(side, lateral).above(y), portalState);
            }
        }
        return standaloneReturnPortalIntact(level, returnPortal, portalBlock, frame);
    }

    /**
     * Visits the portal outline and interior, skipping cells that hold a block entity or whose
     * block is neither the portal block nor the frame block. The bottom row becomes platform floor
     * and the rest becomes air. The frame is compared by block only, so any state of that block is
     * removed.
     */
    static void dismantleStandaloneReturnPortal(
        ServerLevel level,
        NativeReturnPortal returnPortal,
        Block portalBlock,
        BlockState platformFloor,
        BlockState frame
    ) {
        for (BlockPos position : standaloneReturnPortalStructure(returnPortal)) {
            var state = level.getBlockState(position);
            if (level.getBlockEntity(position) != null || (!state.is(portalBlock) && !state.is(frame.getBlock()))) {
                continue;
            }
            set(
                level, position,
                position.getY() == returnPortal.anchor().getY() - 1
                    ? platformFloor
                    : Blocks.AIR.defaultBlockState()
            );
        }
    }

    /**
     * Bottom and top rows of four (laterals -1..2 at heights -1 and 3), side columns at laterals
     * -1 and 2, and the 2×3 interior give 20 distinct positions. The copy is unmodifiable and
     * follows the hash set's order.
     */
    static List<BlockPos> standaloneReturnPortalStructure(NativeReturnPortal returnPortal) {
        Set<BlockPos> positions = new HashSet<>();
        Direction side = returnPortal.outward().getClockWise();
        for (int lateral = -1; lateral <= 2; lateral++) {
            positions.add(returnPortal.anchor().relative(side, lateral).below());
            positions.add(returnPortal.anchor().relative(side, lateral).above(3));
        }
        for (int y = 0; y <= 2; y++) {
            positions.add(returnPortal.anchor().relative(side, -1).above(y));
            positions.add(returnPortal.anchor().relative(side, 2).above(y));
            for (int lateral = 0; lateral <= 1; lateral++) {
                positions.add(returnPortal.anchor().relative(side, lateral).above(y));
            }
        }
        return List.copyOf(positions);
    }

    /**
     * Writes the same 20 positions that standaloneReturnPortalStructure lists: the frame outline
     * first, then the interior with its axis along the clockwise side and ROTATED_180 set when the
     * block has it.
     */
    private static void createReturnPortal(
        ServerLevel level, BlockPos anchor, Direction outward, Block portalBlock, BlockState frame
    ) {
        Direction side = outward.getClockWise();
        BlockState portalState = portalBlock.defaultBlockState()
            .setValue(BlockStateProperties.HORIZONTAL_AXIS, side.getAxis());
        if (portalState.hasProperty(MechanicalRiftBlock.ROTATED_180)) {
            portalState = portalState.setValue(MechanicalRiftBlock.ROTATED_180, true);
        }
        for (int lateral = -1; lateral <= 2; lateral++) {
            set(level, anchor.relative(side, lateral).below(), frame);
            set(level, anchor.relative(side, lateral).above(3), frame);
        }
        for (int y = 0; y <= 2; y++) {
            set(level, anchor.relative(side, -1).above(y), frame);
            set(level, anchor.relative(side, 2).above(y), frame);
            for (int lateral = 0; lateral <= 1; lateral++) {
                set(level, anchor.relative(side, lateral).above(y), portalState);
            }
        }
    }

    /**
     * Empties the whole 4×5 footprint, laterals -1..2 and heights -1..3, with no check of block
     * type or block entity, unlike dismantleStandaloneReturnPortal.
     */
    private static void clearReturnPortal(ServerLevel level, NativeReturnPortal returnPortal) {
        Direction side = returnPortal.outward().getClockWise();
        for (int lateral = -1; lateral <= 2; lateral++) {
            for (int y = -1; y <= 3; y++) {
                set(level, returnPortal.anchor().relative(side, lateral).above(y), Blocks.AIR.defaultBlockState());
            }
        }
    }

    /**
     * Flag 2 sends the change to clients without notifying neighbouring blocks.
     */
    private static void set(ServerLevel level, BlockPos position, BlockState state) {
        level.setBlock(position, state, 2);
    }

    /**
     * anchor is the feet cell at lateral 0 of the threshold. Lateral offsets grow clockwise from
     * outward, so with outward NORTH a positive lateral goes east.
     */
    record NativeEntrance(
        BlockPos anchor,
        Direction outward
    ) {
    }

    /**
     * anchor is the bottom interior cell at lateral 0; the interior spans laterals 0..1 and
     * heights 0..2, with the frame one cell around it.
     */
    record NativeReturnPortal(
        BlockPos anchor,
        Direction outward
    ) {
    }

    /**
     * Block states for the built entry: platformFloor under the platform, bridgeFloor and
     * bridgeEdge for the bridge deck, bridgeRail on the edges, portalFrame around the portal.
     */
    record EntryTheme(
        BlockState platformFloor,
        BlockState bridgeFloor,
        BlockState bridgeEdge,
        BlockState bridgeRail,
        BlockState portalFrame
    ) {
    }
}
