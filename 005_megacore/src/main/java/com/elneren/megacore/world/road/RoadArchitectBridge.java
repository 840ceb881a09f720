/*
 * Connects authored overworld locations with routes computed by RoadArchitect's PathFinder,
 * keeping one State per ServerLevel in a static map. start runs once per level: it resolves the
 * authored sites, either plans a fresh network of nodes and edges or restores the saved one,
 * calculates every edge still marked NEW on a four-thread pool, attaches prepared location
 * approaches and posts RoadTerrainReadyEvent at each stage. Afterwards onTick keeps authored nodes
 * in step with the site snapshot and calculates one NEW edge at a time on the state's single
 * worker, publishing results on the tick thread. publish and index turn each finished route into
 * stored paths, builder segments, per-chunk road segments and tree corridors that the public
 * queries read.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.mixin.RoadArchitectNodeStorageAccessor;
import com.elneren.megacore.world.interest.WorldInterestPointRegistry;
import com.elneren.megacore.world.loading.WorldLoadProgress;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.oxcodsnet.roadarchitect.storage.EdgeStorage;
import net.oxcodsnet.roadarchitect.storage.NodeStorage;
import net.oxcodsnet.roadarchitect.storage.PathStorage;
import net.oxcodsnet.roadarchitect.storage.RoadBuilderStorage;
import net.oxcodsnet.roadarchitect.storage.RoadGraphState;
import net.oxcodsnet.roadarchitect.storage.components.Node;
import net.oxcodsnet.roadarchitect.util.KeyUtil;
import net.oxcodsnet.roadarchitect.util.PathFinder;

/**
 * Static-only entry point; all per-level data lives in the State objects held in STATES.
 */
public final class RoadArchitectBridge {
    /**
     * Road half-width in blocks, shared by chunk bucketing in queue, segment width in index and
     * walkway filtering of posts.
     */
    static final int HALF_WIDTH = WalkingRoadProfile.HALF_WIDTH;

    /**
     * One State per level; start inserts with putIfAbsent so a second start for the same level is
     * ignored, and clear empties the map so a later start can run again.
     */
    private static final Map<ServerLevel, State> STATES = new ConcurrentHashMap<>();

    private RoadArchitectBridge() {
    }

    /**
     * Road integration runs only in the overworld and only while OwnedRoadMode reports physical
     * roads as disabled; both public vegetation queries return false otherwise.
     */
    public static boolean enabled(ServerLevel level) {
        return !OwnedRoadMode.physicalRoadsEnabled()
                && level.dimension().equals(Level.OVERWORLD);
    }

    /**
     * Blocks the calling thread: it joins the site future, waits for every NEW edge to be
     * calculated and calculates prepared approaches synchronously, so the network is complete when
     * it returns. An exception from any route calculation propagates out of join and aborts start,
     * with the state already stored in STATES.
     */
    static void start(ServerLevel level, CompletableFuture<AuthoredLocationSeedPlan.SiteOnlyResolution> sites) {
        // The State is built before the duplicate check; only the first one stored for a level is
        // used.
        var state = new State(level);
        if (STATES.putIfAbsent(level, state) != null) {
            return;
        }
        var startedAt = System.nanoTime();
        // The same complete snapshot is handed to PreparedLocationWorldgen.prepare and later read
        // by planning through state.sites.
        state.sites = sites.join().requireCompleteSnapshot();
        PreparedLocationWorldgen.prepare(level, state.sites);
        var loading = WorldLoadProgress.session(level.getServer());
        if (loading != null) {
            loading.stage(WorldLoadProgress.Phase.ROADS, -1, "loading.megacore.topology");
        }
        // The first event carries no routes and a false flag, announcing the sites before any road
        // exists.
        NeoForge.EVENT_BUS.post(new RoadTerrainReadyEvent(level, state.sites, List.of(), List.of(), false));
        // A world counts as fresh only when nothing road-related has been saved and no game time
        // has passed; a saved topology version, node or path status, or a non-zero game time makes
        // this a restore.
        var fresh = state.sections.topologyVersion() == 0
                && state.graph.nodes().all().isEmpty()
                && state.paths.allStatuses().isEmpty() && level.getGameTime() == 0L;
        // On a fresh world the reported routes are straight sampled guide lines along a
        // provisional plan built without requireAll; a restored world reports its saved paths in
        // sorted key order.
        var service = fresh
                ? topologyGuides(planNewTopology(state, false))
                : state.paths.allStatuses().keySet().stream().sorted().map(state.paths::getPath).toList();
        // On a fresh world the guide lines also stand in for the physical runs, since no paving
        // sections exist yet.
        NeoForge.EVENT_BUS.post(new RoadTerrainReadyEvent(
                level, state.sites, service,
                fresh ? service : physicalRuns(state), RoadTerrainReadyEvent.Stage.LOCATIONS));
        // A saved topology is checked before use: recoverPendingAuthoredApproaches returns 0 when
        // it validates, reattaches stranded approach nodes when it does not, and rethrows when
        // nothing can be reattached, which aborts start.
        if (state.sections.topologyVersion() != 0) {
            var recovered = recoverPendingAuthoredApproaches(
                    state.graph.nodes(), state.graph.edges(), state.paths,
                    authoredRoadDestinations().stream()
                            .map(definition -> "megacore:authored/" + definition.id())
                            .collect(java.util.stream.Collectors.toSet()));
            if (recovered > 0) {
                state.graph.setDirty();
                MegaCore.LOGGER.info("ROAD_CONNECTION_RECOVERY reconnectedPendingApproaches={}", recovered);
            }
        }
        // Rebuilds posts, per-chunk road segments and tree corridors for every saved path, because
        // those indexes live only in memory.
        state.paths.allStatuses().keySet().forEach(key -> index(state, key));
        // The topology is planned a second time here with requireAll, so every catalogue road
        // destination must now have an approach; the earlier plan only fed the guide event.
        if (fresh) {
            createNewTopology(state);
        }
        // Once a topology version exists, the route envelopes are rebuilt from the current graph;
        // without one the legacy path adds authored nodes through the unfrozen attachment.
        if (state.sections.topologyVersion() != 0) {
            restoreTopologyEnvelope(state);
        } else {
            addAuthoredNodes(state);
        }
        // Only edges still marked NEW are calculated; publish sets SUCCESS, so on a restored world
        // finished edges are not planned again.
        var work = state.graph.edges().allWithStatus().entrySet().stream()
                .filter(entry -> entry.getValue() == EdgeStorage.Status.NEW).toList();
        // The progress stage is sized by the number of NEW edges, and each edge key is reported as
        // completed or failed when its future finishes.
        var progress = loading == null ? null
                : loading.stage(WorldLoadProgress.Phase.ROADS, work.size(), "loading.megacore.routes");
        // try-with-resources closes the pool, which waits for submitted tasks; all futures are
        // already joined inside the block.
        try (var planners = Executors.newFixedThreadPool(4)) {
            var futures = new ArrayList<CompletableFuture<Calculated>>();
            for (var entry : work) {
                var ids = KeyUtil.parseEdgeKey(entry.getKey());
                var from = state.graph.nodes().all().get(ids[0]);
                var to = state.graph.nodes().all().get(ids[1]);
                // whenComplete only reports progress and passes the result or failure through
                // unchanged.
                futures.add(CompletableFuture.supplyAsync(() -> calculate(state, from, to), planners)
                        .whenComplete((result, failure) -> {
                    if (progress != null) {
                        if (failure == null) {
                            progress.completed(entry.getKey());
                        } else {
                            progress.failed(entry.getKey());
                        }
                    }
                }));
            }
            // Every future is joined before anything is published, so one failed edge throws here
            // and none of this batch is published; results are published in work-list order, not
            // completion order.
            var publicationReady = futures.stream()
                    .map(CompletableFuture::join)
                    .toList();
            for (var result : publicationReady) {
                publish(state, result);
            }
        }
        // Prepared location approaches are attached after the bulk batch, and the NEW edges they
        // add are calculated synchronously inside connectPreparedApproaches.
        connectPreparedApproaches(state);
        if (loading != null) {
            loading.stage(WorldLoadProgress.Phase.ROADS, -1, "loading.megacore.road_approaches");
        }
        // The final event carries every stored path in sorted key order with its physical runs and
        // a true flag.
        NeoForge.EVENT_BUS.post(new RoadTerrainReadyEvent(
                level, state.sites,
                state.paths.allStatuses().keySet().stream().sorted()
                        .map(state.paths::getPath).toList(),
                physicalRuns(state), true));
        // Moves the load screen to the spawn phase once roads are done.
        if (loading != null) {
            loading.stage(WorldLoadProgress.Phase.SPAWN, -1, "loading.megacore.spawn");
        }
        // durationMs is integer division of nanoseconds, e.g. 2_500_000_000 ns logs as 2500.
        MegaCore.LOGGER.info("ROAD_WORLD_PLAN ready sites={} routes={} durationMs={}",
                authoredRoadDestinations().size(), state.paths.allStatuses().size(),
                (System.nanoTime() - startedAt) / 1_000_000L);
    }

