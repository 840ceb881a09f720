/*
 * Plans a road between two points as a list of legs, each marked surface, bridge or tunnel. It
 * runs an A* search over a grid laid across a corridor around the straight line between the
 * endpoints. planWithPolicy tries a narrow corridor first, then a wider one, then the wide
 * corridor with tunnels if the caller allows them; tracedSearch wraps each attempt with trace
 * events. Each search state holds a cell, its predecessor cell and the passage used to arrive.
 * When the goal is reached, reconstruct rechecks every surface step exactly and rejects two
 * bridges or two tunnels in a row. A rejection bans that edge or transition and the whole search
 * is rerun.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Static-only holder; every entry point goes through planWithPolicy.
 */
final class OwnedRoadRoutePlanner {
    /**
     * Shared feasibility profile that supplies the grid step, the wide-corridor minimum and the
     * land test used throughout.
     */
    private static final OwnedRoadFeasibility.Profile ROAD_FEASIBILITY =
            OwnedRoadFeasibility.spawnFrontage();
    /**
     * Lateral spacing between grid columns; the spacing along the route is adjusted per grid so
     * the last column lands exactly on the destination.
     */
    static final double GRID_STEP = ROAD_FEASIBILITY.gridStepBlocks();
    /**
     * Upper bound on the corridor half-width for every variant.
     */
    static final double MAXIMUM_DETOUR = 360.0D;
    /**
     * Longest horizontal span Grid.tunnel accepts for one tunnel move.
     */
    static final double MAXIMUM_TUNNEL_LENGTH = 120.0D;
    /**
     * Floor for the near corridor half-width, so short roads still get room to bend.
     */
    private static final double NEAR_MINIMUM_DETOUR = 96.0D;
    static final double WIDE_MINIMUM_DETOUR = ROAD_FEASIBILITY.frontageDetourBlocks();
    /**
     * Largest rise-over-run for one surface step; a 10-block step may climb at most 4.2 blocks.
     */
    static final double MAXIMUM_SURFACE_GRADE = 0.42D;
    /**
     * Distance of the two side probes that measure local roughness, and the spacing of samples
     * when a surface edge is checked exactly.
     */
    private static final double ROUGHNESS_OFFSET = 12.0D;
    /**
     * Cells whose three-probe height range exceeds this cannot carry road surface.
     */
    private static final double MAXIMUM_LOCAL_RANGE = 96.0D;
    /**
     * Tunnel spans are counted in along-columns, from two to five columns ahead.
     */
    private static final int MINIMUM_TUNNEL_SPAN = 2;
    private static final int MAXIMUM_TUNNEL_SPAN = 5;
    /**
     * Largest rise-over-run between a tunnel's two portals.
     */
    private static final double MAXIMUM_TUNNEL_GRADE = 0.18D;
    /**
     * Every interior tunnel sample needs at least this much ground above the interpolated floor.
     */
    private static final double MINIMUM_TUNNEL_ROOF = 4.0D;
    /**
     * At least one interior sample must have this much cover, so shallow cuts are not built as
     * tunnels.
     */
    private static final double MINIMUM_MOUNTAIN_COVER = 10.0D;
    /**
     * The search loop runs attempts 0 through 32, so at most 33 full A* passes per variant.
     */
    private static final int MAXIMUM_EXACT_REPLANS = 32;

    private OwnedRoadRoutePlanner() {
    }

    static Plan plan(
            long seed,
            String roadId,
            RoadTerrainSampler terrain,
            RoadPoint from,
            RoadPoint to
    ) {
        // Passes an empty map rather than null because tracedSearch reads the attributes even when
        // no trace is given.
        return planWithPolicy(seed, roadId, terrain, from, to, null, Map.of(), true);
    }

    static Plan plan(
            long seed,
            String roadId,
            RoadTerrainSampler terrain,
            RoadPoint from,
            RoadPoint to,
            OwnedRoadTrace.Attempt trace,
            Map<String, ?> traceAttributes
    ) {
        // Same search order as the untraced overload, with trace events written to the given
        // attempt.
        return planWithPolicy(seed, roadId, terrain, from, to, trace, traceAttributes, true);
    }

    static Plan planSurfaceOnly(
            long seed,
            String roadId,
            RoadTerrainSampler terrain,
            RoadPoint from,
            RoadPoint to,
            OwnedRoadTrace.Attempt trace,
            Map<String, ?> traceAttributes
    ) {
        // Stops after the surface variants and never tries a tunnel.
        return planWithPolicy(seed, roadId, terrain, from, to, trace, traceAttributes, false);
    }

    private static Plan planWithPolicy(
            long seed,
            String roadId,
            RoadTerrainSampler terrain,
            RoadPoint from,
            RoadPoint to,
            OwnedRoadTrace.Attempt trace,
            Map<String, ?> traceAttributes,
            boolean allowTunnelFallback
    ) {
        // The road id is used in the grid's bend hash, so it must be present and non-blank.
        if (roadId == null || roadId.isBlank() || terrain == null || from == null || to == null) {
            throw new IllegalArgumentException("Road route terrain and endpoints must be present");
        }
        double length = Math.hypot(to.x() - from.x(), to.z() - from.z());
        // A separation under one block is refused; this also keeps the Grid constructor from
        // dividing by zero when it normalises the direction.
        if (!Double.isFinite(length) || length < 1.0D) {
            throw new IllegalArgumentException("Road route endpoints must have horizontal separation");
        }
        // The near corridor is 18% of the length, clamped to 96..360. For example, a 1000-block
        // road gets 180, and a 200-block road gets the 96 floor.
        double nearDetour = Math.min(MAXIMUM_DETOUR, Math.max(NEAR_MINIMUM_DETOUR, length * 0.18D));
        Plan near = tracedSearch(
                seed,
                roadId,
                terrain,
                from,
                to,
                nearDetour,
                false,
                "NEAR_SURFACE",
                trace,
                traceAttributes,
                OwnedRoadTrace.ReasonCode.NEAR_SURFACE_ACCEPTED
        );
        if (near.complete()) {
            return near;
        }
        Plan lastSurfaceAttempt = near;
        // The wide corridor is 35% of the length, clamped below by the profile's frontage detour
        // and above by 360. For example, 1000 blocks gives 350.
        double wideDetour = Math.min(MAXIMUM_DETOUR, Math.max(WIDE_MINIMUM_DETOUR, length * 0.35D));
        // The wide variant is skipped unless it is at least half a grid step wider than the near
        // one. For example, at 2500 blocks both clamp to 360, so the near result stands as the
        // last surface attempt.
        if (wideDetour > nearDetour + GRID_STEP * 0.5D) {
            Plan wide = tracedSearch(
                    seed,
                    roadId,
                    terrain,
                    from,
                    to,
                    wideDetour,
                    false,
                    "WIDE_SURFACE",
                    trace,
                    traceAttributes,
                    OwnedRoadTrace.ReasonCode.WIDE_SURFACE_ACCEPTED
            );
            if (wide.complete()) {
                return wide;
            }
            lastSurfaceAttempt = wide;
        }
        if (!allowTunnelFallback) {
            if (trace != null) {
                LinkedHashMap<String, Object> skipped = new LinkedHashMap<>();
                // Builds a fresh map so the caller's attributes are not changed by the variant
                // fields.
                traceAttributes.forEach(skipped::put);
                skipped.put("variant", "TUNNEL_FALLBACK");
                skipped.put("tunnelFallbackAllowed", false);
                OwnedRoadTrace.event(
                        trace,
                        OwnedRoadTrace.EventCode.PLAN_VARIANT_SKIPPED,
                        OwnedRoadTrace.ResultCode.SKIPPED,
                        OwnedRoadTrace.ReasonCode.TERMINAL_SPUR_TUNNEL_DISABLED,
                        OwnedRoadTrace.PassageCode.NONE,
                        skipped
                );
            }
            // Returns the wide failure if the wide variant ran, otherwise the near failure, so the
            // caller sees the reason from the broadest surface search.
            return lastSurfaceAttempt;
        }
        // The tunnel search uses the wide half-width even when the wide surface variant was
        // skipped.
        return tracedSearch(
                seed,
                roadId,
                terrain,
                from,
                to,
                wideDetour,
                true,
                "TUNNEL_FALLBACK",
                trace,
                traceAttributes,
                OwnedRoadTrace.ReasonCode.TUNNEL_ACCEPTED
        );
    }

