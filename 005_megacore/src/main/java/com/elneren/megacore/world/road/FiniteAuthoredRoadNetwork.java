/*
 * Plans, caches and filters finite road branches that join each non-shelter site to a site nearer
 * the centre or to the shelter. Area, road and site queries all go through topology, which makes
 * one edge per child site, and then through plannedSegments. plannedSegments returns a branch
 * already resolved in the plan, or else plans it once per terrain sampler with planBranch and
 * shares the result through a future cache. planBranch ranks parent candidates by terrainRank,
 * builds geometry with exactRoute and publishableGeometry, and keeps it only inside the detour
 * envelope. resolveCandidateBranch is a separate entry point that checks one new branch against a
 * tree of roads already accepted.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.MegaCore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/// Owns every finite authored branch after candidate roads have provided their meaning.
/// Geometry is a deterministic derived product; planned branches are cached per terrain sampler.
final class FiniteAuthoredRoadNetwork {
    /**
     * Route legs are cut into pieces of at most this length: a 10-block leg gives ceil(10 / 4) = 3
     * segments about 3.33 blocks long.
     */
    private static final double SAMPLE_SPACING = 4.0;
    /**
     * terrainRank samples the anchor line at this coarser spacing: a 100-block line takes ceil(100
     * / 32) = 4 samples after the start.
     */
    private static final double RANK_SAMPLE_SPACING = 32.0;
    /**
     * Caps the nearest external sites considered as parents; the shelter is always appended after
     * them, so a child has at most four candidates.
     */
    private static final int MAXIMUM_PARENT_CANDIDATES = 3;
    /// How far a planned route may stray from the straight line between its two anchors.
    static final double QUERY_DETOUR_MARGIN = 368.0;
    /// Planned branch results, shared between concurrent callers and keyed weakly by terrain sampler.
    private static final Map<RoadTerrainSampler, ConcurrentHashMap<EdgeKey, CompletableFuture<BranchResult>>> CACHE
            = Collections.synchronizedMap(new WeakHashMap<>());

    private FiniteAuthoredRoadNetwork() {}

    /**
     * Builds a plan snapshot from seed, origin and terrain and then runs the strict area query,
     * which throws if any branch in the area failed.
     */
    static List<RoadSegment> segmentsInArea(long seed, RoadOrigin origin,
            RoadTerrainSampler terrain, double minX, double minZ, double maxX, double maxZ,
            double padding) {
        AuthoredLocationSeedPlan.Snapshot plan
                = AuthoredLocationSeedPlan.snapshot(seed, origin, terrain);
        return segmentsInArea(plan, terrain, minX, minZ, maxX, maxZ, padding);
    }

    static List<RoadSegment> segmentsInArea(AuthoredLocationSeedPlan.Snapshot plan,
            RoadTerrainSampler terrain, double minX, double minZ, double maxX, double maxZ,
            double padding) {
        // requireComplete turns the first recorded branch failure into a PlanningFailure, so a
        // single failed branch fails the whole call.
        return areaInArea(plan, terrain, minX, minZ, maxX, maxZ, padding).requireComplete();
    }

    /**
     * Widens the rectangle by padding, plans each edge whose anchor lines could reach it, and
     * keeps segments that touch the widened rectangle; a failed branch is recorded and its
     * neighbours are still returned.
     */
    static AreaResult areaInArea(AuthoredLocationSeedPlan.Snapshot plan,
            RoadTerrainSampler terrain, double minX, double minZ, double maxX, double maxZ,
            double padding) {
        double queryMinX = minX - padding;
        double queryMinZ = minZ - padding;
        double queryMaxX = maxX + padding;
        double queryMaxZ = maxZ + padding;
        ArrayList<RoadSegment> result = new ArrayList<>();
        ArrayList<BranchFailure> failures = new ArrayList<>();
        for (Edge edge : candidateEdgesInArea(plan, queryMinX, queryMinZ, queryMaxX, queryMaxZ)) {
            final List<RoadSegment> branch;
            try {
                branch = plannedSegments(plan, terrain, edge);
            } catch (AuthoredLocationSeedPlan.PlanningFailure failure) {
                failures.add(new BranchFailure(edge.roadId(), edge.second().id(), failure));
                continue;
            }
            for (RoadSegment segment : branch) {
                // A segment's bounding box is tested, so a diagonal segment whose box overlaps a
                // corner is kept even if the segment itself misses it.
                if (intersects(segment, queryMinX, queryMinZ, queryMaxX, queryMaxZ)) {
                    result.add(segment);
                }
            }
        }
        // Sorting by road id and then ordinal makes the output independent of edge order and keeps
        // each road's segments in path order.
        List<RoadSegment> ordered = result.stream()
                .sorted(Comparator.comparing(RoadSegment::roadId)
                        .thenComparingInt(RoadSegment::ordinal))
                .toList();
        return new AreaResult(ordered, failures);
    }

    static List<Edge> candidateEdgesInArea(AuthoredLocationSeedPlan.Snapshot plan,
            double minX, double minZ, double maxX, double maxZ) {
        // A cheap filter on straight anchor lines, so the terrain planning runs only for edges
        // that could reach the rectangle.
        return topology(plan).stream()
                .filter(edge -> coarseIntersects(plan, edge, minX, minZ, maxX, maxZ))
                .toList();
    }

    static List<RoadSegment> segmentsForRoad(long seed, RoadOrigin origin,
            RoadTerrainSampler terrain, String roadId) {
        return segmentsForRoad(AuthoredLocationSeedPlan.snapshot(seed, origin, terrain), terrain,
                roadId);
    }

    static List<RoadSegment> segmentsForRoad(AuthoredLocationSeedPlan.Snapshot plan,
            RoadTerrainSampler terrain, String roadId) {
        // An unknown road id gives an empty list; a planning failure of the matching branch is
        // thrown to the caller.
        return topology(plan).stream()
                .filter(edge -> edge.roadId().equals(roadId))
                .findFirst()
                .map(edge -> plannedSegments(plan, terrain, edge))
                .orElse(List.of());
    }

    static List<RoadSegment> segmentsForSite(AuthoredLocationSeedPlan.Snapshot plan,
            RoadTerrainSampler terrain, AuthoredLocationSeedPlan.Site site) {
        if (plan == null || terrain == null || site == null) {
            throw new IllegalArgumentException("Authored branch lookup requires plan, terrain and site");
        }
        // The shelter never owns a branch, so its lookup is empty rather than an error.
        if (AuthoredLocationSeedPlan.isShelter(site)) {
            return List.of();
        }
        return segmentsForRoad(plan, terrain, roadId(site));
    }

    /**
     * When the plan already records parents, each outer site gets an edge to its recorded parent,
     * and a missing parent throws. Otherwise every non-shelter site gets an edge to its nominal
     * parent. planBranch may still choose a different parent.
     */
    static List<Edge> topology(AuthoredLocationSeedPlan.Snapshot plan) {
        if (plan.hasResolvedBranches()) {
            return plan.outerSites().stream()
                    .map(child -> {
                        ResourceLocation parentId = plan.parentByChild().get(child.id());
                        AuthoredLocationSeedPlan.Site parent = plan.site(parentId).orElseThrow(
                                () -> new IllegalStateException(
                                        "Resolved road parent is missing: " + parentId));
                        return new Edge(roadId(child), parent, child, EdgeKind.BRANCH);
                    })
                    .sorted(Comparator.comparing(Edge::roadId)).toList();
        }
        List<AuthoredLocationSeedPlan.Site> ordered = orderedSites(plan);
        // Sized for every site except one, the shelter, which is skipped below.
        ArrayList<Edge> result = new ArrayList<>(Math.max(0, ordered.size() - 1));
        for (AuthoredLocationSeedPlan.Site child : ordered) {
            if (AuthoredLocationSeedPlan.isShelter(child)) {
                continue;
            }
            // The first inner candidate is the nearest external inner site, or the shelter when
            // there is none.
            AuthoredLocationSeedPlan.Site nominalParent = innerParents(plan, child).getFirst();
            result.add(new Edge(roadId(child), nominalParent, child, EdgeKind.BRANCH));
        }
        return result.stream().sorted(Comparator.comparing(Edge::roadId)).toList();
    }

    /**
     * Radius ascending, ties broken by id text; this order decides which sites count as inner to a
     * child and keeps the result stable between runs.
     */
    private static List<AuthoredLocationSeedPlan.Site> orderedSites(
            AuthoredLocationSeedPlan.Snapshot plan) {
        return plan.sites().values().stream()
                .sorted(Comparator
                        .comparingDouble(AuthoredLocationSeedPlan.Site::radius)
                        .thenComparing(site -> site.id().toString()))
                .toList();
    }

    /**
     * A candidate must come earlier than the child in radius order, so parent chains always move
     * inward and recursive planning ends. A child that is first in the order, or is missing (index
     * -1), throws. Example: four non-shelter sites before the child give the three nearest by
     * anchor distance, then the shelter.
     */
    private static List<AuthoredLocationSeedPlan.Site> innerParents(
            AuthoredLocationSeedPlan.Snapshot plan, AuthoredLocationSeedPlan.Site child) {
        BlockPos childAnchor = AuthoredLocationSeedPlan.roadAnchor(child);
        List<AuthoredLocationSeedPlan.Site> ordered = orderedSites(plan);
        int childIndex = ordered.indexOf(child);
        if (childIndex <= 0) {
            throw new IllegalStateException("Authored road branch has no inner parent: " + child.id());
        }
        List<AuthoredLocationSeedPlan.Site> externalParents = ordered.subList(0, childIndex).stream()
                .filter(site -> !AuthoredLocationSeedPlan.isShelter(site))
                .toList();
        if (externalParents.isEmpty()) {
            return List.of(plan.shelter());
        }
        List<AuthoredLocationSeedPlan.Site> parents = externalParents.stream()
                .sorted(Comparator
                        .comparingDouble((AuthoredLocationSeedPlan.Site site) ->
                                horizontalDistance(AuthoredLocationSeedPlan.roadAnchor(site),
                                        childAnchor))
                        .thenComparing(site -> site.id().toString()))
                .limit(MAXIMUM_PARENT_CANDIDATES)
                .toList();
        ArrayList<AuthoredLocationSeedPlan.Site> withShelterFallback = new ArrayList<>(parents);
        withShelterFallback.add(plan.shelter());
        return List.copyOf(withShelterFallback);
    }

    /**
     * Shares its prefix with isFiniteRoadId, so every id built here is recognised there.
     */
    private static String roadId(AuthoredLocationSeedPlan.Site child) {
        return "owned:branch:" + child.id();
    }

    /**
     * Branches already resolved in the plan are returned without planning and are never cached.
     */
    private static List<RoadSegment> plannedSegments(AuthoredLocationSeedPlan.Snapshot plan,
            RoadTerrainSampler terrain, Edge logicalEdge) {
        List<RoadSegment> resolved = plan.branchesByRoad().get(logicalEdge.roadId());
        if (resolved != null) {
            return resolved;
        }
        // The key covers the seed, the whole site map, the road id and the child's primary
        // position as a long, so different layouts never share an entry; the outer map separates
        // terrain samplers.
        EdgeKey key = new EdgeKey(plan.seed(), plan.sites(), logicalEdge.roadId(),
                logicalEdge.second().primary().asLong());
        ConcurrentHashMap<EdgeKey, CompletableFuture<BranchResult>> cache
                = CACHE.computeIfAbsent(terrain, ignored -> new ConcurrentHashMap<>());
        // The future is created before putIfAbsent, so only the thread whose future wins plans the
        // branch and every other caller waits on that same future.
        CompletableFuture<BranchResult> owned = new CompletableFuture<>();
        CompletableFuture<BranchResult> existing = cache.putIfAbsent(key, owned);
        CompletableFuture<BranchResult> shared = existing == null ? owned : existing;
        if (existing == null) {
            try {
                BranchResult calculated = planBranch(plan, terrain, logicalEdge);
                owned.complete(calculated);
                // A planning failure is stored as a normal result, so it is logged once by the
                // planning thread and is not replanned while the entry stays cached.
                if (calculated.failure() != null) {
                    MegaCore.LOGGER.error("{}", calculated.failure().getMessage());
                }
            } catch (Throwable failure) {
                // An unexpected throwable fails the future for current waiters; remove(key, owned)
                // drops only this future, so a later call plans again.
                owned.completeExceptionally(failure);
                cache.remove(key, owned);
            }
        }
        BranchResult result;
        try {
            // For the planning thread the future is already done, so join returns at once.
            result = shared.join();
        } catch (CompletionException failure) {
            Throwable cause = failure.getCause();
            // join wraps failures in CompletionException; runtime exceptions and errors are
            // rethrown unwrapped, and checked causes are wrapped.
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Finite authored branch planning failed", cause);
        }
        if (result.failure() != null) {
            // Every caller of a failed branch gets the same cached PlanningFailure instance.
            throw result.failure();
        }
        return result.segments();
    }

    /// Tries the inner parent candidates in terrain-rank order and accepts the first bounded route.
    private static BranchResult planBranch(AuthoredLocationSeedPlan.Snapshot plan,
            RoadTerrainSampler terrain, Edge logicalEdge) {
        // A non-shelter parent is used only if its own branch plans to non-empty geometry. This
        // recurses through segmentsForSite and the cache, and if the parent's branch fails that
        // parent is skipped. The shelter needs no branch of its own.
        AuthoredLocationSeedPlan.Site child = logicalEdge.second();
        List<AuthoredLocationSeedPlan.Site> candidates = innerParents(plan, child).stream()
                .sorted(Comparator
                        .comparingDouble((AuthoredLocationSeedPlan.Site candidate) ->
                                terrainRank(terrain, candidate, child))
                        .thenComparing(site -> site.id().toString()))
                .toList();
        for (AuthoredLocationSeedPlan.Site parent : candidates) {
            if (!AuthoredLocationSeedPlan.isShelter(parent)) {
                try {
                    if (segmentsForSite(plan, terrain, parent).isEmpty()) {
                        continue;
                    }
                } catch (AuthoredLocationSeedPlan.PlanningFailure ignored) {
                    continue;
                }
            }
            // A route counts only if the planner completed it, it has buildable geometry, and it
            // stays inside the detour envelope.
            List<RoadSegment> route = exactRoute(plan.seed(), logicalEdge.roadId(), terrain,
                    parent, child);
            if (!route.isEmpty() && withinLogicalEnvelope(route, parent, child)) {
                return BranchResult.accepted(route);
            }
        }
        // The message gives the number of candidates tried, which is at most four.
        AuthoredLocationSeedPlan.PlanningFailure failure
                = new AuthoredLocationSeedPlan.PlanningFailure(
                        "Finite authored branch " + logicalEdge.roadId()
                                + " has no complete bounded route from any of " + candidates.size()
                                + " inner candidates");
        return BranchResult.failed(failure);
    }

    /// Approximate cost, used only to order candidate parents.
    private static double terrainRank(RoadTerrainSampler terrain,
            AuthoredLocationSeedPlan.Site parent, AuthoredLocationSeedPlan.Site child) {
        // Straight-line length plus three penalties per sample: three times the height change from
        // the previous sample, 96 plus five per water depth on wet ground, and 256 on dry land
        // that is not traversable. Example: 100 blocks, 4 dry traversable samples each rising 2
        // gives 100 + 4 × 2 × 3 = 124.
        BlockPos from = AuthoredLocationSeedPlan.roadAnchor(parent);
        BlockPos to = AuthoredLocationSeedPlan.roadAnchor(child);
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double length = Math.hypot(dx, dz);
        // At least one step, so parent and child anchors on the same block still sample the end
        // point.
        int steps = Math.max(1, (int) Math.ceil(length / RANK_SAMPLE_SPACING));
        double penalty = 0.0;
        // Samples are taken at block centres, which is why 0.5 is added to both coordinates.
        double previousHeight = terrain.sample(from.getX() + 0.5, from.getZ() + 0.5).height();
        for (int step = 1; step <= steps; step++) {
            double t = step / (double) steps;
            RoadTerrainSampler.TerrainSample sample = terrain.sample(
                    from.getX() + 0.5 + dx * t, from.getZ() + 0.5 + dz * t);
            penalty += Math.abs(sample.height() - previousHeight) * 3.0;
            if (sample.wet()) {
                penalty += 96.0 + sample.waterDepth() * 5.0;
            } else if (!OwnedRoadFeasibility.spawnFrontage()
                    .isTraversableLand(sample.continentalness())) {
                penalty += 256.0;
            }
            previousHeight = sample.height();
        }
        return length + penalty;
    }

    private static List<RoadSegment> exactRoute(long seed, String roadId,
            RoadTerrainSampler terrain, AuthoredLocationSeedPlan.Site parent,
            AuthoredLocationSeedPlan.Site child) {
        // Anchors are placed at block centres at the sampled terrain height; the planner key joins
        // road id and parent id, so each parent attempt is planned under its own key.
        BlockPos first = AuthoredLocationSeedPlan.roadAnchor(parent);
        BlockPos second = AuthoredLocationSeedPlan.roadAnchor(child);
        RoadTerrainSampler.TerrainSample firstTerrain
                = terrain.sample(first.getX() + 0.5, first.getZ() + 0.5);
        RoadTerrainSampler.TerrainSample secondTerrain
                = terrain.sample(second.getX() + 0.5, second.getZ() + 0.5);
        OwnedRoadRoutePlanner.Plan plan = OwnedRoadRoutePlanner.plan(seed,
                roadId + ":" + parent.id(), terrain,
                new RoadPoint(first.getX() + 0.5, firstTerrain.height(), first.getZ() + 0.5),
                new RoadPoint(second.getX() + 0.5, secondTerrain.height(), second.getZ() + 0.5));
        // An incomplete plan yields an empty list, which callers read as this parent having no
        // usable route.
        if (!plan.complete()) {
            return List.of();
        }
        ArrayList<RoadSegment> result = new ArrayList<>();
        // Ordinals keep counting across legs, so they number the whole route from parent to child.
        int ordinal = 0;
        for (OwnedRoadRoutePlanner.RouteLeg leg : plan.legs()) {
            double length = Math.hypot(leg.to().x() - leg.from().x(),
                    leg.to().z() - leg.from().z());
            int steps = Math.max(1, (int) Math.ceil(length / SAMPLE_SPACING));
            RoadPoint previous = leg.from();
            for (int step = 1; step <= steps; step++) {
                double t = step / (double) steps;
                // Height is interpolated linearly along the leg, the same as x and z.
                RoadPoint current = new RoadPoint(
                        leg.from().x() + (leg.to().x() - leg.from().x()) * t,
                        leg.from().y() + (leg.to().y() - leg.from().y()) * t,
                        leg.from().z() + (leg.to().z() - leg.from().z()) * t);
                result.add(new RoadSegment(roadId, "REGIONAL", ordinal++, previous, current,
                        1.55, leg.passage()));
                previous = current;
            }
        }
        return publishableGeometry(roadId, terrain, List.copyOf(result));
    }

    /// Prefers smoothed geometry, falls back to the raw geometry, and returns an empty list
    /// when neither is buildable.
    static List<RoadSegment> publishableGeometry(String roadId, RoadTerrainSampler terrain,
            List<RoadSegment> rawGeometry) {
        // If smoothing returns nothing, the raw geometry is used. If the chosen geometry is not
        // buildable and differs from raw, raw is tried next. The result is empty when neither can
        // be built.
        List<RoadSegment> smoothed
                = OwnedRoadNetwork.smoothSurfaceGeometry(roadId, terrain, rawGeometry);
        List<RoadSegment> geometry = smoothed.isEmpty() ? rawGeometry : smoothed;
        if (OwnedRoadSurfaceFootprint.isBuildable(terrain, geometry)) {
            return List.copyOf(geometry);
        }
        if (!geometry.equals(rawGeometry)
                && OwnedRoadSurfaceFootprint.isBuildable(terrain, rawGeometry)) {
            return List.copyOf(rawGeometry);
        }
        return List.of();
    }

    /// Resolves one site's branch against an already accepted tree, trying the nearest external
    /// sites and the shelter in terrain-rank order. Returns null when no candidate fits.
    static CandidateBranch resolveCandidateBranch(long seed, RoadTerrainSampler terrain,
            Collection<AuthoredLocationSeedPlan.Site> resolvedSites,
            Collection<RoadSegment> acceptedTree,
            AuthoredLocationSeedPlan.Site child) {
        // Unlike planBranch, candidates come from the given sites with no radius order, no parent
        // needs its own branch, and a route must also keep clear of other sites' formations and
        // avoid unexpected contact with the accepted tree. It throws if the tree is null, holds a
        // null segment, or the sites have no shelter.
        if (acceptedTree == null || acceptedTree.stream().anyMatch(segment -> segment == null)) {
            throw new IllegalArgumentException("Accepted authored road tree must be present");
        }
        // Copied once, so every candidate's contact check runs against the same tree.
        List<RoadSegment> physicalTree = List.copyOf(acceptedTree);
        AuthoredLocationSeedPlan.Site shelter = resolvedSites.stream()
                .filter(AuthoredLocationSeedPlan::isShelter)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Candidate road resolution has no shelter"));
        List<AuthoredLocationSeedPlan.Site> external = resolvedSites.stream()
                .filter(site -> !AuthoredLocationSeedPlan.isShelter(site))
                .sorted(Comparator.comparingDouble(
                                (AuthoredLocationSeedPlan.Site candidate) ->
                                        horizontalDistance(
                                                AuthoredLocationSeedPlan.roadAnchor(candidate),
                                                AuthoredLocationSeedPlan.roadAnchor(child)))
                        .thenComparing(site -> site.id().toString()))
                .limit(MAXIMUM_PARENT_CANDIDATES)
                .toList();
        // The shelter goes in last and then takes part in the terrain ranking like any other
        // candidate.
        ArrayList<AuthoredLocationSeedPlan.Site> candidates = new ArrayList<>(external);
        candidates.add(shelter);
        candidates.sort(Comparator
                .comparingDouble((AuthoredLocationSeedPlan.Site candidate) ->
                        terrainRank(terrain, candidate, child))
                .thenComparing(site -> site.id().toString()));
        for (AuthoredLocationSeedPlan.Site parent : candidates) {
            List<RoadSegment> route = exactRoute(seed, roadId(child), terrain, parent, child);
            if (!route.isEmpty()
                    && withinLogicalEnvelope(route, parent, child)
                    && clearsOtherFormations(route, resolvedSites, parent.id(), child.id())
                    && OwnedRoadNetwork.unexpectedTreeContact(route, physicalTree).isEmpty()) {
                return new CandidateBranch(roadId(child), parent, route);
            }
        }
        return null;
    }

    /// The route's own endpoints are exempt; it must keep clear of every other site's formation.
    static boolean clearsOtherFormations(List<RoadSegment> route,
            Collection<AuthoredLocationSeedPlan.Site> sites, ResourceLocation parent,
            ResourceLocation child) {
        // Applies to every site except the two endpoints and to each formation they have; any
        // segment meeting a formation area, called with 12.0 as its margin, rejects the route. No
        // other sites means no conflict.
        return sites.stream()
                .filter(site -> !site.id().equals(parent) && !site.id().equals(child))
                .flatMap(site -> AuthoredLocationSeedPolicy.terrainFormation(site).stream())
                .noneMatch(formation -> route.stream()
                        .anyMatch(segment -> formation.area()
                                .intersects(segment, 12.0)));
    }

    static boolean isFiniteRoadId(String roadId) {
        // A null id is treated as not finite instead of throwing.
        return roadId != null && roadId.startsWith("owned:branch:");
    }

    /**
     * Each segment endpoint must lie within 368 blocks of the straight anchor segment. Squared
     * distances avoid square roots. Example: anchors (0,0) and (1000,0) with a point at (500,400)
     * give 160000 > 135424, so the route is rejected.
     */
    private static boolean withinLogicalEnvelope(List<RoadSegment> route,
            AuthoredLocationSeedPlan.Site parent, AuthoredLocationSeedPlan.Site child) {
        BlockPos from = AuthoredLocationSeedPlan.roadAnchor(parent);
        BlockPos to = AuthoredLocationSeedPlan.roadAnchor(child);
        double maximumDistanceSquared = QUERY_DETOUR_MARGIN * QUERY_DETOUR_MARGIN;
        return route.stream().allMatch(segment ->
                distanceSquaredToSegment(segment.from(), from, to) <= maximumDistanceSquared
                        && distanceSquaredToSegment(segment.to(), from, to)
                        <= maximumDistanceSquared);
    }

    /// Coarse test of every anchor line the edge may route along against the query rectangle
    /// widened by the detour margin.
    private static boolean coarseIntersects(AuthoredLocationSeedPlan.Snapshot plan, Edge edge,
            double minX, double minZ, double maxX, double maxZ) {
        // Without resolved parents the actual parent is unknown until planning, so every inner
        // candidate's anchor line is tested. Widening by the margin keeps any route accepted by
        // withinLogicalEnvelope that touches the query rectangle, because such a route never
        // strays more than the margin from its anchor line.
        BlockPos child = AuthoredLocationSeedPlan.roadAnchor(edge.second());
        List<AuthoredLocationSeedPlan.Site> parents = plan.hasResolvedBranches()
                ? List.of(edge.first()) : innerParents(plan, edge.second());
        return parents.stream().anyMatch(parent -> segmentIntersectsRectangle(
                AuthoredLocationSeedPlan.roadAnchor(parent), child,
                minX - QUERY_DETOUR_MARGIN, minZ - QUERY_DETOUR_MARGIN,
                maxX + QUERY_DETOUR_MARGIN, maxZ + QUERY_DETOUR_MARGIN));
    }

    /**
     * The point is projected onto the line and clamped to the segment; a segment of near-zero
     * length falls back to distance from its start. Example: (0,0)-(10,0) and point (15,3): t =
     * 1.5 clamps to 1, giving 5² + 3² = 34.
     */
    private static double distanceSquaredToSegment(RoadPoint point, BlockPos from, BlockPos to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double lengthSquared = dx * dx + dz * dz;
        if (lengthSquared <= 1.0e-8) {
            double px = point.x() - from.getX();
            double pz = point.z() - from.getZ();
            return px * px + pz * pz;
        }
        double t = ((point.x() - from.getX()) * dx + (point.z() - from.getZ()) * dz)
                / lengthSquared;
        t = Math.max(0.0, Math.min(1.0, t));
        double px = point.x() - (from.getX() + dx * t);
        double pz = point.z() - (from.getZ() + dz * t);
        return px * px + pz * pz;
    }

    /**
     * Each axis limits the segment's parameter to an interval inside [0,1], and the segment meets
     * the rectangle only if the x and z intervals overlap; a null interval means it misses.
     */
    private static boolean segmentIntersectsRectangle(BlockPos from, BlockPos to,
            double minX, double minZ, double maxX, double maxZ) {
        double[] xRange = axisParameterRange(from.getX(), to.getX() - from.getX(), minX, maxX);
        if (xRange == null) {
            return false;
        }
        double[] zRange = axisParameterRange(from.getZ(), to.getZ() - from.getZ(), minZ, maxZ);
        return zRange != null && Math.max(xRange[0], zRange[0]) <= Math.min(xRange[1], zRange[1]);
    }

    private static double[] axisParameterRange(double origin, double delta,
            double minimum, double maximum) {
        // A segment that does not move along this axis is inside the slab for its whole length or
        // not at all.
        if (Math.abs(delta) <= 1.0e-8) {
            return origin >= minimum && origin <= maximum ? new double[]{0.0, 1.0} : null;
        }
        // Dividing by delta and then taking min and max handles segments running in either
        // direction; when the slab lies outside [0,1] the lower bound exceeds the upper, and the
        // overlap test in the caller then fails.
        double first = (minimum - origin) / delta;
        double second = (maximum - origin) / delta;
        return new double[] { Math.max(0.0, Math.min(first, second)),
                Math.min(1.0, Math.max(first, second)) };
    }

    private static boolean intersects(RoadSegment segment, double minX, double minZ,
            double maxX, double maxZ) {
        // Inclusive bounding-box overlap, so a segment that only touches an edge still counts.
        return Math.max(segment.from().x(), segment.to().x()) >= minX
                && Math.min(segment.from().x(), segment.to().x()) <= maxX
                && Math.max(segment.from().z(), segment.to().z()) >= minZ
                && Math.min(segment.from().z(), segment.to().z()) <= maxZ;
    }

    private static double horizontalDistance(BlockPos first, BlockPos second) {
        return Math.hypot(second.getX() - first.getX(), second.getZ() - first.getZ());
    }

    /**
     * BRANCH is the only kind; every edge built here uses it.
     */
    enum EdgeKind { BRANCH }

    /**
     * first is the parent, either recorded or nominal, and second is the child that owns the road
     * id.
     */
    record Edge(String roadId, AuthoredLocationSeedPlan.Site first,
            AuthoredLocationSeedPlan.Site second, EdgeKind kind) {}

    /// A resolved branch for one site: its chosen parent and non-empty geometry.
    record CandidateBranch(String roadId, AuthoredLocationSeedPlan.Site parent,
            List<RoadSegment> segments) {
        CandidateBranch {
            // Rejects an empty segment list, so a candidate branch always carries geometry; the
            // list is then copied so it cannot change afterwards.
            if (roadId == null || parent == null || segments == null || segments.isEmpty()) {
                throw new IllegalArgumentException("Resolved candidate branch must be complete");
            }
            segments = List.copyOf(segments);
        }
    }

    private record EdgeKey(long seed, Map<ResourceLocation, AuthoredLocationSeedPlan.Site> sites,
            String roadId, long child) {
        /**
         * The site map is copied, so later changes to the caller's map cannot change this key's
         * equality or hash while it is cached.
         */
        private EdgeKey { sites = Map.copyOf(sites); }
    }

    private record BranchResult(List<RoadSegment> segments,
            AuthoredLocationSeedPlan.PlanningFailure failure) {
        private BranchResult {
            segments = List.copyOf(segments);
            // Parsed as (failure == null) == segments.isEmpty(): it throws when a result has
            // neither geometry nor a failure, or has both, so exactly one is present.
            if (failure == null == segments.isEmpty()) {
                throw new IllegalArgumentException("Authored branch result must contain either geometry or one failure");
            }
        }
        private static BranchResult accepted(List<RoadSegment> segments) {
            return new BranchResult(segments, null);
        }
        private static BranchResult failed(
                AuthoredLocationSeedPlan.PlanningFailure failure) {
            return new BranchResult(List.of(), failure);
        }
    }

    /// A single failed branch is recorded without discarding its neighbours.
    record BranchFailure(String roadId, ResourceLocation locationId,
            AuthoredLocationSeedPlan.PlanningFailure cause) {
        BranchFailure {
            // Rejects any missing part, so every recorded failure names its road, its location and
            // its cause.
            if (roadId == null || locationId == null || cause == null) {
                throw new IllegalArgumentException("Authored branch failure must be complete");
            }
        }
    }

    /// Geometry found in an area together with the branches that failed to plan there.
    record AreaResult(List<RoadSegment> segments, List<BranchFailure> terminalFailures) {
        AreaResult {
            // Both lists are copied, so later changes to the caller's lists cannot alter the
            // result.
            segments = List.copyOf(segments);
            terminalFailures = List.copyOf(terminalFailures);
        }

        /**
         * True only when no branch in the area failed; segments may still be empty.
         */
        boolean complete() {
            return terminalFailures.isEmpty();
        }

        List<RoadSegment> requireComplete() {
            // Only the first failure is reported; the others remain available through
            // terminalFailures.
            if (!terminalFailures.isEmpty()) {
                BranchFailure first = terminalFailures.getFirst();
                throw new AuthoredLocationSeedPlan.PlanningFailure(
                        "Authored road area contains terminal branch failure "
                                + first.roadId() + " for " + first.locationId() + ": "
                                + first.cause().getMessage());
            }
            return segments;
        }
    }
}