    /**
     * Used by queries that need start to have run for the level; throws instead of returning null.
     */
    static State ready(ServerLevel level) {
        var state = STATES.get(level);
        if (state == null) {
            throw new IllegalStateException("RoadArchitect level was not initialized before FEATURES");
        }
        return state;
    }

    /**
     * Each authored road destination with a prepared plan gets an approach node on the block below
     * its APPROACH anchor; destinations without a prepared plan are skipped.
     */
    private static void connectPreparedApproaches(State state) {
        for (var definition : authoredRoadDestinations()) {
            var prepared = PreparedLocationWorldgen.plan(state.level, definition.id());
            if (prepared.isEmpty()) {
                continue;
            }
            var firmAsphalt = prepared.orElseThrow().anchors().get(LocationAnchorRole.APPROACH).below();
            // With a saved topology the attachment is frozen and validated through
            // AuthoredRoadTopology; otherwise the legacy attachment links the node without
            // validation.
            var node = state.sections.topologyVersion() != 0
                    ? attachAuthoredApproach(
                    state.graph.nodes(), state.graph.edges(), definition.id(), firmAsphalt)
                    : attachLegacyAuthoredApproach(
                    state.graph.nodes(), state.graph.edges(), definition.id(), firmAsphalt);
            state.graph.setDirty();
            // Attaching may add an edge, so the envelopes are rebuilt before it is calculated;
            // calculate reads state.envelopes for its corridor check.
            if (state.sections.topologyVersion() != 0) {
                restoreTopologyEnvelope(state);
            }
            // Only edges of this node that are still NEW are calculated, on the calling thread,
            // with the peer as start and the approach node as goal.
            for (var peer : state.graph.edges().neighbors(node.id())) {
                var edge = KeyUtil.edgeKey(node.id(), peer);
                if (state.graph.edges().allWithStatus().get(edge) == EdgeStorage.Status.NEW) {
                    publish(state, calculate(state, state.graph.nodes().all().get(peer), node));
                }
            }
        }
        // Protection is refreshed once at the end, so later planning and vegetation queries see
        // current authority records and sites.
        updateProtection(state);
    }

    /**
     * Sorting by id string gives a deterministic order for attachment, the requireAll check and
     * logging.
     */
    private static List<AuthoredLocationDefinition> authoredRoadDestinations() {
        return AuthoredLocationCatalog.all().stream()
                .filter(RoadArchitectBridge::roadDestination)
                .sorted(java.util.Comparator.comparing(definition -> definition.id().toString()))
                .toList();
    }

    /**
     * A destination needs an overland approach and must belong to the overworld.
     */
    static boolean roadDestination(AuthoredLocationDefinition definition) {
        return definition.hasOverlandApproach()
                && definition.dimension().equals(Level.OVERWORLD.location());
    }

    /**
     * Frozen variant: the saved topology and the proposed edge must pass
     * AuthoredRoadTopology.validate.
     */
    static Node attachAuthoredApproach(NodeStorage nodes, EdgeStorage edges,
                                       ResourceLocation destination, BlockPos firmAsphalt) {
        return attachAuthoredApproach(nodes, edges, destination, firmAsphalt, true);
    }

    /**
     * Legacy variant used before a topology exists: links the node to its chosen parent without
     * validation.
     */
    static Node attachLegacyAuthoredApproach(NodeStorage nodes, EdgeStorage edges,
                                             ResourceLocation destination, BlockPos firmAsphalt) {
        return attachAuthoredApproach(nodes, edges, destination, firmAsphalt, false);
    }