    /**
     * Runs one search variant and reports a start event, a completion event and, for a completed
     * plan, one detail event per leg. The returned plan is exactly what search produced.
     */
    private static Plan tracedSearch(
            long seed,
            String roadId,
            RoadTerrainSampler terrain,
            RoadPoint from,
            RoadPoint to,
            double halfWidth,
            boolean allowTunnel,
            String variant,
            OwnedRoadTrace.Attempt trace,
            Map<String, ?> traceAttributes,
            OwnedRoadTrace.ReasonCode acceptedReason
    ) {
        long variantStartedNanos = System.nanoTime();
        // One attribute map is extended after the search, so the completion event carries both the
        // inputs and the search statistics.
        LinkedHashMap<String, Object> attributes = new LinkedHashMap<>();
        traceAttributes.forEach(attributes::put);
        attributes.put("variant", variant);
        attributes.put("halfWidth", halfWidth);
        attributes.put("from", List.of(from.x(), from.y(), from.z()));
        attributes.put("to", List.of(to.x(), to.y(), to.z()));
        attributes.put("maximumExactReplans", MAXIMUM_EXACT_REPLANS);
        attributes.put("maximumDetour", MAXIMUM_DETOUR);
        attributes.put("maximumTunnelLength", MAXIMUM_TUNNEL_LENGTH);
        if (trace != null) {
            OwnedRoadTrace.event(
                    trace,
                    OwnedRoadTrace.EventCode.PLAN_VARIANT_STARTED,
                    OwnedRoadTrace.ResultCode.STARTED,
                    OwnedRoadTrace.ReasonCode.NONE,
                    OwnedRoadTrace.PassageCode.NONE,
                    attributes
            );
        }

        Plan result = search(seed, roadId, terrain, from, to, halfWidth, allowTunnel);
        attributes.put("expandedNodes", result.expandedNodes());
        attributes.put("exactReplans", result.exactReplans());
        attributes.put("legCount", result.legs().size());
        // Elapsed wall time in whole milliseconds, clamped so it is never negative.
        attributes.put(
                "variantDurationMs",
                Math.max(0L, (System.nanoTime() - variantStartedNanos) / 1_000_000L)
        );
        // Computed even without a trace; it only reads the plan.
        OwnedRoadTrace.PassageCode passage = passageCode(result, variant);
        if (trace != null) {
            OwnedRoadTrace.event(
                    trace,
                    OwnedRoadTrace.EventCode.PLAN_VARIANT_COMPLETED,
                    result.complete()
                            ? OwnedRoadTrace.ResultCode.ACCEPTED
                            : OwnedRoadTrace.ResultCode.REJECTED,
                    result.complete()
                            ? acceptedReason
                            : result.reason(),
                    passage,
                    attributes
            );

            // Leg details are only emitted for a complete plan; a failed plan has no legs.
            if (result.complete()) {
                for (int index = 0; index < result.legs().size(); index++) {
                    RouteLeg leg = result.legs().get(index);
                    LinkedHashMap<String, Object> legAttributes = new LinkedHashMap<>();
                    traceAttributes.forEach(legAttributes::put);
                    legAttributes.put("variant", variant);
                    legAttributes.put("leg", index);
                    legAttributes.put("from", List.of(leg.from().x(), leg.from().y(), leg.from().z()));
                    legAttributes.put("to", List.of(leg.to().x(), leg.to().y(), leg.to().z()));
                    OwnedRoadTrace.detail(
                            trace,
                            OwnedRoadTrace.EventCode.ROUTE_LEG,
                            OwnedRoadTrace.ResultCode.ACCEPTED,
                            acceptedReason,
                            passageCode(leg.passage()),
                            legAttributes
                    );
                }
            }
        }
        return result;
    }

    /**
     * Sums up a whole plan as one code: any tunnel leg wins over any bridge leg, which wins over
     * the detour or surface split.
     */
    private static OwnedRoadTrace.PassageCode passageCode(Plan plan, String variant) {
        // A failed plan has an empty leg list, so this return also keeps getFirst and getLast
        // below from running on an empty list.
        if (!plan.complete()) {
            return OwnedRoadTrace.PassageCode.NONE;
        }
        boolean useBridge = plan.legs().stream().anyMatch(leg -> leg.passage() == RoadPassage.BRIDGE);
        boolean tunnel = plan.legs().stream().anyMatch(leg -> leg.passage() == RoadPassage.TUNNEL);
        if (tunnel) {
            return OwnedRoadTrace.PassageCode.TUNNEL;
        }
        if (useBridge) {
            return OwnedRoadTrace.PassageCode.BRIDGE;
        }
        // Measured from the first leg's start to the last leg's end, which are the planned
        // endpoints, in the horizontal plane only.
        double directLength = Math.hypot(
                plan.legs().getLast().to().x() - plan.legs().getFirst().from().x(),
                plan.legs().getLast().to().z() - plan.legs().getFirst().from().z()
        );
        double routeLength = plan.legs().stream()
                .mapToDouble(leg -> Math.hypot(leg.to().x() - leg.from().x(), leg.to().z() - leg.from().z()))
                .sum();
        // A route counts as a detour if it came from the wide variant or is more than 8% longer
        // than the straight line. For example, a 109-block route over a 100-block gap is a detour,
        // and a 107-block route is not.
        boolean detour = "WIDE_SURFACE".equals(variant) || routeLength > directLength * 1.08D;
        return detour ? OwnedRoadTrace.PassageCode.DETOUR : OwnedRoadTrace.PassageCode.SURFACE;
    }

