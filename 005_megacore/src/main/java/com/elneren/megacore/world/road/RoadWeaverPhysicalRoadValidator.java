/*
 * Checks that a planned three-wide connection road really exists in the world as walkable ground.
 * evaluate walks the footprints in a trimmed paved range, asks a SurfaceProbe for a surface in
 * every planned column, and requires each cross-section to be connected, each step between
 * consecutive centre surfaces to be climbable, and the checked surfaces to come within eight
 * blocks of the approach and, when one is given, of the junction. validate supplies
 * findRoadSurface as the probe, then looks for the parent road near the junction, gathers its
 * surfaces with parentSurfacesNear, and requires a walkable one-block contact between the two
 * roads. Each failure carries a reason string and the number of samples accepted before it.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

final class RoadWeaverPhysicalRoadValidator {
    /**
     * Upper bound on how many samples each end of a short route leaves unchecked.
     */
    private static final int END_TRIM = 8;
    /**
     * How many blocks above and below a planned column findRoadSurface scans.
     */
    private static final int VERTICAL_SEARCH_RADIUS = 6;
    /**
     * Horizontal reach for accepting the approach, and half of the 16-sample length at which
     * routes switch to the fixed paved range.
     */
    private static final int APPROACH_RADIUS = 8;
    /**
     * Horizontal reach for the junction and for selecting parent footprints; it also sets the
     * tail, since long routes stop checking 6 samples before their end.
     */
    private static final int JUNCTION_RADIUS = 8;

    private RoadWeaverPhysicalRoadValidator() {}

    /**
     * Checks only the connecting road and never looks for a parent road.
     */
    static Result validate(ServerLevel level, RoadWeaverRoadConnector.ConnectionRoad road, BlockPos authoredApproach) {
        return validate(level, road, authoredApproach, null);
    }

    static Result validate(
        ServerLevel level,
        RoadWeaverRoadConnector.ConnectionRoad road,
        BlockPos authoredApproach,
        BlockPos intendedJunction)
    {
        // The connecting road is proved first, and its failure is returned unchanged; its
        // physicalColumns are what the junction test compares against the parent.
        Result connecting = evaluate(road, authoredApproach, intendedJunction,
            (expected, passage) -> findRoadSurface(level, road, expected, passage));
        if (!connecting.valid() || intendedJunction == null) return connecting;
        RoadWeaverRoadConnector.ConnectionRoad parent = RoadWeaverRoadConnector
            .parentRoadNear(level, road, intendedJunction)
            .orElse(null);
        // Junction failures reuse the sample count of the connecting pass, which has already
        // succeeded.
        if (parent == null) return Result.failure("parent_road_missing_at_junction", connecting.checkedSamples());
        List<BlockPos> parentSurfaces = parentSurfacesNear(level, parent, intendedJunction);
        if (parentSurfaces.isEmpty()) return Result.failure("parent_surface_missing_at_junction", connecting.checkedSamples());
        if (!isPhysicallyJoined(connecting.physicalColumns(), parentSurfaces)) {
            return Result.failure("physical_gap_at_network_junction", connecting.checkedSamples());
        }
        return connecting;
    }

    static Result evaluate(
        RoadWeaverRoadConnector.ConnectionRoad road,
        BlockPos authoredApproach,
        SurfaceProbe probe)
    {
        return evaluate(road, authoredApproach, null, probe);
    }

    static Result evaluate(
        RoadWeaverRoadConnector.ConnectionRoad road,
        BlockPos authoredApproach,
        BlockPos intendedJunction,
        SurfaceProbe probe)
    {
        // Every failure reports the number of surfaces accepted so far as checkedSamples, so zero
        // here and in the next two checks.
        if (road == null || authoredApproach == null || probe == null) {
            return Result.failure("incomplete_validation_input", 0);
        }
        // Only width 3 is accepted; any other width fails before a single sample is probed.
        if (road.width() != 3) {
            return Result.failure("width=" + road.width(), 0);
        }
        if (road.centers().size() < 2) {
            return Result.failure("too_few_segments=" + road.centers().size(), 0);
        }

        // Every sample inside the paved range must be a complete, walkable
        // physical surface.
        int first = firstPavedIndex(road.centers().size());
        // footprints() is read at the same indices as centers(), so it must hold at least
        // lastExclusive entries. Example: 20 centers check indices 9 to 13, and 10 centers give a
        // trim of 3 and check indices 3 to 6.
        int lastExclusive = lastPavedIndexExclusive(road.centers().size());

        ArrayList<BlockPos> surfaces = new ArrayList<>();
        ArrayList<BlockPos> physicalColumns = new ArrayList<>();
        for (int index = first; index < lastExclusive; index++) {
            RoadWeaverRoadConnector.RoadFootprint footprint = road.footprints().get(index);
            if (!footprint.expectedPhysical()) {
                return Result.failure("roadweaver_skipped_span_at=" + footprint.center().toShortString(), surfaces.size());
            }
            if (footprint.columns().size() < road.width()) {
                return Result.failure("unprovable_width_at=" + footprint.center().toShortString()
                        + ":planned=" + footprint.columns().size()
                        + ":roadWidth=" + road.width(), surfaces.size());
            }
            // Found surfaces are keyed by XZ, so two planned columns that resolve to the same XZ
            // count once, and the footprint then fails as incomplete.
            LinkedHashMap<Long, BlockPos> matchedColumns = new LinkedHashMap<>();
            for (BlockPos expectedColumn : footprint.columns()) {
                BlockPos surface = probe.find(expectedColumn, footprint.passage());
                if (surface != null) matchedColumns.putIfAbsent(xzKey(surface), surface);
            }
            // Every planned column must yield a surface: finding none reports a missing surface,
            // finding only some reports an incomplete footprint.
            if (matchedColumns.size() < footprint.columns().size()) {
                if (matchedColumns.isEmpty()) return Result.failure("missing_surface_at=" + footprint.center().toShortString(), surfaces.size());
                return Result.failure("incomplete_footprint_at=" + footprint.center().toShortString()
                        + ":found=" + matchedColumns.size()
                        + ":required=" + footprint.columns().size()
                        + ":roadWidth=" + road.width(), surfaces.size());
            }
            // The representative surface is the found column horizontally nearest the planned
            // centre, with ties going to the smaller vertical offset; it seeds the cross-section
            // test and is the point compared with the next footprint.
            BlockPos surface = matchedColumns.values().stream().min(Comparator
                    .comparingLong((BlockPos candidate) -> horizontalDistanceSquared(candidate, footprint.center()))
                    .thenComparingInt(candidate -> Math.abs(candidate.getY() - footprint.center().getY())))
                .orElseThrow();
            // The cross-section must be one connected patch that can be walked, starting from the
            // representative surface.
            if (!isWalkableCrossSection(matchedColumns.values().stream().toList(), surface)) {
                return Result.failure("unwalkable_cross_section_at=" + footprint.center().toShortString(), surfaces.size());
            }
            // Columns are gathered before the step check, but a failure returns empty lists, so
            // only a fully successful pass exposes them.
            physicalColumns.addAll(matchedColumns.values());
            if (!surfaces.isEmpty()) {
                BlockPos previous = surfaces.getLast();
                // Only consecutive representative surfaces are compared, not every column against
                // the next footprint.
                if (!isWalkableTransition(previous, surface)) {
                    return Result.failure("unwalkable_step=" + previous.toShortString()
                            + "->" + surface.toShortString(), surfaces.size());
                }
            }
            surfaces.add(surface);
        }

        // At least one checked surface must lie within 8 blocks (squared distance 64) of the
        // approach.
        boolean reachesApproach = surfaces.stream().anyMatch(surface ->
            horizontalDistanceSquared(surface, authoredApproach) <= (long) APPROACH_RADIUS * APPROACH_RADIUS);
        if (!reachesApproach) return Result.failure("road_stops_before_approach", surfaces.size());
        boolean reachesJunction = intendedJunction == null
            || surfaces.stream().anyMatch(surface -> horizontalDistanceSquared(surface, intendedJunction)
                <= (long) JUNCTION_RADIUS * JUNCTION_RADIUS);
        if (!reachesJunction) return Result.failure("road_does_not_join_network", surfaces.size());
        // On success checkedSamples equals the number of footprints checked, one surface per
        // footprint.
        return new Result(true, "walkable", surfaces.size(), List.copyOf(surfaces), List.copyOf(physicalColumns));
    }

    /**
     * Number of unchecked samples at each end of a short route.
     */
    static int sampleTrim(int sampleCount) {
        // Example: 10 samples trim (10 - 3) / 2 = 3 per end, 15 trim 6, 2 trim 0 so every sample
        // is checked, and 25 would give 11 but this formula is only reached below 16 samples.
        return Math.min(END_TRIM, Math.max(0, (sampleCount - 3) / 2));
    }

    /**
     * Routes of 16 or more samples always start at index 9; shorter ones start at the trim.
     */
    static int firstPavedIndex(int sampleCount) {
        // Keep the origin span as approach ground and start checking just beyond it.
        return sampleCount >= 2 * APPROACH_RADIUS ? APPROACH_RADIUS + 1 : sampleTrim(sampleCount);
    }

    /**
     * Long routes end 6 before the last sample, so a 16-sample route checks only index 9, and a
     * 20-sample route checks indices 9 to 13.
     */
    static int lastPavedIndexExclusive(int sampleCount) {
        // Keep the feature tail unchecked.
        return sampleCount >= 2 * APPROACH_RADIUS
            ? sampleCount - (JUNCTION_RADIUS - 2)
            : sampleCount - sampleTrim(sampleCount);
    }

    /**
     * The rise allowed grows with horizontal distance: one block over a distance of 1 or 2, two
     * blocks over 3 or 4. A diagonal neighbour (about 1.41) allows 1.
     */
    static boolean isWalkableTransition(BlockPos previous, BlockPos current) {
        if (previous == null || current == null) return false;
        long dx = (long) current.getX() - previous.getX();
        long dz = (long) current.getZ() - previous.getZ();
        double horizontalDistance = Math.hypot(dx, dz);
        // Two surfaces in the same column count as walkable only at equal height.
        if (horizontalDistance < 1.0e-8) return current.getY() == previous.getY();
        // At most one block of rise per two blocks of horizontal travel, and never less than one.
        int allowedRise = Math.max(1, (int) Math.ceil(horizontalDistance / 2.0));
        return Math.abs(current.getY() - previous.getY()) <= allowedRise;
    }

    /**
     * Breadth-first search from start over the given columns, where a neighbour is one of the
     * eight surrounding XZ cells and differs by at most one block in Y. The result is true only if
     * every list entry is reached, so null entries, repeated positions or a column disconnected
     * from start make it false.
     */
    static boolean isWalkableCrossSection(List<BlockPos> columns, BlockPos start) {
        if (columns == null || columns.isEmpty() || start == null || !columns.contains(start)) return false;
        HashSet<BlockPos> reached = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        reached.add(start);
        pending.add(start);
        while (!pending.isEmpty()) {
            BlockPos current = pending.removeFirst();
            for (BlockPos candidate : columns) {
                if (candidate == null || reached.contains(candidate)) continue;
                int dx = Math.abs(candidate.getX() - current.getX());
                int dz = Math.abs(candidate.getZ() - current.getZ());
                // A second surface stacked in the same XZ column is never linked, so such a list
                // always fails.
                if (Math.max(dx, dz) > 1 || (dx == 0 && dz == 0)) continue;
                if (Math.abs(candidate.getY() - current.getY()) <= 1) {
                    reached.add(candidate);
                    pending.addLast(candidate);
                }
            }
        }
        return reached.size() == columns.size();
    }

    /**
     * Two roads are joined when any connecting column and any parent column are XZ neighbours or
     * share a column, and the pair passes isWalkableTransition. Within that reach a rise of at
     * most one block is allowed, and a shared column needs equal height.
     */
    static boolean isPhysicallyJoined(List<BlockPos> connectingColumns, List<BlockPos> parentColumns) {
        if (connectingColumns == null || parentColumns == null
                || connectingColumns.isEmpty() || parentColumns.isEmpty()) {
            return false;
        }
        for (BlockPos connecting : connectingColumns) {
            for (BlockPos parent : parentColumns) {
                int dx = Math.abs(connecting.getX() - parent.getX());
                int dz = Math.abs(connecting.getZ() - parent.getZ());
                if (Math.max(dx, dz) <= 1 && isWalkableTransition(connecting, parent)) return true;
            }
        }
        return false;
    }

    /**
     * Gathers parent surfaces near the junction from the parent's own paved range, taking only
     * footprints that are marked physical and lie within 8 blocks of the junction. A footprint
     * counts only when every one of its columns has a surface and those surfaces form a walkable
     * cross-section. Fewer than two such footprints yields an empty list, which validate reports
     * as a missing parent surface.
     */
    private static List<BlockPos> parentSurfacesNear(
        ServerLevel level,
        RoadWeaverRoadConnector.ConnectionRoad parent,
        BlockPos junction
    ) {
        int first = firstPavedIndex(parent.centers().size());
        int lastExclusive = lastPavedIndexExclusive(parent.centers().size());
        LinkedHashMap<Long, BlockPos> surfaces = new LinkedHashMap<>();
        int completeFootprints = 0;
        for (int index = first; index < lastExclusive; index++) {
            RoadWeaverRoadConnector.RoadFootprint footprint = parent.footprints().get(index);
            if (!footprint.expectedPhysical()
                    || horizontalDistanceSquared(footprint.center(), junction)
                    > (long) JUNCTION_RADIUS * JUNCTION_RADIUS) {
                continue;
            }
            ArrayList<BlockPos> crossSection = new ArrayList<>(footprint.columns().size());
            for (BlockPos expected : footprint.columns()) {
                BlockPos surface = findRoadSurface(level, parent, expected, footprint.passage());
                if (surface == null) {
                    // A single missing column discards the whole cross-section, and the empty list
                    // marks it to be skipped.
                    crossSection.clear();
                    break;
                }
                crossSection.add(surface);
            }
            if (crossSection.isEmpty()) continue;
            BlockPos center = crossSection.stream().min(Comparator.comparingLong(surface ->
                horizontalDistanceSquared(surface, footprint.center()))).orElseThrow();
            if (!isWalkableCrossSection(crossSection, center)) continue;
            completeFootprints++;
            for (BlockPos surface : crossSection) surfaces.putIfAbsent(xzKey(surface), surface);
        }
        return completeFootprints >= 2 ? List.copyOf(surfaces.values()) : List.of();
    }

    /**
     * Scans the planned column from 6 below to 6 above its Y, clamped to the build limits. The top
     * is capped at maxBuildHeight - 3 so the two headroom positions checked above a candidate stay
     * inside the world. A candidate needs the expected material, where bridge spans use the road's
     * bridge materials, a walkable collision shape and two empty collision shapes above it. The
     * nearest match to the planned Y wins; on a tie the lower block is kept, so with a planned Y
     * of 64 and matches at 62 and 66 the result is 62.
     */
    private static BlockPos findRoadSurface(
        ServerLevel level,
        RoadWeaverRoadConnector.ConnectionRoad road,
        BlockPos expected,
        RoadPassage passage)
    {
        BlockPos best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        int minimumY = Math.max(level.getMinBuildHeight(), expected.getY() - VERTICAL_SEARCH_RADIUS);
        int maximumY = Math.min(level.getMaxBuildHeight() - 3, expected.getY() + VERTICAL_SEARCH_RADIUS);
        for (int y = minimumY; y <= maximumY; y++) {
            BlockPos candidate = new BlockPos(expected.getX(), y, expected.getZ());
            BlockState state = level.getBlockState(candidate);
            boolean expectedMaterial = passage == RoadPassage.BRIDGE
                ? road.acceptsBridgeMaterial(state)
                : RoadWeaverRoadConnector.isExpectedPhysicalMaterial(level, road, candidate, state);
            boolean expectedSurface = expectedMaterial && isWalkableSurface(level, candidate, state);
            if (expectedSurface
                    && level.getBlockState(candidate.above()).getCollisionShape(level, candidate.above()).isEmpty()
                    && level.getBlockState(candidate.above(2)).getCollisionShape(level, candidate.above(2)).isEmpty()) {
                double distance = candidate.distSqr(expected);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * A surface must hold no fluid, have a collision top between 0.4 and just over one block, and
     * span at least 0.75 in both X and Z. Half-height blocks and full blocks pass, while shapes
     * taller than a block fail.
     */
    private static boolean isWalkableSurface(ServerLevel level, BlockPos position, BlockState state) {
        if (!state.getFluidState().isEmpty()) return false;
        VoxelShape shape = state.getCollisionShape(level, position);
        if (shape.isEmpty()) return false;
        double height = shape.max(Direction.Axis.Y);
        double widthX = shape.max(Direction.Axis.X) - shape.min(Direction.Axis.X);
        double widthZ = shape.max(Direction.Axis.Z) - shape.min(Direction.Axis.Z);
        return height >= 0.4 && height <= 1.001 && widthX >= 0.75 && widthZ >= 0.75;
    }

    /**
     * Coordinates are widened to long so the subtraction and the squares cannot overflow int.
     */
    private static long horizontalDistanceSquared(BlockPos first, BlockPos second) {
        long dx = (long) first.getX() - second.getX();
        long dz = (long) first.getZ() - second.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Returns the surface found for a planned column, or null when there is none; evaluate can
     * therefore run without a level.
     */
    @FunctionalInterface
    interface SurfaceProbe {
        BlockPos find(BlockPos expected, RoadPassage passage);
    }

    /**
     * Failures always carry empty surface and column lists, so physicalColumns is non-empty only
     * on success.
     */
    record Result(boolean valid, String reason, int checkedSamples, List<BlockPos> surfaces, List<BlockPos> physicalColumns) {
        private static Result failure(String reason, int checkedSamples) {
            return new Result(false, reason, checkedSamples, List.of(), List.of());
        }
    }

    /**
     * Packs X into the high 32 bits and Z into the low 32 bits. Z is masked so a negative Z does
     * not sign-extend over X: x=1, z=-1 gives 0x00000001FFFFFFFF.
     */
    private static long xzKey(BlockPos position) {
        return ((long) position.getX() << 32) ^ (position.getZ() & 0xFFFFFFFFL);
    }
}