    /**
     * Returns the node of type megacore:authored/<destination>, creating it if needed and linking
     * it to one parent. Calling it again returns a linked node as it is, and a saved node at a
     * different position throws rather than moving.
     */
    private static Node attachAuthoredApproach(NodeStorage nodes, EdgeStorage edges,
                                               ResourceLocation destination, BlockPos firmAsphalt,
                                               boolean frozenTopology) {
        var type = "megacore:authored/" + destination;
        var existing = nodes.all().values().stream()
                .filter(candidate -> candidate.type().equals(type))
                .findFirst().orElse(null);
        if (existing != null && !existing.pos().equals(firmAsphalt)) {
            throw new IllegalStateException("Saved road approach moved: " + destination);
        }
        var edgeList = topologyEdges(edges);
        if (existing != null && !edges.neighbors(existing.id()).isEmpty()) {
            if (frozenTopology) {
                AuthoredRoadTopology.validate(topology(nodes.all(), edgeList));
            }
            return existing;
        }
        // A missing node is represented by a provisional Node with a pending/ id used only for the
        // topology calculation; the stored node gets its id from NodeStorage.add.
        var candidate = existing == null
                ? new Node("pending/" + destination, firmAsphalt, type)
                : existing;
        // The candidate is removed from the component so it cannot be chosen as its own parent.
        var component = new HashMap<>(nodes.all());
        component.remove(candidate.id());
        // The first node of an empty graph has nothing to connect to, so it is stored alone with
        // no edge.
        if (component.isEmpty() && edgeList.isEmpty()) {
            return existing == null ? nodes.add(firmAsphalt, type) : existing;
        }

        // The parent is found before the node is stored, so a failure to find an admissible
        // connection leaves storage unchanged.
        var parent = authoredParent(component, edgeList, candidate, frozenTopology);
        var node = existing == null ? nodes.add(firmAsphalt, type) : existing;
        edges.add(parent, node);
        return node;
    }

    /**
     * Picks the existing node the candidate connects to. With frozenTopology the network must
     * validate both before and after adding the candidate's edge, so a change that breaks the
     * topology rules throws IllegalStateException.
     */
    private static Node authoredParent(
            Map<String, Node> component,
            List<AuthoredRoadTopology.Edge> edges,
            Node candidate,
            boolean frozenTopology) {
        var existingTopology = topology(component, edges);
        if (frozenTopology) {
            AuthoredRoadTopology.validate(existingTopology);
        }
        var candidatePoint = new AuthoredRoadTopology.Point(
                candidate.id(), candidate.pos().getX(), candidate.pos().getZ());
        // The comparator handed to nearestConnection orders points by node type, then x, z and id,
        // a total order over distinct ids, so the same graph yields the same parent.
        var parent = AuthoredRoadTopology.nearestConnection(
                        existingTopology.points(), edges, candidatePoint,
                        java.util.Comparator.comparing(
                                        (AuthoredRoadTopology.Point point) ->
                                                component.get(point.id()).type())
                                .thenComparingInt(AuthoredRoadTopology.Point::x)
                                .thenComparingInt(AuthoredRoadTopology.Point::z)
                                .thenComparing(AuthoredRoadTopology.Point::id))
                .orElseThrow(() -> new IllegalStateException(
                        "No admissible existing road connection for authored approach: "
                                + candidate.type()));
        if (frozenTopology) {
            var proposedNodes = new HashMap<>(component);
            proposedNodes.put(candidate.id(), candidate);
            var proposedEdges = new ArrayList<>(edges);
            proposedEdges.add(new AuthoredRoadTopology.Edge(parent.id(), candidate.id()));
            AuthoredRoadTopology.validate(topology(proposedNodes, proposedEdges));
        }
        // Maps the chosen point back to its stored Node through the id.
        return component.get(parent.id());
    }

    /**
     * When the saved topology fails validation, reattaches authored approach
     * nodes that have at most one neighbour and no calculated route to the
     * nearest admissible node of the remaining network. Rethrows the validation
     * failure when no such node exists.
     */
    static int recoverPendingAuthoredApproaches(
            NodeStorage nodes,
            EdgeStorage edges,
            PathStorage paths,
            Set<String> authoredTypes) {
        var edgeList = topologyEdges(edges);
        try {
            AuthoredRoadTopology.validate(topology(nodes.all(), edgeList));
            return 0;
        } catch (IllegalStateException failure) {
            // A node is pending when it is an authored approach with at most one edge, every
            // stored path naming it is empty, and each of its edges is still NEW with no path;
            // rewiring such a node discards no calculated road.
            var pending = nodes.all().values().stream()
                    .filter(node -> authoredTypes.contains(node.type()))
                    .filter(node -> edges.neighbors(node.id()).size() <= 1)
                    .filter(node -> paths.allStatuses().keySet().stream()
                            .filter(key -> java.util.Arrays.asList(KeyUtil.parsePathKey(key))
                                    .contains(node.id()))
                            .allMatch(key -> paths.getPath(key).isEmpty()))
                    .filter(node -> edges.neighbors(node.id()).stream().allMatch(peer ->
                            edges.getStatus(KeyUtil.edgeKey(node.id(), peer))
                                    == EdgeStorage.Status.NEW
                                    && paths.getPath(node.id(), peer).isEmpty()))
                    .sorted(java.util.Comparator.comparing(Node::type).thenComparing(Node::id))
                    .toList();
            // With nothing to reattach, the failure has another cause, so the original exception
            // is rethrown.
            if (pending.isEmpty()) {
                throw failure;
            }

            // The core is the network without pending nodes and their edges; it must validate on
            // its own, otherwise the validation below throws.
            var core = new HashMap<>(nodes.all());
            pending.forEach(node -> core.remove(node.id()));
            var coreEdges = new ArrayList<AuthoredRoadTopology.Edge>(edgeList.stream()
                    .filter(edge -> core.containsKey(edge.a()) && core.containsKey(edge.b()))
                    .toList());
            AuthoredRoadTopology.validate(topology(core, coreEdges));

            // Pending nodes are attached in type-then-id order, each joining core right after, so
            // a later one may choose an earlier one as parent. Example: pending A then B; A links
            // into the core, then B may link to A if A is its chosen connection.
            var parents = new LinkedHashMap<Node, Node>();
            for (var node : pending) {
                var parent = authoredParent(core, coreEdges, node, true);
                parents.put(node, parent);
                core.put(node.id(), node);
                coreEdges.add(new AuthoredRoadTopology.Edge(node.id(), parent.id()));
            }
            // Storage changes happen only after every parent has been found, so a failure in
            // authoredParent leaves the edges untouched.
            for (var entry : parents.entrySet()) {
                var node = entry.getKey();
                // Iterates over a copy so removing edges cannot change the set being walked; old
                // edges are dropped before the single new parent edge is added.
                for (var peer : java.util.Set.copyOf(edges.neighbors(node.id()))) {
                    edges.remove(KeyUtil.edgeKey(node.id(), peer));
                }
                edges.add(entry.getValue(), node);
            }
            return parents.size();
        }
    }

