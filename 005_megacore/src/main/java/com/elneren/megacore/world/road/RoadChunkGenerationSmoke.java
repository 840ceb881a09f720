/*
 * Runs an in-game acceptance check of road and authored-location worldgen, chosen by JVM system
 * properties, and halts the server once the check passes. register hooks four bus events, and they
 * run in order: started checks the road graph and starts a chunk preload, loaded inspects each
 * chunk on its first full load, tick waits for the preload and then verifies, and stopping fails
 * if tick never accepted. A fresh run writes witness files into the world folder, and a resume run
 * on the same world compares against them, so the fresh run must come first. All counters and sets
 * are static, which means one run per JVM. Coastal mode gathers failures into a JSON report
 * instead of throwing on the first one.
 */
package com.elneren.megacore.world.road;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.elneren.megacore.MegaCore;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.location.AuthoredLocationQuestReferences;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.WorldQuestLocationPlanning;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.testing.SmokeDeadline;
import com.elneren.megacore.world.gateway.DormantGatewayWorldgen;
import com.elneren.megacore.world.gateway.PreparedBlockLocation;
import com.elneren.megacore.world.gateway.ReservedPortalTerrain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.oxcodsnet.roadarchitect.util.KeyUtil;

public final class RoadChunkGenerationSmoke {
    /**
     * Read once at class load. Coastal mode changes how exposure failures are handled and replaces
     * the normal tick with coastalTick.
     */
    private static final boolean COASTAL = Boolean.getBoolean("megacore.coastalPlanSmoke");
    /**
     * Either property turns on the main chunk smoke. The roadChunkSmoke property alone is also
     * read again in tick, where it decides whether sites without a plan must be committed.
     */
    private static final boolean ENABLED =
        Boolean.getBoolean("megacore.roadChunkSmoke") || Boolean.getBoolean("megacore.roadTopologySmoke");
    /**
     * Resume mode checks a world saved by an earlier fresh run. It compares against the stored
     * witness files instead of writing them, and it skips first-exposure inspection.
     */
    private static final boolean RESUME =
        Boolean.getBoolean("megacore.roadChunkResumeSmoke");
    /**
     * Concurrent set of chunk positions already inspected by loaded. Its add doubles as a
     * first-time test, so a chunk that is unloaded and loaded again is not inspected twice.
     */
    private static final Set<ChunkPos> checked = ConcurrentHashMap.newKeySet();
    /**
     * Exposure failures recorded in coastal mode only. coastalTick sorts them into the report's
     * failure list.
     */
    private static final Set<String> exposureFailures = ConcurrentHashMap.newKeySet();
    /**
     * Set by started in every mode. While it is still null, tick does nothing. It is released
     * exactly once, when the check completes.
     */
    private static AuthoredLocationChunkService.PreloadHandle preload;
    private static long started;
    /**
     * Built in started from the server tick count with a 6000-tick budget. At the standard 20
     * ticks per second that is five minutes. tick asks it whether to proceed.
     */
    private static SmokeDeadline deadline;
    private static int exposed;
    private static int paved;
    private static int passages;
    /**
     * Set once acceptance finishes, whether it passed or, in coastal mode, failed. After that tick
     * stops working, and stopping uses it to tell a finished run from an early shutdown.
     */
    private static boolean complete;
    /**
     * Guards the one-time location and trail checks in tick, so that later ticks only drive
     * PortalLifecycleSmoke and then recheck the road blocks.
     */
    private static boolean geometryVerified;
    /**
     * Dirt path blocks seen on a chunk's first load, keyed by position, from unprotected columns
     * only. tick checks that each one is still the same block state after locations and portals
     * are built.
     */
    private static final Map<BlockPos, BlockState> firstRoadBlocks = new HashMap<>();
    /**
     * Subset of firstRoadBlocks whose two blocks above were air at first load. These must still
     * have two air blocks above them later. Recorded positions not in this set may have been
     * obstructed from the start.
     */
    private static final Set<BlockPos> initiallyClear = new HashSet<>();

    private RoadChunkGenerationSmoke() {
    }