    private static OwnedRoadTrace.PassageCode passageCode(RoadPassage passage) {
        return switch (passage) {
            case SURFACE -> OwnedRoadTrace.PassageCode.SURFACE;
            case BRIDGE -> OwnedRoadTrace.PassageCode.BRIDGE;
            case TUNNEL -> OwnedRoadTrace.PassageCode.TUNNEL;
        };
    }

    /**
     * A* search with exact rechecking. Bans learned in one attempt carry into the next, so each
     * rerun avoids the step that failed. The grid is rebuilt for every call, so terrain and
     * transition caches last only for one variant.
     */
    private static Plan search(
            long seed,
            String roadId,
            RoadTerrainSampler terrain,
            RoadPoint from,
            RoadPoint to,
            double halfWidth,
            boolean allowTunnel
    ) {
        Grid grid = new Grid(seed, roadId, terrain, from, to, halfWidth);
        // Number of grid cells; the expansion budget below is derived from it.
        int nodeCount = grid.alongCount() * grid.crossCount();
        // Surface edges that reconstruct found infeasible. They persist across attempts and are
        // skipped by relaxSurface and hasForwardSurfaceStep.
        Set<Long> rejectedSurfaceEdges = new HashSet<>();
        // Triples of cells plus passages that reconstruct rejected. They persist across attempts
        // and are refused by relax.
        Set<ForbiddenTransition> forbiddenTransitions = new HashSet<>();
        int totalExpanded = 0;
        for (int attempt = 0; attempt <= MAXIMUM_EXACT_REPLANS; attempt++) {
            AuthoredLocationSeedPlan.checkCancellation();
            // Search bookkeeping is reset each attempt; only the ban sets and the expansion total
            // survive.
            Map<SearchState, Double> best = new HashMap<>();
            Map<SearchState, SearchState> parent = new HashMap<>();
            Set<SearchState> closed = new HashSet<>();
            // Orders by estimated total, then by cost so far, then by cell, predecessor and
            // passage. The last three make ties resolve the same way on every run, so equal inputs
            // give equal routes.
            PriorityQueue<OpenNode> open = new PriorityQueue<>(Comparator.comparingDouble(OpenNode::estimatedTotal)
                    .thenComparingDouble(OpenNode::cost)
                    .thenComparingInt(node -> node.state().index())
                    .thenComparingInt(node -> node.state().previousIndex())
                    .thenComparingInt(node -> passageOrder(node.state().incoming())));
            // Start and goal are the centre-line cells of the first and last columns; Grid.point
            // maps them to the exact endpoints.
            int start = grid.index(0, 0);
            int goal = grid.index(grid.alongCount() - 1, 0);
            // The start has no predecessor (-1) and no incoming passage; passageOrder sorts that
            // null as -1.
            SearchState startState = new SearchState(start, -1, null);
            best.put(startState, 0.0D);
            open.add(new OpenNode(startState, 0.0D, grid.heuristic(0, 0)));

            int expanded = 0;
            boolean retry = false;
            // States are per cell, predecessor and passage, so one cell can appear many times. The
            // budget allows 32 expansions per cell; for example, a 100-by-9 grid allows 28,800.
            int maximumExpandedStates = nodeCount * 32;
            while (!open.isEmpty() && expanded < maximumExpandedStates) {
                AuthoredLocationSeedPlan.checkCancellation();
                OpenNode current = open.poll();
                // Entries are never removed from the queue when improved. An entry whose cost no
                // longer matches the best known cost for its state is stale and is skipped.
                Double currentBest = best.get(current.state());
                if (closed.contains(current.state())
                        || currentBest == null
                        || Double.compare(current.cost(), currentBest) != 0) {
                    continue;
                }
                closed.add(current.state());
                expanded++;
                // The first goal expansion is the cheapest route under the approximate costs;
                // reconstruct then decides if it holds up exactly.
                if (current.state().index() == goal) {
                    Reconstruction reconstruction = reconstruct(grid, current.state(), parent,
                            totalExpanded + expanded, allowTunnel,
                            rejectedSurfaceEdges.size() + forbiddenTransitions.size());
                    if (reconstruction.rejectedSurfaceEdge() != Long.MIN_VALUE) {
                        // Banning an edge already in the set would not change the next attempt, so
                        // the variant fails here instead of repeating the same route.
                        if (!rejectedSurfaceEdges.add(reconstruction.rejectedSurfaceEdge())) {
                            return Plan.failed(
                                    totalExpanded + expanded,
                                    allowTunnel,
                                    OwnedRoadTrace.ReasonCode.EXACT_SURFACE_EDGE_REJECTED,
                                    rejectedSurfaceEdges.size() + forbiddenTransitions.size()
                            );
                        }
                        // Expansions from this attempt are added before the rerun so the reported
                        // count covers every attempt.
                        totalExpanded += expanded;
                        retry = true;
                        break;
                    }
                    if (reconstruction.forbiddenTransition() != null) {
                        // A repeated banned transition would reproduce the same route, so the
                        // variant fails here.
                        if (!forbiddenTransitions.add(reconstruction.forbiddenTransition())) {
                            return Plan.failed(
                                    totalExpanded + expanded,
                                    allowTunnel,
                                    OwnedRoadTrace.ReasonCode.EXACT_PASSAGE_SEQUENCE_REJECTED,
                                    rejectedSurfaceEdges.size() + forbiddenTransitions.size()
                            );
                        }
                        totalExpanded += expanded;
                        retry = true;
                        break;
                    }
                    return reconstruction.plan();
                }

                GridPos position = grid.position(current.state().index());
                TerrainPoint currentTerrain = grid.terrain(position.along(), position.cross());
                // Cells unfit for surface are never expanded except at the two endpoints. A route
                // can therefore only leave such a cell if it is the start.
                if (!currentTerrain.surfaceAllowed() && !grid.isEndpoint(position.along(), position.cross())) {
                    continue;
                }
                // Surface moves go to all eight neighbours, including sideways and backward steps
                // along the corridor.
                for (int alongDelta = -1; alongDelta <= 1; alongDelta++) {
                    for (int crossDelta = -1; crossDelta <= 1; crossDelta++) {
                        if (alongDelta == 0 && crossDelta == 0) {
                            continue;
                        }
                        relaxSurface(grid, position, currentTerrain, alongDelta, crossDelta,
                                current.state(), best, parent, closed, open,
                                rejectedSurfaceEdges, forbiddenTransitions);
                    }
                }
                // Bridges are only tried from a state that did not itself arrive by bridge, and
                // only when no forward surface step passes the quick grade test. Open ground is
                // therefore never bridged just to save cost.
                if (current.state().incoming() != RoadPassage.BRIDGE
                        && !hasForwardSurfaceStep(
                                grid,
                                position,
                                currentTerrain,
                                rejectedSurfaceEdges
                        )) {
                    // Bridge spans reach two or three columns ahead and may drift one lateral
                    // column.
                    for (int span = 2; span <= 3; span++) {
                        for (int crossDelta = -1; crossDelta <= 1; crossDelta++) {
                            relaxBridge(grid, position, span, crossDelta, current.state(),
                                    best, parent, closed, open, forbiddenTransitions);
                        }
                    }
                }
                // Tunnels are tried from every expanded cell in the tunnel variant, whatever
                // surface options exist; their high fixed cost keeps them rare.
                if (allowTunnel) {
                    for (int span = MINIMUM_TUNNEL_SPAN; span <= MAXIMUM_TUNNEL_SPAN; span++) {
                        for (int crossDelta = -1; crossDelta <= 1; crossDelta++) {
                            relaxTunnel(grid, position, span, crossDelta, current.state(),
                                    best, parent, closed, open, forbiddenTransitions);
                        }
                    }
                }
            }
            // The queue ran dry or the budget ran out without a goal expansion; the budget check
            // picks which reason is reported.
            if (!retry) {
                return Plan.failed(
                        totalExpanded + expanded,
                        allowTunnel,
                        expanded >= maximumExpandedStates
                                ? OwnedRoadTrace.ReasonCode.SEARCH_BUDGET_EXHAUSTED
                                : OwnedRoadTrace.ReasonCode.NO_PATH,
                        rejectedSurfaceEdges.size() + forbiddenTransitions.size()
                );
            }
        }
        // Reached only when every attempt ended in a rerun.
        return Plan.failed(
                totalExpanded,
                allowTunnel,
                OwnedRoadTrace.ReasonCode.EXACT_PASSAGE_SEQUENCE_REJECTED,
                rejectedSurfaceEdges.size() + forbiddenTransitions.size()
        );
    }