    /**
     * Converts stored edges to topology edges; toList returns an unmodifiable list, so callers
     * that add edges copy it first.
     */
    private static List<AuthoredRoadTopology.Edge> topologyEdges(EdgeStorage edges) {
        return edges.all().values().stream()
                .map(edge -> new AuthoredRoadTopology.Edge(edge.nodeA(), edge.nodeB()))
                .toList();
    }

    /**
     * Builds a topology plan from nodes keyed by id, using only x and z; the TreeMap keeps points
     * in id order. The site count is the number of authored approach nodes, and the last value,
     * which createNewTopology logs as cycles, is edges minus points plus one: 5 points with 4
     * edges give 0, 5 points with 6 edges give 2.
     */
    private static AuthoredRoadTopology.Plan topology(
            Map<String, Node> nodes, List<AuthoredRoadTopology.Edge> edges) {
        Map<String, AuthoredRoadTopology.Point> points = new TreeMap<>();
        nodes.forEach((id, node) -> points.put(
                id, new AuthoredRoadTopology.Point(id, node.pos().getX(), node.pos().getZ())));
        return new AuthoredRoadTopology.Plan(
                points, edges,
                (int) nodes.values().stream()
                        .filter(node -> node.type().startsWith("megacore:authored/")).count(),
                edges.size() - points.size() + 1);
    }

    /**
     * Concatenates the physical runs of every stored path in sorted key order into an immutable
     * list.
     */
    private static List<List<BlockPos>> physicalRuns(State state) {
        var runs = new ArrayList<List<BlockPos>>();
        for (var key : state.paths.allStatuses().keySet().stream().sorted().toList()) {
            runs.addAll(RoadTerrainReadyEvent.physicalRuns(
                    state.paths.getPath(key), state.sections.get(key)));
        }
        return List.copyOf(runs);
    }