    /**
     * Registers nothing unless at least one mode property is set. tick and stopping use LOWEST
     * priority so that other listeners for the same event run first.
     */
    public static void register() {
        if (!ENABLED && !RESUME && !COASTAL) return;
        NeoForge.EVENT_BUS.addListener(RoadChunkGenerationSmoke::loaded);
        NeoForge.EVENT_BUS.addListener(RoadChunkGenerationSmoke::started);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RoadChunkGenerationSmoke::tick);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RoadChunkGenerationSmoke::stopping);
    }

    private static void loaded(final ChunkEvent.Load event) {
        // In resume mode chunk loads are not inspected, so exposed, paved and firstRoadBlocks stay
        // empty.
        if (RESUME) return;
        // Inspects only server-level full chunks in levels where the bridge is enabled, and only
        // on the first load of each chunk position.
        if (!(event.getLevel() instanceof ServerLevel level) || !RoadArchitectBridge.enabled(level) ||
            !(event.getChunk() instanceof LevelChunk chunk) || !checked.add(chunk.getPos())) return;
        RoadArchitectBridge.State state = RoadArchitectBridge.ready(level);
        // If any road segment is still pending for this chunk at its first full load, the road was
        // not fully applied during generation.
        if (!state.builder.getSegments(chunk.getPos()).isEmpty()) {
            exposureFailure("Road work survived first FULL exposure at " + chunk.getPos());
        }
        // Chunks with no planned road stop here. They count toward neither exposed nor paved.
        if (!state.roadsByChunk.containsKey(chunk.getPos())) return;
        // Walks the recorded corridor points for this chunk. Each point that shows a laid road
        // surface must have two air blocks above it. Every such point adds one to passages, even
        // when an obstruction was logged in coastal mode.
        for (BlockPos p : state.treeCorridors.getOrDefault(chunk.getPos(), List.of())) {
            if (state.protectedColumn.test(p.getX(), p.getZ())) continue;
            // The heightmap takes chunk-local coordinates. For example, world x = -5 gives -5 & 15
            // = 11.
            int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX() & 15, p.getZ() & 15);
            BlockPos surface = new BlockPos(p.getX(), y, p.getZ());
            BlockState ground = chunk.getBlockState(surface);
            if (state.sections.isLaidSurface(surface, ground)) {
                for (int dy = 1; dy <= 2; dy++) {
                    var obstruction = chunk.getBlockState(surface.above(dy));
                    if (!obstruction.isAir()) {
                        exposureFailure("First exposure has obstructed recorded trail at " + surface.above(dy) +
                            ": " + obstruction + "; ground=" + ground);
                    }
                }
                passages++;
            }
        }
        // Every road-bearing chunk that reaches this point counts as exposed, whether or not it
        // shows any dirt path.
        exposed++;
        int blocks = 0;
        // Scans all 256 columns. For each one it looks from two blocks below to one block above
        // the MOTION_BLOCKING_NO_LEAVES height and stops at the first dirt path found. Each column
        // adds at most one to blocks, and that includes protected columns.
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            var wx = chunk.getPos().getMinBlockX() + x;
            var wz = chunk.getPos().getMinBlockZ() + z;
            var y = chunk.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);for (int dy = -2; dy <= 1; dy++) {
                var block = chunk.getBlockState(new BlockPos(wx, y + dy, wz));
                if (!block.is(Blocks.DIRT_PATH)) continue;
                // Protected columns still count as paved columns, but they are left out of the
                // before-and-after comparison in tick.
                if (!state.protectedColumn.test(wx, wz)) {
                    BlockPos road = new BlockPos(wx, y + dy, wz);
                    firstRoadBlocks.put(road, block);
                    // A path block counts as initially clear only if both blocks above it were
                    // air, which is room for a player to walk. Only those positions are later held
                    // to staying clear.
                    if (chunk.getBlockState(road.above()).isAir() && chunk.getBlockState(road.above(2)).isAir()) {
                        initiallyClear.add(road);
                    }
                }
                blocks++;
                break;
            }
        }
        // paved counts chunks with at least one dirt path column. tick later requires at least 10
        // exposed and 5 paved chunks.
        if (blocks > 0) paved++;
        MegaCore.LOGGER.info("ROAD_CHUNK_SMOKE first_FULL={} dirtPathColumns={}", chunk.getPos(), blocks);
    }

    private static void exposureFailure(final String message) {
        // Outside coastal mode the first failure throws, which aborts the chunk event. In coastal
        // mode the message is kept and logged so that the final report lists every failure.
        if (!COASTAL) throw new IllegalStateException(message);
        exposureFailures.add(message);
        MegaCore.LOGGER.error("COASTAL_PLAN_SMOKE observation {}", message);
    }

    private static void started(final ServerStartedEvent event) {
        ServerLevel level = event.getServer().overworld();
        started = System.nanoTime();
        // Starts the deadline from the current server tick with a 6000-tick allowance, shared by
        // all three modes.
        deadline = new SmokeDeadline("roads and quest locations", event.getServer().getTickCount(), 6_000L);
        // The topology check runs in every mode, before any chunk is requested. A resume run
        // therefore also validates its witness file here.
        verifyTopology(level);
        if (COASTAL) {
            SmokeActions.prepareWorld(event.getServer());
            var chunks = new LinkedHashSet<ChunkPos>();
            // For each coastal port, the preload covers its plan chunks plus a 3x3 chunk block
            // around every tree corridor point within 96 blocks of the block under the approach
            // anchor. Squared distances are compared, so the limit is 96 * 96 = 9216.
            for (var definition : coastalDefinitions()) {
                var plan = PreparedLocationWorldgen.plan(level, definition.id()).orElseThrow();
                chunks.addAll(plan.chunks());
                var apron = plan.anchors().get(LocationAnchorRole.APPROACH).below();
                for (var positions : RoadArchitectBridge.ready(level).treeCorridors.values()) {
                    for (var p : positions) {
                        if (p.distSqr(apron) <= 96D * 96D) {
                            var chunk = new ChunkPos(p);
                            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                                chunks.add(new ChunkPos(chunk.x + dx, chunk.z + dz));
                        }
                    }
                }
                PreparedLocationWorldgen.request(level, definition.id());
            }
            // The count is checked only after every coastal definition has been planned and
            // requested. Any number other than four fails the start.
            if (coastalDefinitions().size() != 4) {
                throw new IllegalStateException("Coastal smoke requires all four ports");
            }
            preload = AuthoredLocationChunkService.preload(level, List.copyOf(chunks));
            MegaCore.LOGGER.info("COASTAL_PLAN_SMOKE setup seed={} resume={} chunks={}",
                level.getSeed(), RESUME, chunks.size());
            // Coastal mode skips the terrain, portal-spacing and sampling checks below. Its
            // acceptance runs in coastalTick.
            return;
        }
        if (RESUME) {
            // Resume preloads every QUEST-materialized plan's chunks plus a 3x3 chunk block around
            // each road junction, so that tick can compare structure starts and junction paving.
            var sample = new LinkedHashSet<ChunkPos>();
            for (var site : RoadArchitectBridge.ready(level).sites.sites().values()) {
                var plan = PreparedLocationWorldgen.plan(level, site.id()).orElse(null);
                if (plan != null && plan.materialization() == PreparedLocationWorldgen.Materialization.QUEST) {
                    sample.addAll(plan.chunks());
                }
            }
            // A resume run with no quest lairs could not test anything lair-related, so it fails
            // at once.
            if (sample.isEmpty()) throw new IllegalStateException("No lairs in resume witness");
            RoadArchitectBridge.ready(level).graph.nodes().all().values().stream()
                .filter(n -> n.type().equals("megacore:road_junction"))
                .forEach(node -> { var center = new ChunkPos(node.pos()); for (int x = -1; x <= 1; x++)
                    for (int z = -1; z <= 1; z++) sample.add(new ChunkPos(center.x + x, center.z + z)); });
            // Called before the preload is created, so the resumed chunk service is set up before
            // these chunks are requested.
            AuthoredLocationChunkService.resumeAfterInitialSetup(event.getServer());
            preload = AuthoredLocationChunkService.preload(level, List.copyOf(sample));
            return;
        }
        var generator = level.getChunkSource().getGenerator();
        var samples = new RoadTerrainColumns(generator, level.getChunkSource().randomState(), level);
        var types = new Heightmap.Types[] {
            Heightmap.Types.WORLD_SURFACE_WG,
            Heightmap.Types.OCEAN_FLOOR_WG,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES
        };
        // Compares 64 columns, three heightmap types each, which gives the 192 comparisons in the
        // log. Indices 0 to 31 step diagonally from (-2049, -3011) by (137, 193). Indices 32 to 47
        // form a 4x4 block at x -984..-981, z -500..-497. Indices 48 to 63 form the same block
        // shifted to z 1036..1039.
        for (int i = 0; i < 64; i++) {
            int x = i < 32 ? i * 137 - 2_049 : -984 + (i % 4);
            int z = i < 32 ? i * 193 - 3_011 : -500 + ((i / 4) % 4) + (i >= 48 ? 1_536 : 0);
            int[] sample = samples.at(x, z);
            for (int t = 0; t < 3; t++) {
                // The expected value is the generator's base height minus one. For all three
                // types, samples.at must return exactly that, in the same order as the types
                // array.
                int expected = generator.getBaseHeight(
                    x, z, types[t], level, level.getChunkSource().randomState()) - 1;
                if (sample[t] != expected) {
                    throw new IllegalStateException("Base terrain differs at " + x + "," + z + ": " +
                        types[t] + " " + sample[t] + " vs " + expected);
                }
            }
        }
        MegaCore.LOGGER.info("ROAD_CHUNK_SMOKE TERRAIN_EQUAL_PASS 192 vanilla height comparisons");
        SmokeActions.prepareWorld(event.getServer());
        RoadArchitectBridge.State state = RoadArchitectBridge.ready(level);
        List<BlockPos> portals = new ArrayList<>();
        // Each portal site must pass PortalSiteSpacing.separated against every portal accepted
        // before it. The first failure throws. The 512 in the log line is a fixed number and is
        // not read from the check.
        for (var site : state.sites.sites().values()) {
            if (PortalSiteSpacing.isPortal(site.id())) {
                if (!PortalSiteSpacing.separated(site.primary().getX(), site.primary().getZ(), portals)) {
                    throw new IllegalStateException("Adjacent portals in real world plan: " + site.id());
                }
                portals.add(site.primary());
            }
            // Only CHUNKS-materialized plans are requested here. Quest and reserved-terrain sites
            // are left for tick to confirm as not yet built.
            if (PreparedLocationWorldgen.plan(level, site.id())
                .map(plan -> plan.materialization() == PreparedLocationWorldgen.Materialization.CHUNKS)
                .orElse(false)) PreparedLocationWorldgen.request(level, site.id());
        }
        MegaCore.LOGGER.info("ROAD_CHUNK_SMOKE PORTAL_SPACING_PASS count={} minimum={}",
            portals.size(), 512);
        // Sorting by packed chunk coordinate makes the road-chunk sample the same from run to run
        // for the same plan.
        List<ChunkPos> chunks = state.roadsByChunk.keySet().stream()
            .sorted(Comparator.comparingLong(ChunkPos::toLong)).toList();
        Set<ChunkPos> sample = new LinkedHashSet<>();
        // Takes about 32 evenly spaced road chunks. For example, 100 chunks gives a stride of 3
        // and indices 0, 3, ..., 99, which is 34 chunks. Fewer than 32 chunks gives a stride of 1,
        // so all of them are taken.
        int stride = Math.max(1, chunks.size() / 32);
        for (int i = 0; i < chunks.size(); i += stride) sample.add(chunks.get(i));
        // Adds every site plan's chunks and a 3x3 chunk block around each junction. The
        // LinkedHashSet drops duplicates and keeps insertion order.
        state.sites.sites().keySet().forEach(id -> PreparedLocationWorldgen.plan(level, id)
            .ifPresent(plan -> sample.addAll(plan.chunks())));
        state.graph.nodes().all().values().stream()
            .filter(n -> n.type().equals("megacore:road_junction"))
            .forEach(node -> {var c = new ChunkPos(node.pos());
                for (int x=-1;x<=1;x++)for(int z=-1;z<=1;z++)
                    sample.add(new ChunkPos(c.x+x,c.z+z));});
        preload = AuthoredLocationChunkService.preload(level, List.copyOf(sample));
        MegaCore.LOGGER.info("ROAD_CHUNK_SMOKE requested={} plannedRoutes={}", sample.size(), state.paths.allStatuses().size());
    }

    private static void verifyTopology(ServerLevel level) {
        RoadArchitectBridge.State state = RoadArchitectBridge.ready(level);
        // Accepts only topology version 1.
        if (state.sections.topologyVersion() != 1) {
            throw new IllegalStateException("Fresh smoke did not use new road topology");
        }
        // Nodes are visited sorted by key, and the TreeMap keeps points sorted as well, so the
        // witness CSV is byte-for-byte repeatable when the plan is unchanged.
        Map<String, AuthoredRoadTopology.Point> points = new TreeMap<>();
        StringBuilder witness = new StringBuilder("kind,id,type,x,y,z,physical\n");
        state.graph.nodes().all().entrySet().stream().sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                var node = entry.getValue();
                BlockPos p = node.pos();
                points.put(entry.getKey(), new AuthoredRoadTopology.Point(entry.getKey(), p.getX(), p.getZ()));
                // Node rows leave the physical column empty. Only path rows fill it.
                witness.append("node,").append(entry.getKey()).append(',').append(node.type())
                    .append(',').append(p.getX()).append(',').append(p.getY()).append(',')
                    .append(p.getZ()).append(",\n");
            });
        List<AuthoredRoadTopology.Edge> edges = state.graph.edges().all().values().stream()
            .map(e -> new AuthoredRoadTopology.Edge(e.nodeA(), e.nodeB())).toList();
        int sites = (int) AuthoredLocationCatalog.all().stream()
            .filter(RoadArchitectBridge::roadDestination).count();
        // Cycle count of a connected graph: edges minus nodes plus one. For example, 6 nodes and 7
        // edges give 2 independent loops. At least one loop is required, so some destination has
        // an alternative route.
        int cycles = edges.size() - points.size() + 1;
        var plan = new AuthoredRoadTopology.Plan(points, edges, sites, cycles);
        AuthoredRoadTopology.validate(plan);
        // Three rules must hold. There is one authored node per road destination in the catalog,
        // at least one cycle, and exactly one path status per graph edge.
        if (sites != state.graph.nodes().all().values().stream()
            .filter(n -> n.type().startsWith("megacore:authored/")).count() ||
            cycles < 1 || state.paths.allStatuses().size() != edges.size()) {
            throw new IllegalStateException("Incomplete authored road network or missing alternative route");
        }
        int pathPoints = 0;
        int landPoints = 0;
        // Keys are sorted for a repeatable witness. Each key is split into its two node ids to
        // find the corridor envelope for that edge.
        for (var key : state.paths.allStatuses().keySet().stream().sorted().toList()) {
            var ids = KeyUtil.parsePathKey(key);
            var envelope = state.envelopes.forEdge(ids[0], ids[1]);
            List<BlockPos> path = state.paths.getPath(key);
            var physical = state.sections.get(key);
            for (int i = 0; i < path.size(); i++) {
                var p = path.get(i);
                // Every path point must lie inside its edge envelope. The call passes 6 as its
                // third argument.
                if (!envelope.allows(p.getX(), p.getZ(), 6D)) {
                    throw new IllegalStateException("Road escaped envelope on save/reload");
                }
                witness.append("path,").append(key).append(',').append(i).append(',')
                    .append(p.getX()).append(',').append(p.getY()).append(',').append(p.getZ())
                    .append(',').append(physical.get(i)).append('\n');
            }
            pathPoints += path.size();
            landPoints += physical.cardinality();
        }
        Path output = level.getServer().getWorldPath(LevelResource.ROOT)
            .resolve("road-topology-witness.csv");
        try {
            // A fresh run writes the witness. A resume run must find the identical text, or else
            // nodes, polylines or masks changed across the restart. Resume fails if the file
            // cannot be read.
            if (RESUME && !Files.readString(output).equals(witness.toString())) {
                throw new IllegalStateException("Restart moved road topology, polylines or land masks");
            }
            if (!RESUME) Files.writeString(output, witness);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot retain topology smoke evidence", ex);
        }
        MegaCore.LOGGER.info(
            "ROAD_CHUNK_SMOKE TOPOLOGY_PASS resume={} sites={} junctions={} edges={} cycles={} "
                + "maxDegree={} points={} land={}",
            RESUME, sites, points.size() - sites, edges.size(), cycles,
            points.keySet().stream().mapToInt(plan::degree).max().orElse(0), pathPoints, landPoints);
    }

    private static void tick(final ServerTickEvent.Post event) {
        // Nothing happens until started has created the preload, and nothing more happens once
        // acceptance is complete.
        if (complete || preload == null) return;
        ServerLevel level = event.getServer().overworld();
        if (COASTAL) {
            coastalTick(level);
            return;
        }
        // Waits until the deadline reports ready, given whether the preload future is done and the
        // current tick. The preload must then return as many chunks as were requested.
        if (!deadline.ready(preload.future().isDone(), event.getServer().getTickCount())) return;
        if (preload.future().join().size() != preload.chunks().size()) {
            throw new IllegalStateException("Missing smoke chunks");
        }
        if (RESUME) {
            // The property holds a comma-separated list of quest ids. Blank entries are skipped.
            // Each quest's referenced location must still have a current authority record after
            // the restart.
            for (String questId : System.getProperty("megacore.portalLifecycleSmokeQuests", "").split(",")) {
                if (questId.isBlank()) continue;
                var quest = QuestRepository.get(ResourceLocation.parse(questId.trim())).orElseThrow();
                var location = AuthoredLocationQuestReferences.definitionId(quest).orElseThrow();
                if (AuthoredLocationAuthority.current(event.getServer(), location).isEmpty()) {
                    throw new IllegalStateException("Restart lost explicitly requested location: " + location);
                }
            }
            int lairs = 0;
            // For each quest lair, a committed authority record and a native structure start in
            // its loaded start chunk must agree: both present or both absent. An unloaded start
            // chunk fails too.
            for (var site : RoadArchitectBridge.ready(level).sites.sites().values()) {
                var plan = PreparedLocationWorldgen.plan(level, site.id()).orElse(null);
                if (plan == null || plan.materialization() != PreparedLocationWorldgen.Materialization.QUEST) {
                    continue;
                }
                var chunk = level.getChunkSource().getChunkNow(plan.startChunk().x, plan.startChunk().z);
                boolean committed = AuthoredLocationAuthority.current(event.getServer(), site.id()).isPresent();
                if (chunk == null || committed !=
                    (chunk.getStartForStructure(plan.start().getStructure()) != null)) {
                    throw new IllegalStateException("Restart changed requested/unrequested native geometry: " + site.id());
                }
                if (committed) lairs++;
            }
            // When a failure witness is named, its unfinished record must still exist with
            // lifecycle FAILED. An empty property skips this check.
            String failedWitness = System.getProperty("megacore.portalLifecycleSmokeFailureWitness", "");
            if (!failedWitness.isBlank() && AuthoredLocationAuthority.unfinished(
                event.getServer(), ResourceLocation.parse(failedWitness))
                .map(record -> record.lifecycle() == LocationLifecycle.FAILED)
                .orElse(false) == false) {
                throw new IllegalStateException("Restart lost the saved terminal failure: " + failedWitness);
            }
            verifyJunctionPaving(level);
            complete = true;
            AuthoredLocationChunkService.release(level, preload);
            MegaCore.LOGGER.info("ROAD_CHUNK_SMOKE RESUME_PASS committedLairs={}", lairs);
            event.getServer().halt(false);
            return;
        }
        // Each tick returns early until every site that needs building is committed. A site needs
        // building if its plan is CHUNKS, or if it has no plan while the roadChunkSmoke property
        // is set.
        for (var site : RoadArchitectBridge.ready(level).sites.sites().values()) {
            if ((PreparedLocationWorldgen.plan(level, site.id())
                .map(plan -> plan.materialization() != PreparedLocationWorldgen.Materialization.CHUNKS)
                .orElse(!Boolean.getBoolean("megacore.roadChunkSmoke"))) ||
                !AuthoredLocationAuthority.current(event.getServer(), site.id()).isEmpty()) continue;
            return;
        }
        if (!geometryVerified) {
            for (var site : RoadArchitectBridge.ready(level).sites.sites().values()) {
                var plan = PreparedLocationWorldgen.plan(level, site.id()).orElse(null);
                if (plan == null) continue;
                // Reserved-terrain sites and portal sites that wait for a quest must not be
                // committed yet. Every block in their structure bounds must have no block entity
                // and pass ReservedPortalTerrain.replaceable.
                if (plan.materialization() == PreparedLocationWorldgen.Materialization.RESERVED_TERRAIN ||
                    (plan.materialization() == PreparedLocationWorldgen.Materialization.QUEST &&
                        PortalSiteSpacing.isPortal(site.id()))) {
                    if (AuthoredLocationAuthority.current(event.getServer(), site.id()).isPresent()) {
                        throw new IllegalStateException("Reserved terrain committed before physical construction: " +
                            site.id());
                    }
                    var bounds = plan.start().getBoundingBox();
                    for (BlockPos pos : BlockPos.betweenClosed(
                        bounds.minX(), bounds.minY(), bounds.minZ(),
                        bounds.maxX(), bounds.maxY(), bounds.maxZ())) {
                        var block = level.getBlockState(pos);
                        if (block.hasBlockEntity() || !ReservedPortalTerrain.replaceable(block)) {
                            throw new IllegalStateException("Reserved terrain is not constructible: " +
                                site.id() + " at " + pos + " = " + block);
                        }
                    }
                    continue;
                }
                // A lair whose quest has not run must have neither an authority record nor a
                // native structure start in its start chunk.
                if (plan.materialization() == PreparedLocationWorldgen.Materialization.QUEST) {
                    if (AuthoredLocationAuthority.current(event.getServer(), site.id()).isPresent()) {
                        throw new IllegalStateException("Lair committed before its quest: " + site.id());
                    }
                    var chunk = level.getChunkSource().getChunkNow(
                        plan.startChunk().x, plan.startChunk().z);
                    if (chunk == null || chunk.getStartForStructure(plan.start().getStructure()) != null) {
                        throw new IllegalStateException("Unrequested lair has native geometry: " + site.id());
                    }
                    continue;
                }
                // The remaining plans are built at chunk time, so they need a native start in
                // their start chunk. Dormant gateways among them must not yet have an intact
                // activation envelope around the primary anchor.
                PreparedBlockLocation.verifyReserved(level, plan);
                var startChunk = level.getChunkSource().getChunkNow(
                    plan.startChunk().x, plan.startChunk().z);
                if (startChunk == null || startChunk.getStartForStructure(
                    plan.start().getStructure()) == null) {
                    throw new IllegalStateException("Missing native structure start: " + site.id());
                }
                if (AuthoredLocationSeedPolicy.dormantGatewayIds().contains(site.id()) &&
                    DormantGatewayWorldgen.activationEnvelopeIntact(
                        level, plan.anchors().get(LocationAnchorRole.PRIMARY))) {
                    throw new IllegalStateException("Portal frame appeared before its quest: " + site.id());
                }
            }
            var sites = RoadArchitectBridge.ready(level).sites;
            var areas = new LinkedHashMap<ResourceLocation, LocationSiteSpacing.Area>();
            // Each site's area comes from its plan's structure bounds, or from the site footprint
            // when it has no plan. Every area is then checked against a Reservations built from
            // all areas for that id. The 128 in the log line is a fixed number.
            sites.sites().values().forEach(site -> {
                var plan = PreparedLocationWorldgen.plan(level, site.id());
                areas.put(site.id(), plan.map(value ->
                    LocationSiteSpacing.Area.of(value.start().getBoundingBox()))
                    .orElseGet(() -> LocationSiteSpacing.footprint(site)));
            });
            areas.forEach((id, area) -> {
                if (!new LocationSiteSpacing.Reservations(id, areas).accepts(area)) {
                    throw new IllegalStateException("Final location spacing failed: " + id);
                }
            });
            MegaCore.LOGGER.info("ROAD_CHUNK_SMOKE ALL_LOCATION_SPACING_PASS count={} clearance={}",
                areas.size(), 128);

            MegaCore.LOGGER.info("ROAD_CHUNK_SMOKE PORTALS_ABSENT_BEFORE_QUEST_PASS");
            int retained = 0;
            // Trail blocks in chunks no longer loaded are skipped. Each loaded one must keep its
            // first-seen block state. An initially clear one must also keep two air blocks above
            // it.
            for (var entry : firstRoadBlocks.entrySet()) {
                BlockPos pos = entry.getKey();
                if (!level.hasChunkAt(pos)) continue;
                if (!level.getBlockState(pos).equals(entry.getValue()) ||
                    (initiallyClear.contains(pos) && (!level.getBlockState(pos.above()).isAir() ||
                    !level.getBlockState(pos.above(2)).isAir()))) {
                    throw new IllegalStateException("Location overwrote or buried exposed trail at " + pos);
                }
                retained++;
            }
            MegaCore.LOGGER.info("ROAD_CHUNK_SMOKE LOCATIONS_BEFORE_ROADS_PASS retainedRoadBlocks={}", retained);
            // Counts recorded path blocks that were not clear at first load. Such blocks are
            // checked only for their block state, not for headroom.
            MegaCore.LOGGER.info("ROAD_CHUNK_SMOKE preexistingObstructedEdgeColumns={}",
                firstRoadBlocks.size() - initiallyClear.size());
            // Runs only when the megabic mod is loaded. Its two named quest targets must report
            // ready once native locations exist.
            if (ModList.get().isLoaded("megabic")) {
                for (String id : List.of("megabic:ogre_road_02_find_outpost", "megabic:ogre_king_02_road_under_seal")) {
                    if (!WorldQuestLocationPlanning.isReady(level, ResourceLocation.parse(id))) {
                        throw new IllegalStateException("Native location ready but merchant quest target is not: " + id);
                    }
                }
                MegaCore.LOGGER.info("ROAD_CHUNK_SMOKE QUEST_READY_PASS outpost and royal-seal targets");
            }
            if (exposed < 10 || paved < 5) {
                throw new IllegalStateException("Insufficient real paved chunks: " + exposed + "/" + paved);
            }
            // Junction arms are checked after location building and before any portal lifecycle.
            // geometryVerified then keeps this block from running again.
            verifyJunctionPaving(level);
            geometryVerified = true;
        }
        // PortalLifecycleSmoke.tick is called once per server tick from here on. Acceptance
        // continues only after it returns true.
        if (!PortalLifecycleSmoke.tick(level)) return;

        // The trail comparison from above is repeated, so road blocks changed by portal
        // construction are also caught.
        for (var entry : firstRoadBlocks.entrySet()) {
            BlockPos pos = entry.getKey();
            if (!level.hasChunkAt(pos)) continue;
            if (!level.getBlockState(pos).equals(entry.getValue()) ||
                (initiallyClear.contains(pos) && (!level.getBlockState(pos.above()).isAir() ||
                !level.getBlockState(pos.above(2)).isAir()))) {
                throw new IllegalStateException("Quest portal changed the road at " + pos);
            }
        }
        // Marks success before halting, so the stopping handler that the halt triggers does not
        // throw.
        complete = true;
        AuthoredLocationChunkService.release(level, preload);
        MegaCore.LOGGER.info("ROAD_CHUNK_SMOKE PASS firstExposed={} paved={} clearPassages={} loadMs={}",
            exposed, paved, passages, (System.nanoTime() - started) / 1_000_000L);
        event.getServer().halt(false);
    }

    private static List<AuthoredLocationDefinition> coastalDefinitions() {
        // Road destinations without an initial overland approach, sorted by id string. The fixed
        // order keeps the signature file and the report rows the same between runs.
        return AuthoredLocationCatalog.all().stream()
            .filter(RoadArchitectBridge::roadDestination)
            .filter(definition -> !definition.hasInitialOverlandApproach())
            .sorted(Comparator.comparing(definition -> definition.id().toString()))
            .toList();
    }

    private static void coastalTick(ServerLevel level) {
        MinecraftServer server = level.getServer();
        // Ready only when the preload is done and every coastal port has a current authority
        // record. The deadline decides when to proceed.
        boolean ready = preload.future().isDone() && coastalDefinitions().stream()
            .allMatch(definition -> AuthoredLocationAuthority.current(server, definition.id()).isPresent());
        if (!deadline.ready(ready, server.getTickCount())) return;
        preload.future().join();
        RoadArchitectBridge.State state = RoadArchitectBridge.ready(level);
        var failures = new ArrayList<>(exposureFailures.stream().sorted().toList());
        JsonArray evidence = new JsonArray();
        // If resolve calls the supplied fallback, the tick throws "Unfrozen world". A null or
        // preview result is recorded as a failure instead.
        var terrain = WildernessTerrainData.get(level).resolve(false, () -> {
            throw new IllegalStateException("Unfrozen world");
        });
        if (terrain == null || terrain.isPreview()) failures.add("Terrain candidate was not finalized");
        // The signature starts with the saved terrain data as NBT text, or with "missing". Each
        // port then adds its anchors, sorted by a TreeMap, and its structure bounds.
        StringBuilder signature = new StringBuilder(terrain == null ? "missing" : WildernessTerrainData.get(level)
            .save(new CompoundTag(), level.registryAccess()).toString());
        for (var definition : coastalDefinitions()) {
            JsonObject row = new JsonObject();
            row.addProperty("id", definition.id().toString());
            // Each port is checked inside its own try block. A RuntimeException, such as an
            // orElseThrow on a missing record or node, becomes that port's failure and does not
            // stop the other ports.
            try {
                var record = AuthoredLocationAuthority.current(server, definition.id()).orElseThrow();
                BlockPos apron = record.requireAnchor(LocationAnchorRole.APPROACH).below();
                var node = state.graph.nodes().all().values().stream()
                    .filter(n -> n.type().equals("megacore:authored/" + definition.id()))
                    .findFirst().orElseThrow();
                // The port's authored graph node must sit exactly on the block under the approach
                // anchor and have at least one edge.
                if (!node.pos().equals(apron) || state.graph.edges().neighbors(node.id()).isEmpty()) {
                    failures.add(definition.id() + ": road does not reach the authored approach");
                }
                BlockPos feet = apron.above();
                // The entrance must have no fluid at the apron, a non-empty collision shape there,
                // and empty collision shapes in the two blocks above for a standing player.
                if (!level.getFluidState(apron).isEmpty() ||
                    level.getBlockState(apron).getCollisionShape(level, apron).isEmpty() ||
                    !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty() ||
                    !level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) {
                    failures.add(definition.id() + ": physical entrance is wet, unsupported or obstructed");
                }
                int laid = 0;
                for (String peer : state.graph.edges().neighbors(node.id())) {
                    String key = KeyUtil.pathKey(node.id(), peer);
                    List<BlockPos> path = state.paths.getPath(key);
                    BitSet mask = state.sections.get(key);
                    // Shore indices are ORed into the section mask, so laid points on land or
                    // shore are both sampled.
                    mask.or(state.sections.shore(key));
                    if (path.isEmpty()) {
                        failures.add(definition.id() + ": missing calculated path");
                        continue;
                    }
                    // The path end closer to the apron is treated as the port end. For example,
                    // with the first point at squared distance 9 and the last at 400, near is 0.
                    // That end must lie within 4 blocks (squared distance 16) and be set in the
                    // mask.
                    int near = path.getFirst().distSqr(apron) <= path.getLast().distSqr(apron)
                        ? 0 : path.size() - 1;
                    if (path.get(near).distSqr(apron) > 16D || !mask.get(near)) {
                        failures.add(definition.id() + ": disconnected road endpoint");
                    }
                    // Visits only set mask indices below the path length. Points more than 80
                    // blocks from the apron and protected columns are skipped.
                    for (int i = mask.nextSetBit(0); i >= 0 && i < path.size(); i = mask.nextSetBit(i + 1)) {
                        BlockPos p = path.get(i);
                        if (p.distSqr(apron) > 80D * 80D || state.protectedColumn.test(p.getX(), p.getZ())) continue;
                        BlockPos surface = new BlockPos(
                            p.getX(),
                            level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX(), p.getZ()) - 1,
                            p.getZ());
                        if (state.sections.isLaidSurface(surface, level.getBlockState(surface))) {
                            laid++;
                            if (!level.getBlockState(surface.above())
                                    .getCollisionShape(level, surface.above()).isEmpty() ||
                                !level.getBlockState(surface.above(2))
                                    .getCollisionShape(level, surface.above(2)).isEmpty()) {
                                failures.add(definition.id() + ": obstructed road at " + surface);
                            }
                        }
                    }
                }
                // Each port needs at least 8 laid surface samples, counted across all its edges.
                if (laid < 8) failures.add(definition.id() + ": insufficient actual road near port: " + laid);
                signature.append('\n').append(definition.id())
                    .append('|').append(new TreeMap<>(record.anchors()))
                    .append('|').append(record.structureBounds());
                row.addProperty("laidRoadSamples", laid);
                row.addProperty("approach", apron.toShortString());
            } catch (RuntimeException failure) {
                failures.add(definition.id() + ": " + failure);
            }
            evidence.add(row);
        }
        try {
            Path root = server.getWorldPath(LevelResource.ROOT);
            Path file = root.resolve("coastal-plan-signature.txt");
            // A fresh run stores the signature. A resume run that finds different text records a
            // failure rather than throwing.
            if (RESUME && !Files.readString(file).equals(signature.toString())) {
                failures.add("Reload changed coast, terrain, port anchors or footprints");
            }
            if (!RESUME) Files.writeString(file, signature);
            JsonObject report = new JsonObject();
            report.addProperty("status", failures.isEmpty() ? "PASS" : "FAIL");
            report.addProperty("mode", RESUME ? "resume" : "fresh");
            report.addProperty("seed", Long.toString(level.getSeed()));
            report.add("ports", evidence);
            report.add("failures", new Gson().toJsonTree(failures));
            // The report goes to a path relative to the process working directory, not into the
            // world folder.
            Files.writeString(Path.of("coastal-plan-report.json"),
                new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot retain coastal plan evidence", failure);
        }
        // Coastal mode counts as complete even when there are failures. The outcome is told only
        // through the report status and the FAIL log line.
        complete = true;
        AuthoredLocationChunkService.release(level, preload);
        if (failures.isEmpty()) {
            MegaCore.LOGGER.info("COASTAL_PLAN_SMOKE PASS seed={} mode={} ports={} failures=[]",
                level.getSeed(), RESUME ? "resume" : "fresh", evidence.size());
        } else {
            MegaCore.LOGGER.error("COASTAL_PLAN_SMOKE FAIL seed={} mode={} ports={} failures={}",
                level.getSeed(), RESUME ? "resume" : "fresh", evidence.size(), failures);
        }
        server.halt(false);
    }

    private static void stopping(final ServerStoppingEvent event) {
        // Any shutdown before acceptance, including one caused by an exception in tick, turns into
        // a failure here.
        if (!complete) throw new IllegalStateException("Road smoke stopped before acceptance");
        // Queries the bridge once more during shutdown. If that raises no exception, the stop-time
        // read is logged as passed.
        RoadArchitectBridge.protectsTree(event.getServer().overworld(), BlockPos.ZERO);
        MegaCore.LOGGER.info("ROAD_CHUNK_SMOKE STOP_READ_PASS");
    }

    /**
     * For each road junction, checks every path whose key contains the junction id. Every path
     * point within 12 of the junction, as measured by SectionedRoadPlanner.distance, must lie in a
     * loaded chunk, and within two blocks up or down it must have a laid surface with two air
     * blocks above. The first failure throws.
     */
    private static void verifyJunctionPaving(ServerLevel level) {
        RoadArchitectBridge.State state = RoadArchitectBridge.ready(level);
        int junctions = 0;
        int checked = 0;
        for (var node : state.graph.nodes().all().values()) {
            if (!node.type().equals("megacore:road_junction")) continue;
            junctions++;
            for (String key : state.paths.allStatuses().keySet()) {
                if (!Arrays.asList(KeyUtil.parsePathKey(key)).contains(node.id())) continue;
                for (BlockPos point : state.paths.getPath(key)) {
                    if (SectionedRoadPlanner.distance(point, node.pos()) > 12D) continue;
                    var chunk = level.getChunkSource().getChunkNow(point.getX() >> 4, point.getZ() >> 4);
                    if (chunk == null) throw new IllegalStateException("Junction witness chunk missing");
                    boolean covered = false;
                    // All five offsets are tried. One laid and clear offset is enough to cover the
                    // point, which allows for small height differences between the plan and the
                    // terrain.
                    for (int dy = -2; dy <= 2; dy++) {
                        var surface = point.offset(0, dy, 0);
                        if (state.sections.isLaidSurface(surface, chunk.getBlockState(surface)) &&
                            chunk.getBlockState(surface.above()).isAir() &&
                            chunk.getBlockState(surface.above(2)).isAir()) covered = true;
                    }
                    if (!covered) {
                        throw new IllegalStateException("Unpaved or obstructed junction arm at " +
                            point + " from " + node.pos());
                    }
                    checked++;
                }
            }
        }
        // points counts every checked arm point. A point within reach of two paths of the same
        // junction is counted once per path.
        MegaCore.LOGGER.info("ROAD_CHUNK_SMOKE JUNCTION_PAVING_PASS junctions={} points={}", junctions, checked);
    }
}