    /**
     * Offers one surface step to a neighbour. Grade, land and roughness are checked on grid
     * samples only; the exact edge check waits for reconstruct.
     */
    private static void relaxSurface(
            Grid grid,
            GridPos from,
            TerrainPoint fromTerrain,
            int alongDelta,
            int crossDelta,
            SearchState fromState,
            Map<SearchState, Double> best,
            Map<SearchState, SearchState> parent,
            Set<SearchState> closed,
            PriorityQueue<OpenNode> open,
            Set<Long> rejectedSurfaceEdges,
            Set<ForbiddenTransition> forbiddenTransitions
    ) {
        int along = from.along() + alongDelta;
        int cross = from.cross() + crossDelta;
        if (!grid.contains(along, cross)) {
            return;
        }
        int toIndex = grid.index(along, cross);
        // The target state is keyed by this cell as predecessor, so closing it blocks only this
        // particular approach to the cell.
        SearchState toState = new SearchState(toIndex, fromState.index(), RoadPassage.SURFACE);
        if (closed.contains(toState)) {
            return;
        }
        // Edge keys ignore direction, so a banned edge is refused both ways.
        if (rejectedSurfaceEdges.contains(grid.edgeKey(fromState.index(), toIndex))) {
            return;
        }
        TerrainPoint toTerrain = grid.terrain(along, cross);
        if (!toTerrain.surfaceAllowed() && !grid.isEndpoint(along, cross)) {
            return;
        }
        double horizontal = grid.distance(from.along(), from.cross(), along, cross);
        double rise = Math.abs(toTerrain.height() - fromTerrain.height());
        // The horizontal distance is positive here because at least one delta is non-zero and both
        // step sizes are positive.
        if (rise / horizontal > MAXIMUM_SURFACE_GRADE) {
            return;
        }
        // Move cost is distance, plus a steep linear and quadratic climb penalty, plus a penalty
        // for roughness above 5, plus a weak pull toward the seeded bend. For example, 10 blocks
        // with a 2-block rise, roughness 9 and 20 blocks off the bend costs 10 + 22 + 0.88 + 14 +
        // 2 = 48.88.
        double roughness = Math.max(fromTerrain.localRange(), toTerrain.localRange());
        double moveCost = horizontal
                + rise * 11.0D
                + (rise * rise * 2.2D) / Math.max(1.0D, horizontal)
                + Math.max(0.0D, roughness - 5.0D) * 3.5D
                + Math.abs(cross * GRID_STEP - grid.preferredLateral(along)) * 0.10D;
        // The source state was just polled with its best cost, so it is present in best.
        relax(grid, fromState, toIndex, best.get(fromState) + moveCost,
                RoadPassage.SURFACE, best, parent, open, forbiddenTransitions);
    }

    /**
     * Offers one tunnel move from the current cell to a cell two to five columns ahead.
     * Grid.tunnel decides if the ground allows it.
     */
    private static void relaxTunnel(
            Grid grid,
            GridPos from,
            int span,
            int crossDelta,
            SearchState fromState,
            Map<SearchState, Double> best,
            Map<SearchState, SearchState> parent,
            Set<SearchState> closed,
            PriorityQueue<OpenNode> open,
            Set<ForbiddenTransition> forbiddenTransitions
    ) {
        int along = from.along() + span;
        int cross = from.cross() + crossDelta;
        if (!grid.contains(along, cross)) {
            return;
        }
        int toIndex = grid.index(along, cross);
        SearchState toState = new SearchState(toIndex, fromState.index(), RoadPassage.TUNNEL);
        if (closed.contains(toState)) {
            return;
        }
        Tunnel tunnel = grid.tunnel(from.along(), from.cross(), along, cross);
        if (!tunnel.allowed()) {
            return;
        }
        // A 900 fixed charge plus 9 per block plus 1.5 per block of deepest cover. For example, a
        // 60-block tunnel under 20 blocks costs 1470, so tunnels only win when surface and bridges
        // are far costlier or impossible.
        double moveCost = 900.0D + tunnel.length() * 9.0D + tunnel.maximumCover() * 1.5D;
        relax(grid, fromState, toIndex, best.get(fromState) + moveCost,
                RoadPassage.TUNNEL, best, parent, open, forbiddenTransitions);
    }