    /**
     * Sets closed on every state first, so a running calculation cancels at its next path-finder
     * call, then shuts each worker down and waits for it.
     */
    static void stop() {
        STATES.values().forEach(state -> state.closed = true);
        STATES.values().forEach(state -> {
            state.worker.shutdownNow();
            var interrupted = false;
            // Keeps waiting in one-second slices until the worker terminates, even when this
            // thread is interrupted; the interrupt is remembered and restored afterwards.
            while (!state.worker.isTerminated()) {
                try {
                    state.worker.awaitTermination(1L, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Removing the states after stop lets start initialize the same levels again.
     */
    static void clear() {
        stop();
        STATES.clear();
    }

    /**
     * False for a level without a state; otherwise the section storage's player column tracking
     * decides.
     */
    public static boolean playerChangedColumn(ServerLevel level, BlockPos position) {
        var state = STATES.get(level);
        return state != null && state.sections.playerColumn(position.getX(), position.getZ());
    }

    /**
     * Only asserts that start has already run for the level.
     */
    public static void computePaths(ServerLevel level) {
        ready(level);
    }

    /**
     * Runs each server tick for the overworld state between start and stop: keeps authored nodes
     * current, collects a finished calculation and keeps at most one calculation in flight on the
     * worker.
     */
    static void onTick(ServerTickEvent.Post event) {
        var state = STATES.get(event.getServer().overworld());
        if (state == null || state.closed) {
            return;
        }
        // A different snapshot, compared by identity, replaces the current one and triggers node
        // updates at once.
        var authoredSites = AuthoredLocationSeedPlan.availableSites(
                state.level.getSeed(), state.origin, state.terrain);
        if (authoredSites.isPresent() && state.sites != authoredSites.get()) {
            state.sites = authoredSites.get();
            addAuthoredNodes(state);
        }
        // Every 20 game ticks authored nodes are reconciled again; addAuthoredNodes returns early
        // once a topology version exists.
        if (state.sites != null && state.level.getGameTime() % 20L == 0L) {
            addAuthoredNodes(state);
        }
        // calculation and calculatingEdge are read and cleared only here on the tick thread.
        if (state.calculation != null && state.calculation.isDone()) {
            try {
                var calculated = state.calculation.join();
                var liveFrom = state.graph.nodes().all().get(calculated.from().id());
                var liveTo = state.graph.nodes().all().get(calculated.to().id());
                // The result is published only if both endpoint nodes still equal the ones it was
                // calculated for; if moveNode replaced one meanwhile, the result is dropped and
                // the edge, reset to NEW, is scheduled again.
                if (calculated.from().equals(liveFrom) && calculated.to().equals(liveTo)) {
                    publish(state, calculated);
                }
            } catch (CompletionException failure) {
                // A failed calculation marks its edge FAILURE, so scheduleNext, which picks only
                // NEW edges, skips it unless moveNode resets it; Errors are rethrown after the
                // edge is marked.
                MegaCore.LOGGER.error("Road calculation failed for {}", state.calculatingEdge, failure.getCause());
                state.graph.edges().setStatus(state.calculatingEdge, EdgeStorage.Status.FAILURE);
                state.graph.setDirty();
                if (failure.getCause() instanceof Error error) {
                    throw error;
                }
            }
            // Cleared whether the result was published, dropped or failed, so scheduleNext below
            // can start the next edge in the same tick.
            state.calculation = null;
            state.calculatingEdge = null;
        }
        if (state.calculation == null) {
            scheduleNext(state);
        }
    }

    /**
     * Legacy reconciliation that runs only without a topology version: places or moves each
     * authored site's approach node and links new ones into the network.
     */
    private static void addAuthoredNodes(State state) {
        if (state.sections.topologyVersion() != 0) {
            // A saved topology is frozen; authored nodes are only added before it exists.
            return;
        }
        var snapshot = state.sites;
        // Sites are handled from smallest radius to largest, ties broken by id.
        var sites = snapshot.sites().values().stream()
                .sorted(java.util.Comparator.comparingDouble(AuthoredLocationSeedPlan.Site::radius)
                        .thenComparing(site -> site.id().toString()))
                .toList();
        // Approach positions, one block below the approach, come from interest points and then
        // prepared plans; a prepared plan overwrites an interest point with the same id.
        Map<net.minecraft.resources.ResourceLocation, BlockPos> prepared = new HashMap<>();
        WorldInterestPointRegistry.overworldPoints(state.level.getServer())
                .forEach(point -> prepared.put(point.id(), point.approach().below()));
        snapshot.sites().keySet().forEach(id -> PreparedLocationWorldgen.plan(state.level, id)
                .ifPresent(plan -> prepared.put(id,
                        plan.anchors().get(LocationAnchorRole.APPROACH).below())));
        for (var site : sites) {
            if (AuthoredLocationSeedPolicy.requiresPreparedGeometry(site.id())
                    && !prepared.containsKey(site.id())) {
                // Sites that need prepared geometry wait until it exists.
                continue;
            }
            var type = "megacore:authored/" + site.id();
            // Without prepared geometry the approach comes from the seed plan's terrain estimate.
            var firmAsphalt = prepared.containsKey(site.id())
                    ? prepared.get(site.id())
                    : AuthoredLocationSeedPlan.roadApproach(site, state.terrain).below();
            var existing = state.graph.nodes().all().values().stream()
                    .filter(node -> node.type().equals(type)).findFirst().orElse(null);
            if (existing != null && !existing.pos().equals(firmAsphalt)) {
                // Move the node and reset its incident routes so they are recalculated.
                moveNode(state, existing, firmAsphalt);
            }
            // A node that already has edges is returned unchanged; a new or unlinked node gets an
            // edge to its chosen parent.
            attachLegacyAuthoredApproach(
                    state.graph.nodes(), state.graph.edges(), site.id(), firmAsphalt);
        }
        state.graph.setDirty();
        updateProtection(state);
    }

    /**
     * Snapshots the authored location margins once and exposes them, together
     * with player columns and seed-plan sites, as a column predicate for route
     * planning.
     */
    private static void updateProtection(State state) {
        // Authority records are read once here; later changes only take effect when
        // updateProtection runs again.
        var authority = AuthoredLocationAuthority.snapshot(state.level.getServer());
        var terminals = AuthoredRoadTerminalFootprints.capture(
                authority.records(), state.level.dimension().location());
        var structures = authority.records().stream()
                .filter(record -> record.dimension().equals(state.level.dimension().location()))
                .flatMap(record -> record.structureBounds().stream())
                .toList();
        // The predicate captures the current snapshot, so a later change to state.sites is seen
        // only after another call; the volatile write makes the new predicate visible to worker
        // threads.
        var localSites = state.sites;
        // Structure bounds are inclusive at both ends in x and z.
        state.protectedColumn = (x, z) -> state.sections.playerColumn(x, z)
                || AuthoredLocationSeedPlan.protectsRoadColumn(localSites, x, z)
                || terminals.protects(x, z)
                || structures.stream().anyMatch(bounds
                -> x >= bounds.minX() && x <= bounds.maxX()
                && z >= bounds.minZ() && z <= bounds.maxZ());
    }

    /**
     * Approach block positions keyed by point id, together with the topology planned over them.
     */
    private record PlannedTopology(
            Map<String, BlockPos> approaches,
            AuthoredRoadTopology.Plan topology) {
    }

    /**
     * Plans the road network over all known approaches; prepared location
     * anchors take precedence over seed-plan estimates. With `requireAll`, every
     * road destination in the catalogue must have an approach.
     */
    private static PlannedTopology planNewTopology(State state, boolean requireAll) {
        // Protection is refreshed first because the admissibility predicate below reads
        // state.protectedColumn.
        updateProtection(state);
        Map<String, BlockPos> approaches = new HashMap<>();
        // Interest point approaches matter only for ids that also reach pointIds.
        WorldInterestPointRegistry.overworldPoints(state.level.getServer())
                .forEach(point -> approaches.put(
                        point.id().toString(), point.approach().below()));
        for (var site : state.sites.sites().values()) {
            var prepared = PreparedLocationWorldgen.plan(state.level, site.id());
            // Sites whose policy demands prepared geometry must already have a prepared plan.
            if (AuthoredLocationSeedPolicy.requiresPreparedGeometry(site.id()) && prepared.isEmpty()) {
                throw new IllegalStateException("Missing mandatory road approach: " + site.id());
            }
            prepared.ifPresent(plan -> approaches.put(
                    site.id().toString(),
                    plan.anchors().get(LocationAnchorRole.APPROACH).below()));
            // putIfAbsent keeps a prepared or interest point approach and only falls back to the
            // seed estimate.
            approaches.putIfAbsent(
                    site.id().toString(),
                    AuthoredLocationSeedPlan.roadApproach(site, state.terrain).below());
        }
        // The TreeSet hands the planner its points in id order.
        var pointIds = new TreeSet<String>();
        state.sites.sites().keySet().forEach(id -> pointIds.add(id.toString()));
        // Each catalogue destination must have a prepared plan or already be a site; its prepared
        // anchor overrides earlier values.
        if (requireAll) {
            for (var definition : authoredRoadDestinations()) {
                var prepared = PreparedLocationWorldgen.plan(state.level, definition.id());
                if (prepared.isEmpty() && !pointIds.contains(definition.id().toString())) {
                    throw new IllegalStateException(
                            "Complete world plan lacks required road approach: " + definition.id());
                }
                prepared.ifPresent(plan -> approaches.put(
                        definition.id().toString(),
                        plan.anchors().get(LocationAnchorRole.APPROACH).below()));
                pointIds.add(definition.id().toString());
            }
        }

        // Every id in pointIds has an approach here, since each site receives one and each added
        // destination is a site or has a prepared anchor.
        var topology = AuthoredRoadTopology.plan(
                pointIds.stream().map(id -> {
                    var approach = approaches.get(id);
                    return new AuthoredRoadTopology.Point(
                            id, approach.getX(), approach.getZ());
                }).toList(),
                point -> {
                    // Admissibility predicate for points: any protected column within 24 blocks in
                    // x and z, a 49 by 49 square centred on the point, rejects it.
                    var blocked = false;
                    // The inner loop breaks on the first hit and the outer condition tests
                    // blocked, so the scan ends at the first protected column.
                    for (int ox = -24; ox <= 24 && !blocked; ox++) {
                        for (int oz = -24;
                             oz <= 24;
                             oz++) {
                            if (state.protectedColumn.test(
                                    point.x() + ox, point.z() + oz)) {
                                blocked = true;
                                break;
                            }
                        }
                    }
                    if (blocked) {
                        return false;
                    }
                    // The point and its surroundings on a 3x3 grid must be dry ground.
                    for (var ox : new int[] {-16, 0, 16}) {
                        // Nine samples at offsets -16, 0 and 16 on each axis; around (100, 200)
                        // they span (84, 184) to (116, 216).
                        for (var oz : new int[] {-16, 0, 16}) {
                            if (!state.terrain.isDryStructureSite(
                                    point.x() + ox, point.z() + oz)) {
                                return false;
                            }
                        }
                    }
                    return true;
                });
        return new PlannedTopology(Map.copyOf(approaches), topology);
    }

    /**
     * Turns each planned edge into a straight polyline sampled at most 16 blocks apart with y
     * fixed at 0. Example: a distance of 40 gives ceil(2.5) = 3 segments and samples at fractions
     * 0, 1/3, 2/3 and 1; coincident endpoints still give one segment and two samples.
     */
    private static List<List<BlockPos>> topologyGuides(PlannedTopology planned) {
        var guides = new ArrayList<List<BlockPos>>();
        for (var edge : planned.topology().edges()) {
            var a = planned.topology().points().get(edge.a());
            var b = planned.topology().points().get(edge.b());
            int segments = Math.max(1, (int) Math.ceil(AuthoredRoadTopology.distance(a, b) / 16.0));
            var samples = new ArrayList<BlockPos>();
            for (int index = 0; index <= segments; index++) {
                double fraction = index / (double) segments;
                samples.add(new BlockPos(
                        (int) Math.round(a.x() + (b.x() - a.x()) * fraction),
                        0,
                        (int) Math.round(a.z() + (b.z() - a.z()) * fraction)));
            }
            guides.add(List.copyOf(samples));
        }
        return List.copyOf(guides);
    }

    /**
     * Stores the plan as graph nodes and edges and marks the topology; start calls it only on a
     * fresh world.
     */
    private static void createNewTopology(State state) {
        var planned = planNewTopology(state, true);
        var plan = planned.topology();
        var approaches = planned.approaches();

        Map<String, Node> nodes = new HashMap<>();
        for (var point : plan.points().values()) {
            // Points without an approach are junctions placed at terrain height.
            var approach = approaches.get(point.id());
            var virtual = approach == null;
            // Junctions take y from the terrain sampler's height truncated to int, while
            // approaches keep their stored positions.
            var pos = virtual
                    ? new BlockPos(point.x(), (int) state.terrain.sample(
                            point.x(), point.z()).height(), point.z())
                    : approach;
            var type = virtual
                    ? "megacore:road_junction"
                    : "megacore:authored/" + point.id();
            // Keyed by plan point id so edges can be resolved to the stored nodes, whose ids come
            // from NodeStorage.
            nodes.put(point.id(), state.graph.nodes().add(pos, type));
        }
        for (var edge : plan.edges()) {
            state.graph.edges().add(nodes.get(edge.a()), nodes.get(edge.b()));
        }
        state.sections.markTopology();
        state.graph.setDirty();
        // Counts destinations without an initial overland approach for logging only.
        var terrainDependent = authoredRoadDestinations().stream()
                .filter(definition -> !definition.hasInitialOverlandApproach())
                .count();
        MegaCore.LOGGER.info("ROAD_INVENTORY complete destinations={} "
                        + "terrainDependent={} candidateGuidesSaved=false",
                plan.sites(), terrainDependent);
        // Junctions are points minus authored sites; maxDegree is 0 for an empty plan.
        MegaCore.LOGGER.info(
                "ROAD_TOPOLOGY ready sites={} junctions={} edges={} cycles={} maxDegree={}",
                plan.sites(), plan.points().size() - plan.sites(), plan.edges().size(),
                plan.shortcuts(),
                plan.points().keySet().stream().mapToInt(plan::degree).max().orElse(0));
    }

    /**
     * Rebuilds route envelopes from the current graph and refreshes protection; start and
     * connectPreparedApproaches call it after topology changes, since calculate checks routes
     * against these envelopes.
     */
    private static void restoreTopologyEnvelope(State state) {
        state.envelopes = new RoadRouteEnvelope(topology(
                state.graph.nodes().all(), topologyEdges(state.graph.edges())));
        updateProtection(state);
    }

    /**
     * Chooses the NEW edge closest to the shared spawn or any player, ties by key, and starts it
     * on the worker.
     */
    private static void scheduleNext(State state) {
        var entry = state.graph.edges().allWithStatus().entrySet().stream()
                .filter(candidate -> candidate.getValue() == EdgeStorage.Status.NEW)
                .min(java.util.Comparator.comparingDouble(
                                (Map.Entry<String, EdgeStorage.Status> edge) -> priority(state, edge.getKey()))
                        .thenComparing(Map.Entry::getKey))
                .orElse(null);
        if (entry != null) {
            String[] ids = KeyUtil.parseEdgeKey(entry.getKey());
            // Edge keys must parse to two ids naming stored nodes; anything else throws on the
            // tick thread.
            if (ids.length != 2) {
                throw new IllegalStateException("Invalid native edge " + entry.getKey());
            }
            Node from = state.graph.nodes().all().get(ids[0]);
            Node to = state.graph.nodes().all().get(ids[1]);
            if (from == null || to == null) {
                throw new IllegalStateException("Native edge references missing node " + entry.getKey());
            }
            state.calculatingEdge = entry.getKey();
            // Route planning runs on the worker thread; onTick publishes the finished result.
            state.calculation = CompletableFuture.supplyAsync(
                    () -> calculate(state, from, to), state.worker);
        }
    }

    /**
     * Plans one edge on the start pool, the state worker or the caller of
     * connectPreparedApproaches. Throws CancellationException once the state is closed and
     * IllegalStateException when the route leaves its envelope; returns the endpoint snapshots
     * with the plan so onTick can detect stale results.
     */
    private static Calculated calculate(State state, Node from, Node to) {
        var started = System.nanoTime();
        // A fresh PathFinder is built for each calculation.
        var path = new PathFinder(state.graph.nodes(), state.level, 2048);
        var envelope = state.envelopes == null ? null
                : state.envelopes.forEdge(from.id(), to.id());
        // When the topology has an envelope for this edge, the path finder gets it through the
        // mixin interface.
        if (envelope != null) {
            ((RoadPathEnvelopeAccess) path).megacore$setEnvelope(envelope);
        }
        // The first lambda wraps path finding with a closed check so stop cancels at the next
        // call; the second supplies terrain height as an int.
        var plan = new SectionedRoadPlanner(
                (start, goal) -> {
                    if (state.closed) {
                        throw new CancellationException("Server stopping");
                    }
                    return path.findPath(start, goal);
                },
                (x, z) -> (int) state.terrain.sample(x, z).height()).plan(from.pos(), to.pos());
        // Every point must lie within the envelope with a margin of 6.0; otherwise the route is
        // rejected and the edge fails.
        if (envelope != null && plan.points().stream().anyMatch(
                point -> !envelope.allows(point.getX(), point.getZ(), 6.0))) {
            throw new IllegalStateException("Native route escaped its accepted network corridor: "
                    + from.type() + " -> " + to.type());
        }
        var shore = RoadTrailDetails.shoreDeck(
                plan.points(), plan.physical(), state.terrain);
        // Timing is logged only when the system property megacore.roadTiming is true.
        if (Boolean.getBoolean("megacore.roadTiming")) {
            MegaCore.LOGGER.info("ROAD_TIMING route={} points={} durationMs={}",
                    KeyUtil.pathKey(from.id(), to.id()),
                    plan.points().size(), (System.nanoTime() - started) / 1_000_000L);
        }
        return new Calculated(from, to, plan, shore);
    }

    /**
     * Smaller runs sooner: the squared distance from the nearer endpoint to the shared spawn or to
     * any player. Example: endpoints 30 and 100 blocks from spawn with no players give 900. An
     * edge with a missing node gets Double.MAX_VALUE and sorts last.
     */
    private static double priority(State state, String edge) {
        var ids = KeyUtil.parseEdgeKey(edge);
        var a = state.graph.nodes().all().get(ids[0]);
        var b = state.graph.nodes().all().get(ids[1]);
        if (a == null || b == null) return Double.MAX_VALUE;
        double best = Math.min(a.pos().distSqr(state.level.getSharedSpawnPos()),
                b.pos().distSqr(state.level.getSharedSpawnPos()));
        for (var player : state.level.players())
            best = Math.min(best, Math.min(a.pos().distSqr(player.blockPosition()), b.pos().distSqr(player.blockPosition())));
        return best;
    }

    /**
     * Stores a finished route: points as READY, paved and shore sections, in-memory indexes,
     * builder segments for paving and posts, and edge status SUCCESS. Runs on start's thread or
     * the tick thread.
     */
    private static void publish(State state, Calculated result) {
        var key = KeyUtil.pathKey(result.from().id(), result.to().id());
        var plan = result.plan();
        state.paths.putPath(result.from().id(), result.to().id(), plan.points(), PathStorage.Status.READY);
        state.sections.put(key, plan.physical());
        state.sections.putShore(key, result.shore());
        index(state, key);
        // The builder queue receives paved points together with shore-deck points.
        var complete = plan.physical();
        complete.or(result.shore());
        queue(state.builder, key,
                new SectionedRoadPlanner.Plan(plan.points(), complete));
        // Each post adds a one-index segment [segment, segment + 1) in the chunk holding the post.
        state.posts.getOrDefault(key, Map.of()).forEach(
                (segment, post) -> state.builder.addSegment(new ChunkPos(post), key,
                        segment, segment + 1));
        // SUCCESS keeps the edge out of scheduleNext and out of start's NEW work list after a
        // restart.
        state.graph.edges().setStatus(KeyUtil.edgeKey(
                result.from().id(), result.to().id()), EdgeStorage.Status.SUCCESS);
        state.graph.setDirty();
        MegaCore.LOGGER.info("ROAD200 route={} points={} pavingCandidates={} logicalGapPoints={}",
                key, plan.points().size(), plan.physical().cardinality(),
                plan.points().size() - plan.physical().cardinality());
    }

    /**
     * Replaces a node's position in place through the storage mixin, keeping id and type, and
     * resets every route touching it.
     */
    private static void moveNode(State state, Node old, BlockPos pos) {
        ((RoadArchitectNodeStorageAccessor) state.graph.nodes()).megacore$nodes()
                .put(old.id(), new Node(old.id(), pos, old.type()));
        // Each incident path is emptied, its sections and posts dropped, and its edge set back to
        // NEW so scheduleNext recalculates it.
        for (var other : state.graph.edges().neighbors(old.id())) {
            var key = KeyUtil.pathKey(old.id(), other);
            state.paths.updatePath(key, List.of(), PathStorage.Status.READY);
            state.sections.put(key, new BitSet());
            state.sections.putShore(key, new BitSet());
            state.posts.remove(key);
            state.graph.edges().setStatus(KeyUtil.edgeKey(old.id(), other), EdgeStorage.Status.NEW);
        }
        // index only appends, so the per-chunk indexes are cleared and rebuilt from every stored
        // path.
        state.roadsByChunk.clear();
        state.treeCorridors.clear();
        state.paths.allStatuses().keySet().forEach(key -> index(state, key));
        state.graph.setDirty();
    }

    /**
     * Adds one path's posts, road segments and tree points to the in-memory indexes by appending
     * to roadsByChunk and treeCorridors.
     */
    private static void index(State state, String key) {
        var points = state.paths.getPath(key);
        state.posts.put(key, RoadTrailDetails.posts(
                key, points, state.sections.get(key), state.sections.shore(key)));
        var byChunk = new HashMap<ChunkPos, List<RoadSegment>>();
        // Segments join consecutive points and skip steps at the same x and z; each records its
        // starting point index, block-centred coordinates and a half-width of HALF_WIDTH + 0.5.
        for (int index = 1; index < points.size(); index++) {
            var from = points.get(index - 1);
            var to = points.get(index);
            if (!SectionedRoadPlanner.sameXZ(from, to)) {
                var segment = new RoadSegment("roadarchitect:" + key, "road", index - 1,
                        new RoadPoint(from.getX() + 0.5D, from.getY(), from.getZ() + 0.5D),
                        new RoadPoint(to.getX() + 0.5D, to.getY(), to.getZ() + 0.5D),
                        HALF_WIDTH + 0.5D);
                // A segment is listed under both endpoint chunks when they differ, so a lookup in
                // either chunk finds it.
                var endpointA = new ChunkPos(from);
                var endpointB = new ChunkPos(to);
                byChunk.computeIfAbsent(endpointA, ignored -> new ArrayList<>()).add(segment);
                if (!endpointA.equals(endpointB)) {
                    byChunk.computeIfAbsent(endpointB, ignored -> new ArrayList<>()).add(segment);
                }
            }
        }
        // compute swaps each chunk's list for a new immutable list, atomically per key in
        // ConcurrentHashMap, so readers see either the old or the merged list.
        byChunk.forEach((chunk, segments) -> state.roadsByChunk.compute(chunk,
                (ignored, existing) -> {
                    var merged = new ArrayList<RoadSegment>(
                            existing == null ? List.of() : existing);
                    merged.addAll(segments);
                    return List.copyOf(merged);
                }));
        // Tree corridors cover the paved and shore-deck points of the route.
        var physical = state.sections.get(key);
        physical.or(state.sections.shore(key));
        var treeByChunk = new HashMap<ChunkPos, List<BlockPos>>();
        // Stops at points.size(), so bits beyond the stored path are ignored.
        for (int point = physical.nextSetBit(0); point >= 0 && point < points.size();
             point = physical.nextSetBit(point + 1)) {
            var pos = points.get(point);
            treeByChunk.computeIfAbsent(new ChunkPos(pos), ignored -> new ArrayList<>()).add(pos);
        }
        treeByChunk.forEach((chunk, treePoints) ->
                state.treeCorridors.compute(chunk, (ignored, existing) -> {
                    var merged = new ArrayList<BlockPos>(existing == null ? List.of() : existing);
                    merged.addAll(treePoints);
                    return List.copyOf(merged);
                }));
        // After corridors grow, posts of every path, not only this one, are filtered again against
        // all walkways.
        state.posts.replaceAll((path, posts) ->
                RoadTrailDetails.outsideWalkways(posts, state.treeCorridors, HALF_WIDTH));
    }

    /**
     * Trees use a fixed walkway radius of 3.
     */
    public static boolean protectsTree(ServerLevel level, BlockPos pos) {
        if (!enabled(level)) {
            return false;
        }
        return protectsVegetation(level, pos, 3);
    }

    /**
     * True when the position lies within the given radius of a road walkway and
     * outside every protected column.
     */
    public static boolean protectsVegetation(ServerLevel level, BlockPos pos, int radius) {
        // ready throws if start has not run for an enabled level; a protected column returns false
        // before walkway distance is checked.
        if (!enabled(level)) return false;
        var state = ready(level);
        if (state.protectedColumn.test(pos.getX(), pos.getZ())) {
            return false;
        }
        return RoadTrailDetails.occupiesWalkway(state.treeCorridors, pos, radius);
    }

    /**
     * Splits a route's paved points into builder segments per chunk. A point is queued in every
     * chunk touched by the square of HALF_WIDTH around it, and each chunk's indices merge into
     * half-open runs. Example: indices 3, 4, 5 and 9 in one chunk give [3, 6) and [9, 10).
     */
    static void queue(RoadBuilderStorage builder, String key,
                      SectionedRoadPlanner.Plan plan) {
        var pointsByChunk = new HashMap<ChunkPos, java.util.List<Integer>>();
        var physical = plan.physical();
        for (int point = physical.nextSetBit(0); point >= 0;
             point = physical.nextSetBit(point + 1)) {
            var position = plan.points().get(point);
            // >> 4 is floor division by 16, so x = -1 maps to chunk -1 and x = 15 to chunk 0.
            for (int x = (position.getX() - HALF_WIDTH) >> 4;
                 x <= (position.getX() + HALF_WIDTH) >> 4; x++) {
                for (int z = (position.getZ() - HALF_WIDTH) >> 4;
                     z <= (position.getZ() + HALF_WIDTH) >> 4; z++) {
                    pointsByChunk
                            .computeIfAbsent(new ChunkPos(x, z), ignored -> new java.util.ArrayList<>())
                            .add(point);
                }
            }
        }
        // Indices arrive ascending because nextSetBit walks upward, which the run merging relies
        // on; each list holds at least one index, so getFirst always finds one.
        pointsByChunk.forEach((chunk, pointIndices) -> {
            int start = pointIndices.getFirst();
            int previous = start;
            for (int index = 1; index < pointIndices.size(); index++) {
                int point = pointIndices.get(index);
                if (point != previous + 1) {
                    builder.addSegment(chunk, key, start, previous + 1);
                    start = point;
                }
                previous = point;
            }
            builder.addSegment(chunk, key, start, previous + 1);
        });
    }

    /**
     * Per-level runtime state: the storage objects hold saved data, while treeCorridors,
     * roadsByChunk and posts are in-memory indexes rebuilt by index.
     */
    static final class State {
        final ServerLevel level;
        final RoadGraphState graph;
        final PathStorage paths;
        final RoadBuilderStorage builder;
        final RoadSectionStorage sections;
        /**
         * Null until restoreTopologyEnvelope runs; calculate then skips the corridor check.
         */
        RoadRouteEnvelope envelopes;
        final Map<ChunkPos, List<BlockPos>> treeCorridors = new ConcurrentHashMap<>();
        final Map<ChunkPos, List<RoadSegment>> roadsByChunk = new ConcurrentHashMap<>();
        /**
         * Set by stop and read by calculations on other threads to cancel them.
         */
        volatile boolean closed;
        final RoadOrigin origin;
        final RoadTerrainSampler terrain;
        /**
         * Single daemon thread for tick-driven calculations, so at most one runs at a time and it
         * does not keep the JVM alive.
         */
        final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
            var thread = new Thread(task, "megacore-roadarchitect-sections");
            thread.setDaemon(true);
            return thread;
        });
        /**
         * Tick-thread only: the in-flight calculation and the edge key it belongs to.
         */
        CompletableFuture<Calculated> calculation;
        String calculatingEdge;
        /**
         * Per path key, post positions keyed by route point index.
         */
        final Map<String, Map<Integer, BlockPos>> posts = new ConcurrentHashMap<>();
        volatile AuthoredLocationSeedPlan.Snapshot sites;
        /**
         * Until updateProtection runs, every column counts as protected, which rejects every
         * planning point and makes protectsVegetation return false.
         */
        volatile java.util.function.BiPredicate<Integer, Integer> protectedColumn
                = (x, z) -> true;

        /**
         * Fetches this level's graph, path, builder and section storage, resolves the road origin
         * from the level's random state and gets the terrain sampler for the level.
         */
        State(ServerLevel level) {
            this.level = level;
            this.graph = RoadGraphState.get(level);
            this.paths = PathStorage.get(level);
            this.builder = RoadBuilderStorage.get(level);
            this.sections = RoadSectionStorage.get(level);
            this.origin = OwnedRoadOriginResolver.resolve(
                    level.getChunkSource().randomState());
            this.terrain = OwnedRoadTerrain.forLevel(level);
        }
    }

    /**
     * Holds the endpoint nodes as they were when calculation began, so onTick can drop results for
     * nodes moved since.
     */
    private record Calculated(Node from, Node to, SectionedRoadPlanner.Plan plan, BitSet shore) {
    }
}