    /**
     * Quick check used to gate bridges. It reports whether any cell one column ahead passes the
     * same ban, land and grade tests as relaxSurface. It does not run the exact edge inspection.
     */
    private static boolean hasForwardSurfaceStep(
            Grid grid,
            GridPos from,
            TerrainPoint fromTerrain,
            Set<Long> rejectedSurfaceEdges
    ) {
        int along = from.along() + 1;
        for (int crossDelta = -1; crossDelta <= 1; crossDelta++) {
            int cross = from.cross() + crossDelta;
            if (!grid.contains(along, cross)) {
                continue;
            }
            int fromIndex = grid.index(from.along(), from.cross());
            int toIndex = grid.index(along, cross);
            if (rejectedSurfaceEdges.contains(grid.edgeKey(fromIndex, toIndex))) {
                continue;
            }
            TerrainPoint toTerrain = grid.terrain(along, cross);
            if (!toTerrain.surfaceAllowed() && !grid.isEndpoint(along, cross)) {
                continue;
            }
            double horizontal = grid.distance(from.along(), from.cross(), along, cross);
            if (Math.abs(toTerrain.height() - fromTerrain.height()) / horizontal
                    <= MAXIMUM_SURFACE_GRADE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offers one bridge move. It is accepted only when the exact transition check says the gap
     * needs a bridge, so a span over plain ground is never a bridge.
     */
    private static void relaxBridge(
            Grid grid,
            GridPos from,
            int span,
            int crossDelta,
            SearchState fromState,
            Map<SearchState, Double> best,
            Map<SearchState, SearchState> parent,
            Set<SearchState> closed,
            PriorityQueue<OpenNode> open,
            Set<ForbiddenTransition> forbiddenTransitions
    ) {
        int along = from.along() + span;
        int cross = from.cross() + crossDelta;
        if (!grid.contains(along, cross)) {
            return;
        }
        int toIndex = grid.index(along, cross);
        SearchState toState = new SearchState(toIndex, fromState.index(), RoadPassage.BRIDGE);
        if (closed.contains(toState)) {
            return;
        }
        TerrainPoint landing = grid.terrain(along, cross);
        if (!landing.surfaceAllowed() && !grid.isEndpoint(along, cross)) {
            return;
        }
        SurfaceTransition transition =
                grid.surfaceTransition(from.along(), from.cross(), along, cross);
        // A transition that can be driven as plain surface is refused here; relaxSurface already
        // covers that case.
        if (!transition.allowed() || transition.passage() != RoadPassage.BRIDGE) {
            return;
        }
        double horizontal = grid.distance(from.along(), from.cross(), along, cross);
        // Bridges cost 15% more per block plus 18 fixed, plus a quarter per block of depth below
        // the deck, plus the same bend pull as surface. For example, a 20-block span 12 deep on
        // the bend costs 23 + 18 + 3 = 44.
        double moveCost = horizontal * 1.15D
                + 18.0D
                + transition.maximumDepth() * 0.25D
                + Math.abs(cross * GRID_STEP - grid.preferredLateral(along)) * 0.10D;
        relax(grid, fromState, toIndex, best.get(fromState) + moveCost,
                RoadPassage.BRIDGE, best, parent, open, forbiddenTransitions);
    }

    /**
     * Common relaxation for all move kinds. It refuses immediate returns and banned transitions,
     * and records the move only if it strictly lowers the target state's cost.
     */
    private static void relax(
            Grid grid,
            SearchState fromState,
            int toIndex,
            double candidateCost,
            RoadPassage candidatePassage,
            Map<SearchState, Double> best,
            Map<SearchState, SearchState> parent,
            PriorityQueue<OpenNode> open,
            Set<ForbiddenTransition> forbiddenTransitions
    ) {
        // Stops A to B to A reversals, which would otherwise make up many cheap two-step cycles.
        if (toIndex == fromState.previousIndex()) {
            return;
        }
        // Built from the source's predecessor, the source, the target and both passages, matching
        // the triples reconstruct bans.
        ForbiddenTransition transition = new ForbiddenTransition(
                fromState.previousIndex(),
                fromState.index(),
                toIndex,
                fromState.incoming(),
                candidatePassage
        );
        if (forbiddenTransitions.contains(transition)) {
            return;
        }
        SearchState toState = new SearchState(toIndex, fromState.index(), candidatePassage);
        // Strictly-better only: an equal-cost alternative keeps the first parent found, so results
        // stay deterministic.
        if (candidateCost >= best.getOrDefault(toState, Double.POSITIVE_INFINITY)) {
            return;
        }
        best.put(toState, candidateCost);
        parent.put(toState, fromState);
        GridPos position = grid.position(toIndex);
        // The queue key is cost so far plus the straight-line grid distance to the goal.
        open.add(new OpenNode(toState, candidateCost,
                candidateCost + grid.heuristic(position.along(), position.cross())));
    }

    /**
     * Turns the goal state's parent chain into legs, rechecking each step in order. It returns at
     * the first failure with the edge or transition to ban; otherwise it returns a complete plan.
     */
    private static Reconstruction reconstruct(
            Grid grid,
            SearchState goal,
            Map<SearchState, SearchState> parent,
            int expanded,
            boolean tunnelSearch,
            int exactReplans
    ) {
        ArrayList<RoutePoint> reversed = new ArrayList<>();
        // The start state has no parent entry, so the walk stops after adding it.
        for (SearchState cursor = goal; cursor != null; cursor = parent.get(cursor)) {
            GridPos position = grid.position(cursor.index());
            TerrainPoint terrain = grid.terrain(position.along(), position.cross());
            // Each point takes the centre height of its cell, with the endpoints snapped to their
            // exact coordinates.
            reversed.add(new RoutePoint(
                    cursor,
                    position,
                    grid.point(position.along(), position.cross(), terrain.height())
            ));
        }
        Collections.reverse(reversed);
        ArrayList<RouteLeg> legs = new ArrayList<>();
        RoadPassage previousMode = null;
        for (int index = 1; index < reversed.size(); index++) {
            RoutePoint first = reversed.get(index - 1);
            RoutePoint second = reversed.get(index);
            RoadPassage mode = second.state().incoming();
            // Surface steps get the exact edge inspection. It can reject the step or turn it into
            // a bridge when water or a deep dip lies between the cells.
            if (mode == RoadPassage.SURFACE) {
                SurfaceTransition transition = grid.surfaceTransition(
                        first.position().along(),
                        first.position().cross(),
                        second.position().along(),
                        second.position().cross()
                );
                if (!transition.allowed()) {
                    return Reconstruction.rejectedSurface(grid.edgeKey(
                            first.state().index(),
                            second.state().index()
                    ));
                }
                // Later checks use the resolved passage, so a surface step that turned into a
                // bridge counts as a bridge against its neighbours.
                mode = transition.passage();
            }
            if (mode == RoadPassage.BRIDGE && previousMode == RoadPassage.BRIDGE) {
                // The ban is built from the search states' incoming passages, not the resolved
                // mode, so it matches what relax compares against on the rerun.
                return Reconstruction.rejectedSequence(forbiddenTransition(first, second));
            }
            RoadPoint from = first.point();
            RoadPoint to = second.point();
            double horizontal = Math.hypot(to.x() - from.x(), to.z() - from.z());
            if (mode == RoadPassage.TUNNEL && previousMode == RoadPassage.TUNNEL) {
                return Reconstruction.rejectedSequence(forbiddenTransition(first, second));
            }
            // Tunnels are split into legs of at most one grid step with linearly interpolated
            // height. For example, 50 blocks over a 16-block step gives four legs of 12.5 blocks.
            if (mode == RoadPassage.TUNNEL) {
                int steps = Math.max(1, (int) Math.ceil(horizontal / GRID_STEP));
                RoadPoint previous = from;
                for (int step = 1; step <= steps; step++) {
                    double t = step / (double) steps;
                    RoadPoint current = new RoadPoint(
                            from.x() + (to.x() - from.x()) * t,
                            from.y() + (to.y() - from.y()) * t,
                            from.z() + (to.z() - from.z()) * t
                    );
                    legs.add(new RouteLeg(previous, current, mode));
                    previous = current;
                }
            } else {
                legs.add(new RouteLeg(from, to, mode));
            }
            // Holds the resolved passage so the next step can detect two bridges or two tunnels in
            // a row.
            previousMode = mode;
        }
        boolean usesTunnel = legs.stream().anyMatch(leg -> leg.passage() == RoadPassage.TUNNEL);
        return Reconstruction.accepted(new Plan(
                List.copyOf(legs),
                true,
                usesTunnel,
                expanded,
                tunnelSearch,
                OwnedRoadTrace.ReasonCode.NONE,
                exactReplans
        ));
    }

    /**
     * Bans the move from first to second when first was entered from its own predecessor with
     * first's incoming passage.
     */
    private static ForbiddenTransition forbiddenTransition(
            RoutePoint first,
            RoutePoint second
    ) {
        return new ForbiddenTransition(
                first.state().previousIndex(),
                first.state().index(),
                second.state().index(),
                first.state().incoming(),
                second.state().incoming()
        );
    }

    /**
     * Null is only the start state's passage; it sorts before every real passage.
     */
    private static int passageOrder(RoadPassage passage) {
        return passage == null ? -1 : passage.ordinal();
    }

    /**
     * Search result. legs is empty and complete is false for a failed plan, and reason carries the
     * failure cause. exactReplans counts banned edges plus banned transitions.
     */
    record Plan(
            List<RouteLeg> legs,
            boolean complete,
            boolean usesTunnel,
            int expandedNodes,
            boolean tunnelSearch,
            OwnedRoadTrace.ReasonCode reason,
            int exactReplans
    ) {
        /**
         * The leg list cannot be modified after construction.
         */
        Plan {
            legs = List.copyOf(legs);
        }

        static Plan failed(
                int expandedNodes,
                boolean tunnelSearch,
                OwnedRoadTrace.ReasonCode reason,
                int exactReplans
        ) {
            return new Plan(List.of(), false, false, expandedNodes, tunnelSearch, reason, exactReplans);
        }
    }

    record RouteLeg(RoadPoint from, RoadPoint to, RoadPassage passage) {
    }

    /**
     * Result of one reconstruction. Long.MIN_VALUE means no edge was rejected; real edge keys are
     * non-negative because grid indices are, so they cannot collide with it.
     */
    private record Reconstruction(
            Plan plan,
            long rejectedSurfaceEdge,
            ForbiddenTransition forbiddenTransition
    ) {
        static Reconstruction accepted(Plan plan) {
            return new Reconstruction(plan, Long.MIN_VALUE, null);
        }

        static Reconstruction rejectedSurface(long edge) {
            return new Reconstruction(null, edge, null);
        }

        static Reconstruction rejectedSequence(ForbiddenTransition transition) {
            return new Reconstruction(null, Long.MIN_VALUE, transition);
        }
    }

    /**
     * A cell reached from a given predecessor by a given passage. Keeping the predecessor lets the
     * search ban specific turns without banning the cell itself.
     */
    private record SearchState(int index, int previousIndex, RoadPassage incoming) {
    }

    /**
     * A banned step from junctionIndex to afterIndex, applied only when the junction was entered
     * from beforeIndex with the given incoming passage.
     */
    private record ForbiddenTransition(
            int beforeIndex,
            int junctionIndex,
            int afterIndex,
            RoadPassage incoming,
            RoadPassage outgoing
    ) {
    }

    private record RoutePoint(SearchState state, GridPos position, RoadPoint point) {
    }

    /**
     * cost is the path cost so far; estimatedTotal adds the heuristic and orders the queue.
     */
    private record OpenNode(SearchState state, double cost, double estimatedTotal) {
    }

    /**
     * along runs from 0 to alongCount-1; cross is signed, from -crossRadius to +crossRadius.
     */
    private record GridPos(int along, int cross) {
    }

    /**
     * Cached per-cell terrain. localRange is the spread of three heights taken across the route.
     */
    private record TerrainPoint(
            double height,
            double continentalness,
            double localRange,
            boolean wet
    ) {
        /**
         * A cell carries road only if it is dry, counts as land for the profile and is no rougher
         * than the local range limit.
         */
        boolean surfaceAllowed() {
            return !wet
                    && ROAD_FEASIBILITY.isTraversableLand(continentalness)
                    && localRange <= MAXIMUM_LOCAL_RANGE;
        }
    }

    /**
     * Outcome of the exact edge inspection. A rejected transition still reports SURFACE, so
     * callers must check allowed before reading the passage.
     */
    private record SurfaceTransition(
            boolean allowed,
            RoadPassage passage,
            double maximumDepth
    ) {
        static SurfaceTransition surface() {
            return new SurfaceTransition(true, RoadPassage.SURFACE, 0.0D);
        }

        static SurfaceTransition bridge(double maximumDepth) {
            return new SurfaceTransition(true, RoadPassage.BRIDGE, maximumDepth);
        }

        static SurfaceTransition rejected() {
            return new SurfaceTransition(false, RoadPassage.SURFACE, 0.0D);
        }
    }

    /**
     * Outcome of a tunnel check; length and maximumCover feed the tunnel move cost.
     */
    private record Tunnel(boolean allowed, double length, double maximumCover) {
        static Tunnel rejected() {
            return new Tunnel(false, 0.0D, 0.0D);
        }
    }

    /**
     * Corridor grid aligned with the straight line between the endpoints. Terrain samples and
     * surface transitions are computed on first use and cached for the life of this instance.
     */
    private static final class Grid {
        private final RoadTerrainSampler terrain;
        private final RoadPoint from;
        private final RoadPoint to;
        private final double length;
        private final double tangentX;
        private final double tangentZ;
        private final double normalX;
        private final double normalZ;
        private final int alongCount;
        private final int crossRadius;
        private final int crossCount;
        private final double alongStep;
        private final double preferredBend;
        private final TerrainPoint[] samples;
        /**
         * Keyed by the ordered pair of cell indices, so both directions of an edge share one
         * result.
         */
        private final HashMap<Long, SurfaceTransition> surfaceTransitions =
                new HashMap<>();

        Grid(
                long seed,
                String roadId,
                RoadTerrainSampler terrain,
                RoadPoint from,
                RoadPoint to,
                double halfWidth
        ) {
            this.terrain = terrain;
            this.from = from;
            this.to = to;
            double dx = to.x() - from.x();
            double dz = to.z() - from.z();
            // Same positive length that planWithPolicy checked, so the divisions below are safe
            // from zero.
            this.length = Math.hypot(dx, dz);
            this.tangentX = dx / length;
            this.tangentZ = dz / length;
            // Unit vector across the route: the tangent rotated a quarter turn. Positive cross
            // columns lie on this side.
            this.normalX = -tangentZ;
            this.normalZ = tangentX;
            // Columns run from start to end inclusive. For example, 100 blocks with an 8-block
            // step gives ceil(12.5) + 1 = 14 columns spaced 100 / 13, about 7.69 blocks, so the
            // last column sits exactly on the destination.
            this.alongCount = Math.max(2, (int) Math.ceil(length / GRID_STEP) + 1);
            this.alongStep = length / (alongCount - 1);
            // At least one lateral column on each side; for example, a 180 half-width over an
            // 8-block step gives 23 per side and 47 columns across.
            this.crossRadius = Math.max(1, (int) Math.ceil(halfWidth / GRID_STEP));
            this.crossCount = crossRadius * 2 + 1;
            // The multiplication binds before the xor, so the road id's hash is scaled first and
            // then combined with the seed. The same seed and id therefore always bend the same
            // way.
            long routeHash = mix(seed ^ roadId.hashCode() * -7046029254386353131L);
            // A signed bend up to 16% of the length, capped at 96 blocks; for example, a 300-block
            // road bends at most 48 blocks either way.
            this.preferredBend = signedUnit(routeHash) * Math.min(96.0D, length * 0.16D);
            this.samples = new TerrainPoint[alongCount * crossCount];
        }

        int alongCount() {
            return alongCount;
        }

        int crossCount() {
            return crossCount;
        }

        boolean contains(int along, int cross) {
            return along >= 0 && along < alongCount && Math.abs(cross) <= crossRadius;
        }

        boolean isEndpoint(int along, int cross) {
            return cross == 0 && (along == 0 || along == alongCount - 1);
        }

        /**
         * Row-major by column, with cross shifted to be non-negative. With a radius of 2, cell (3,
         * -1) maps to 3 * 5 + 1 = 16, and position(16) gives back (3, -1).
         */
        int index(int along, int cross) {
            return along * crossCount + (cross + crossRadius);
        }

        GridPos position(int index) {
            int along = index / crossCount;
            int cross = index % crossCount - crossRadius;
            return new GridPos(along, cross);
        }

        RoadPoint point(int along, int cross, double height) {
            // The endpoints return the given coordinates directly, avoiding rounding drift from
            // the tangent arithmetic.
            if (along == 0 && cross == 0) {
                return new RoadPoint(from.x(), height, from.z());
            }
            if (along == alongCount - 1 && cross == 0) {
                return new RoadPoint(to.x(), height, to.z());
            }
            double forward = along * alongStep;
            double lateral = cross * GRID_STEP;
            return new RoadPoint(
                    from.x() + tangentX * forward + normalX * lateral,
                    height,
                    from.z() + tangentZ * forward + normalZ * lateral
            );
        }

        /**
         * Samples the cell centre plus one point ROUGHNESS_OFFSET to each side across the route.
         * The local range is the spread of the three heights; for example, 60, 66 and 58 give 8.
         */
        TerrainPoint terrain(int along, int cross) {
            int index = index(along, cross);
            TerrainPoint cached = samples[index];
            if (cached != null) {
                return cached;
            }
            RoadPoint point = point(along, cross, 0.0D);
            RoadTerrainSampler.TerrainSample center = terrain.sample(point.x(), point.z());
            double minimum = center.height();
            double maximum = center.height();
            for (double[] offset : new double[][] {
                    {normalX * ROUGHNESS_OFFSET, normalZ * ROUGHNESS_OFFSET},
                    {-normalX * ROUGHNESS_OFFSET, -normalZ * ROUGHNESS_OFFSET}
            }) {
                double height = terrain.sample(
                        point.x() + offset[0],
                        point.z() + offset[1]
                ).height();
                minimum = Math.min(minimum, height);
                maximum = Math.max(maximum, height);
            }
            TerrainPoint result = new TerrainPoint(
                    center.height(),
                    center.continentalness(),
                    maximum - minimum,
                    center.wet()
            );
            samples[index] = result;
            return result;
        }

        /**
         * Converts a grid offset to blocks using the along spacing and the lateral step, matching
         * the world distance between the cells.
         */
        double distance(int firstAlong, int firstCross, int secondAlong, int secondCross) {
            return Math.hypot(
                    (secondAlong - firstAlong) * alongStep,
                    (secondCross - firstCross) * GRID_STEP
            );
        }

        /**
         * Straight-line distance to the goal cell. Every surface, bridge and tunnel move costs at
         * least its horizontal distance, so this estimate never exceeds the remaining cost.
         */
        double heuristic(int along, int cross) {
            return distance(along, cross, alongCount - 1, 0);
        }

        /**
         * A half-sine bump that is zero at both ends and peaks at the midpoint. For example, a
         * 48-block bend asks for 48 at the middle and about 33.9 a quarter of the way along.
         */
        double preferredLateral(int along) {
            double progress = along / (double) (alongCount - 1);
            return preferredBend * Math.sin(Math.PI * progress);
        }

        SurfaceTransition surfaceTransition(
                int firstAlong,
                int firstCross,
                int secondAlong,
                int secondCross
        ) {
            int firstIndex = index(firstAlong, firstCross);
            int secondIndex = index(secondAlong, secondCross);
            int lower = Math.min(firstIndex, secondIndex);
            int upper = Math.max(firstIndex, secondIndex);
            long key = edgeKey(lower, upper);
            // The inspection always runs from the lower index to the higher one, so the answer
            // does not depend on travel direction.
            return surfaceTransitions.computeIfAbsent(key, ignored -> {
                GridPos first = position(lower);
                GridPos second = position(upper);
                return inspectSurfaceTransition(
                        first.along(),
                        first.cross(),
                        second.along(),
                        second.cross()
                );
            });
        }

        /**
         * Packs the smaller index into the high 32 bits and the larger into the low 32, giving one
         * key per unordered pair.
         */
        long edgeKey(int firstIndex, int secondIndex) {
            int lower = Math.min(firstIndex, secondIndex);
            int upper = Math.max(firstIndex, secondIndex);
            return ((long) lower << 32) | (upper & 0xffffffffL);
        }

        /**
         * Samples the straight line between two cells every ROUGHNESS_OFFSET blocks or less. It
         * decides if the edge is plain surface, a bridge, or impossible.
         */
        private SurfaceTransition inspectSurfaceTransition(
                int firstAlong,
                int firstCross,
                int secondAlong,
                int secondCross
        ) {
            TerrainPoint startTerrain = terrain(firstAlong, firstCross);
            TerrainPoint endTerrain = terrain(secondAlong, secondCross);
            // An endpoint cell that cannot carry road, next to one that can, borrows its
            // neighbour's height. The check then judges the edge as level instead of against the
            // endpoint's own ground.
            boolean trustedStartOverlay = isEndpoint(firstAlong, firstCross)
                    && !startTerrain.surfaceAllowed()
                    && endTerrain.surfaceAllowed();
            boolean trustedEndOverlay = isEndpoint(secondAlong, secondCross)
                    && !endTerrain.surfaceAllowed()
                    && startTerrain.surfaceAllowed();
            double startHeight = trustedStartOverlay
                    ? endTerrain.height()
                    : startTerrain.height();
            double endHeight = trustedEndOverlay
                    ? startTerrain.height()
                    : endTerrain.height();
            RoadPoint start = point(firstAlong, firstCross, startHeight);
            RoadPoint end = point(secondAlong, secondCross, endHeight);
            double dx = end.x() - start.x();
            double dz = end.z() - start.z();
            double length = Math.hypot(dx, dz);
            // Only interior points are sampled. For example, a 30-block edge gets three steps,
            // with samples at one third and two thirds.
            int steps = Math.max(2, (int) Math.ceil(length / ROUGHNESS_OFFSET));
            double maximumDepth = 0.0D;
            boolean needsBridge = false;
            for (int step = 1; step < steps; step++) {
                AuthoredLocationSeedPlan.checkCancellation();
                double t = step / (double) steps;
                RoadTerrainSampler.TerrainSample sample = terrain.sample(
                        start.x() + dx * t,
                        start.z() + dz * t
                );
                double expected = startHeight + (endHeight - startHeight) * t;
                // Dry ground that the profile does not count as land rejects the edge outright;
                // water is handled below.
                if (!sample.wet()
                        && !ROAD_FEASIBILITY.isTraversableLand(sample.continentalness())) {
                    return SurfaceTransition.rejected();
                }
                // Over water the depth is measured to the solid bottom, not the water surface.
                double supportingHeight = sample.wet()
                        ? sample.solidHeight()
                        : sample.height();
                double relief = supportingHeight - expected;
                // Ground more than 2 blocks above the straight deck would need cutting, so the
                // edge is refused.
                if (relief > 2.0D) {
                    return SurfaceTransition.rejected();
                }
                double depth = -relief;
                maximumDepth = Math.max(maximumDepth, depth);
                // Any water, or a dip of more than 5 blocks under the deck, means the edge can
                // only be crossed by bridge.
                if (sample.wet()
                        || depth > 5.0D) {
                    needsBridge = true;
                }
            }
            if (!needsBridge) {
                return SurfaceTransition.surface();
            }
            double rise = Math.abs(endHeight - startHeight);
            // Bridges are limited to 72 blocks, a 3-block rise, a grade of 1 in 8 and 48 blocks of
            // depth.
            if (length > 72.0D
                    || rise > 3.0D
                    || rise / length
                    > 0.125D
                    || maximumDepth
                    > 48.0D) {
                return SurfaceTransition.rejected();
            }
            double tangentX = dx / length;
            double tangentZ = dz / length;
            // Each bank is probed just beyond its end of the span, pointing away from the gap.
            if (stableBridgeBank(start, startHeight, -tangentX, -tangentZ)
                    && stableBridgeBank(end, endHeight, tangentX, tangentZ)) {
                return SurfaceTransition.bridge(maximumDepth);
            }
            return SurfaceTransition.rejected();
        }

        /**
         * Checks three points 2.25 blocks outward from a bank, at the centre and 2.25 to each
         * side. Each must be dry land within 2 blocks of the deck height.
         */
        private boolean stableBridgeBank(
                RoadPoint bank,
                double expectedHeight,
                double outwardX,
                double outwardZ
        ) {
            double rightX = -outwardZ;
            double rightZ = outwardX;
            double probe = 2.25D;
            for (double lateral : new double[]{-probe, 0.0D, probe}) {
                RoadTerrainSampler.TerrainSample sample = terrain.sample(
                        bank.x() + outwardX * probe + rightX * lateral,
                        bank.z() + outwardZ * probe + rightZ * lateral
                );
                if (sample.wet()
                        || !ROAD_FEASIBILITY.isTraversableLand(sample.continentalness())
                        || Math.abs(sample.height() - expectedHeight)
                        > 2.0D) {
                    return false;
                }
            }
            return true;
        }

        Tunnel tunnel(int firstAlong, int firstCross, int secondAlong, int secondCross) {
            TerrainPoint start = terrain(firstAlong, firstCross);
            TerrainPoint end = terrain(secondAlong, secondCross);
            // Portal cells must carry road unless they are route endpoints.
            if ((!start.surfaceAllowed() && !isEndpoint(firstAlong, firstCross))
                    || (!end.surfaceAllowed() && !isEndpoint(secondAlong, secondCross))) {
                return Tunnel.rejected();
            }
            double tunnelLength = distance(firstAlong, firstCross, secondAlong, secondCross);
            if (tunnelLength > MAXIMUM_TUNNEL_LENGTH
                    || Math.abs(end.height() - start.height()) / tunnelLength
                    > MAXIMUM_TUNNEL_GRADE) {
                return Tunnel.rejected();
            }
            // Interior samples fall on the whole columns strictly between the portals, with the
            // lateral position interpolated. A span of 3 samples at one third and two thirds.
            int samples = secondAlong - firstAlong;
            if (samples < MINIMUM_TUNNEL_SPAN) {
                return Tunnel.rejected();
            }
            double maximumCover = 0.0D;
            for (int sample = 1; sample < samples; sample++) {
                AuthoredLocationSeedPlan.checkCancellation();
                double t = sample / (double) samples;
                double cross = firstCross + (secondCross - firstCross) * t;
                double forward = (firstAlong + sample) * alongStep;
                double lateral = cross * GRID_STEP;
                double x = from.x() + tangentX * forward + normalX * lateral;
                double z = from.z() + tangentZ * forward + normalZ * lateral;
                RoadTerrainSampler.TerrainSample roof = terrain.sample(x, z);
                if (roof.wet()
                        || !ROAD_FEASIBILITY.isTraversableLand(roof.continentalness())) {
                    return Tunnel.rejected();
                }
                // The floor is a straight line between the two portal heights; cover is measured
                // above it.
                double floor = start.height() + (end.height() - start.height()) * t;
                double cover = roof.height() - floor;
                if (cover < MINIMUM_TUNNEL_ROOF) {
                    return Tunnel.rejected();
                }
                maximumCover = Math.max(maximumCover, cover);
            }
            // Written as a negation so a NaN cover is also rejected.
            if (!(maximumCover >= MINIMUM_MOUNTAIN_COVER)) {
                return Tunnel.rejected();
            }
            return new Tunnel(true, tunnelLength, maximumCover);
        }
    }

    /**
     * Keeps the top 53 bits as a fraction in [0, 1), then maps it to [-1, 1).
     */
    private static double signedUnit(long value) {
        return ((value >>> 11) * 0x1.0p-53D) * 2.0D - 1.0D;
    }

    /**
     * Spreads the input bits across the whole word by alternating xor-shifts and multiplications.
     * The bend then changes sharply between nearby seeds or ids.
     */
    private static long mix(long value) {
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        return value ^ value >>> 31;
    }
}
