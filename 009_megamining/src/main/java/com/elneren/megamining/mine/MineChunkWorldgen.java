/*
 * Precomputes authored mine block layouts and writes them into chunks while those chunks generate,
 * but only when the native chunk mode is on. roadsReady plans the overworld mines once the initial
 * road geometry is complete, and levelLoaded plans the Nether drift. Both hand their plans to
 * publish, which stores them in PLANS and merges their cells per chunk into GEOMETRY. During
 * generation, place writes each chunk's cells, and permitsFeatureWrite keeps other feature writes
 * off those cells. At server start, beforePlayers registers the interior geometry, forces every
 * planned chunk to load, verifies ores, portals and caches, then commits each location and
 * activates its ledger.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationBeginResult;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.quest.QuestPortalEndpointService;
import com.elneren.megacore.world.loading.WorldLoadProgress;
import com.elneren.megacore.world.road.OwnedRoadOriginResolver;
import com.elneren.megacore.world.road.OwnedRoadPlanning;
import com.elneren.megacore.world.road.RoadOrigin;
import com.elneren.megacore.world.road.RoadTerrainReadyEvent;
import com.elneren.megamining.MegaMining;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class MineChunkWorldgen {
    /**
     * Each level gets one list, set once by publish. plans() reads the lists and filters them by
     * server.
     */
    private static final Map<ServerLevel, List<Plan>> PLANS = new ConcurrentHashMap<>();
    /**
     * Maps level to packed chunk position to authored cells. Surface levels are filled by publish,
     * and interior levels are added later in beforePlayers.
     */
    private static final Map<ServerLevel, Map<Long, Map<BlockPos, BlockState>>> GEOMETRY =
            new ConcurrentHashMap<>();
    /**
     * True on a thread only while place is writing, so permitsFeatureWrite lets the mine's own
     * cells through.
     */
    private static final ThreadLocal<Boolean> WRITING = ThreadLocal.withInitial(() -> false);

    private MineChunkWorldgen() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MineChunkWorldgen::roadsReady);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MineChunkWorldgen::levelLoaded);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MineChunkWorldgen::beforePlayers);
        // Drops every entry whose level belongs to the stopped server, so plans() and GEOMETRY
        // hold nothing from it.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            PLANS.keySet().removeIf(level -> level.getServer() == event.getServer());
            GEOMETRY.keySet().removeIf(level -> level.getServer() == event.getServer());
            MineTerrainEnvelope.resetDiagnostics();
        });
    }

    private static void roadsReady(RoadTerrainReadyEvent event) {
        // Earlier events are ignored because the site preflight depends on the completed road
        // geometry.
        if (!event.initialGeometryComplete()) return;
        ServerLevel level = event.level();
        // A world counts as fresh only at game time 0 with an unbound legacy ledger and every
        // non-legacy catalog mine unplanned. For example, a world already at game time 1200 stores
        // "disabled" on its first resolve and is never planned here.
        boolean fresh = level.getGameTime() == 0L
                && MineWorldData.get(level).state() == MineWorldData.State.UNBOUND
                && AuthoredMineDefinition.ordered().stream().filter(mine -> !mine.legacyOldIron())
                .allMatch(mine -> MineCatalogData.get(level).entry(mine).state()
                        == MineCatalogData.State.UNPLANNED);
        if (!MineChunkGenerationMode.get(level).resolve(fresh)) return;
        List<Plan> plans = new ArrayList<>();
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            // Mines outside the overworld are skipped here. The Nether drift is planned in
            // levelLoaded.
            if (!mine.dimension().equals(Level.OVERWORLD.location())) continue;
            OwnedRoadPlanning.SitePreflight site = OwnedRoadPlanning.prepareSiteAsync(
                    level, MineAuthoredLocationDefinitions.definitionId(mine)).join();
            MineSurfacePlanner.Site chosen = MineSurfacePlanner.siteAtOwnedSeed(level, site);
            // A required mine cannot be omitted, so a missing site or a rejected road boundary
            // aborts instead of publishing a partial set.
            if (chosen == null) {
                throw new IllegalStateException("Invalid required mine geometry: " + mine.id());
            }
            var admission = InitialMineRoadBoundary.inspect(
                    site, chosen.surfaceAnchor(), chosen.forward());
            if (!admission.accepted()) {
                throw new IllegalStateException(admission.failureMessage(mine));
            }
            plans.add(prepare(level, mine, chosen, site.roadApproach()));
        }
        // publish throws if this level already has plans, so a second complete road event fails
        // loudly.
        publish(level, plans);
    }

    private static void levelLoaded(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The mode is read from the overworld. An unresolved mode reads as disabled, so nothing is
        // published for a Nether that loads before roadsReady resolves it.
        if (!level.dimension().equals(Level.NETHER) || !enabled(level.getServer())) return;
        AuthoredMineDefinition mine = AuthoredMineDefinition.NETHER_ORE_DRIFT;
        MineCatalogData.Entry entry = MineCatalogData.get(level).entry(mine);
        MineSurfacePlanner.Site site;
        // When the catalog already stores both anchors, the same site is reused and its facing is
        // derived from them instead of searching again.
        if (entry.surface() != null && entry.interior() != null) {
            site = new MineSurfacePlanner.Site(
                    entry.surface(),
                    MineGeometry.forward(entry.surface(), entry.interior()), 0);
        } else {
            // Otherwise the Nether site is searched around the overworld road origin's x and z, at
            // height 80.
            ServerLevel overworld = level.getServer().overworld();
            RoadOrigin origin = OwnedRoadOriginResolver.resolve(
                    overworld.getChunkSource().randomState());
            site = CatalogMinePlanner.findNether(level, mine, BlockPos.containing(
                    origin.x(), 80.0D, origin.z()));
        }
        if (site == null) {
            throw new IllegalStateException("Required Nether mine has no admissible site");
        }
        // The road handoff is derived from the site itself, since no road preflight exists for
        // this mine.
        publish(level, List.of(prepare(level, mine, site,
                MineAuthoredLocationProjection.roadHandoff(
                        site.surfaceAnchor(), site.forward()))));
    }

    static boolean enabled(MinecraftServer server) {
        return MineChunkGenerationMode.get(server.overworld()).enabled();
    }

    /**
     * Builds the surface layout and the interior layout, opens the location record and ledger for
     * the mine, then frames the portals. The parameter named overworld receives the Nether level
     * when called from levelLoaded.
     */
    private static Plan prepare(ServerLevel overworld, AuthoredMineDefinition mine,
                                MineSurfacePlanner.Site site, BlockPos roadHandoff) {
        BlockPos surface = site.surfaceAnchor();
        BlockPos interior = site.interiorAnchor();
        Direction facing = site.forward();
        var surfacePlan = AuthoredCaveLayout.surface(mine, surface, facing);
        List<OldIronMineLayout.Placement> interiorCells;
        List<OldIronMineLayout.Deposit> deposits;
        List<MineRewardCachePlan> caches;
        LocationKey key;
        if (mine.legacyOldIron()) {
            OldIronMineLayout.Plan plan = OldIronMineLayout.create(interior, facing);
            interiorCells = plan.placements();
            deposits = plan.deposits();
            caches = plan.rewardCaches();
            AuthoredLocationBeginResult begin = MineAuthoredLocationProjection.beginOldIron(
                    overworld, surface, interior, roadHandoff);
            key = begin.record().key();
            MineWorldData.get(overworld).begin(mine.id().toString(),
                    mine.interiorDimension().toString(), 20, deposits);
        } else {
            CatalogMineLayout.Plan plan = CatalogMineLayout.create(mine, interior, facing);
            interiorCells = plan.placements();
            deposits = plan.deposits();
            caches = plan.rewardCaches();
            MineCatalogData data = MineCatalogData.get(overworld);
            AuthoredLocationBeginResult begin = MineAuthoredLocationProjection.begin(
                    overworld, mine, surface, facing, roadHandoff,
                    Math.max(1, data.entry(mine).instanceNumber()));
            key = begin.record().key();
            data.begin(mine, surface, interior, 11, deposits);
        }
        // The portal axis is perpendicular to the facing: facing NORTH turns clockwise to EAST,
        // which gives axis X.
        BlockState portal = MegaMiningBlocks.MINE_LIFT_PORTAL.get().defaultBlockState()
                .setValue(MineLiftPortalBlock.AXIS, facing.getClockWise().getAxis());
        List<OldIronMineLayout.Placement> surfaceCells = MinePortalLayout.closeAndFrame(
                surfacePlan.placements(), surface, facing, false, portal);
        // Both sides are framed from the surface anchor, and the boolean selects the interior
        // side.
        List<OldIronMineLayout.Placement> interiorPortalCells = MinePortalLayout.closeAndFrame(
                interiorCells, surface, facing, true, portal);
        return new Plan(mine, key, surface, interior, facing,
                chunks(surfaceCells), chunks(interiorPortalCells),
                List.copyOf(deposits), List.copyOf(caches));
    }

    /**
     * Groups placements by packed chunk position. A repeated position keeps its last state, and
     * Map.copyOf does not keep the LinkedHashMap's insertion order.
     */
    private static Map<Long, Map<BlockPos, BlockState>> chunks(
            List<OldIronMineLayout.Placement> cells) {
        LinkedHashMap<Long, Map<BlockPos, BlockState>> mutable = new LinkedHashMap<>();
        for (OldIronMineLayout.Placement cell : cells) {
            mutable.computeIfAbsent(new ChunkPos(cell.position()).toLong(),
                    ignored -> new LinkedHashMap<>()).put(cell.position(), cell.state());
        }
        HashMap<Long, Map<BlockPos, BlockState>> immutable = new HashMap<>();
        mutable.forEach((chunk, values) -> immutable.put(chunk, Map.copyOf(values)));
        return Map.copyOf(immutable);
    }

    private static void publish(ServerLevel level, List<Plan> plans) {
        // putIfAbsent makes publication happen once per level, and a second call throws before
        // GEOMETRY is touched.
        if (PLANS.putIfAbsent(level, List.copyOf(plans)) != null) {
            throw new IllegalStateException("Mine chunk geometry published twice");
        }
        HashMap<Long, Map<BlockPos, BlockState>> all = new HashMap<>();
        for (Plan plan : plans) {
            // Merges every plan's cells per chunk. Where two plans author the same position, the
            // later plan in the list wins.
            plan.chunks().forEach((chunk, cells) -> all.computeIfAbsent(
                    chunk, ignored -> new HashMap<>()).putAll(cells));
        }
        HashMap<Long, Map<BlockPos, BlockState>> frozen = new HashMap<>();
        all.forEach((chunk, cells) -> frozen.put(chunk, Map.copyOf(cells)));
        GEOMETRY.put(level, Map.copyOf(frozen));
        for (Plan plan : plans) {
            MegaMining.LOGGER.info("MINE_CHUNK_PLAN {} entrance={} chunks={} before generation",
                    plan.mine().id(), plan.surface().toShortString(), plan.chunks().size());
        }
    }

    public static void place(WorldGenLevel world, ChunkAccess chunk) {
        // Only writes during chunk generation through a WorldGenRegion, and only for chunks that
        // have authored cells.
        if (!(world instanceof WorldGenRegion)) return;
        var all = GEOMETRY.get(world.getLevel());
        if (all == null) return;
        var cells = all.get(chunk.getPos().toLong());
        if (cells == null) return;
        // The flag lets the writes below pass the feature guard. Removing it in finally keeps it
        // from staying set when a cell is rejected.
        WRITING.set(true);
        try {
            cells.forEach((position, state) -> {
                // A rejected write is tolerated only when the cell already holds the authored state.
                if (!world.setBlock(position, state, 4)
                        && !world.getBlockState(position).equals(state)) {
                    throw new IllegalStateException("Mine generation rejected authored cell "
                            + position + " in " + chunk.getPos());
                }
            });
        } finally {
            WRITING.remove();
        }
    }

    /**
     * Returns true while place runs, when the level has no geometry, or when the position is not
     * an authored cell. For example, position x=35, z=-3 maps to chunk (2, -1), because -3 >> 4 is
     * -1.
     */
    public static boolean permitsFeatureWrite(ServerLevel level, BlockPos position) {
        if (WRITING.get()) return true;
        var all = GEOMETRY.get(level);
        if (all == null) return true;
        var cells = all.get(ChunkPos.asLong(position.getX() >> 4, position.getZ() >> 4));
        return cells == null || !cells.containsKey(position);
    }

    /**
     * Runs at server start. The plan count across all of the server's levels must equal every
     * authored mine, Nether drift included, or startup fails.
     */
    private static void beforePlayers(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        if (!enabled(server)) return;
        List<Plan> all = plans(server);
        if (all.size() != AuthoredMineDefinition.ordered().size()) {
            throw new IllegalStateException("Missing native mine plan before login");
        }
        WorldLoadProgress.Session loading = WorldLoadProgress.session(server);
        // progress stays null when no loading session exists, and each use below checks for that.
        WorldLoadProgress.Work progress = loading == null ? null
                : loading.stage(WorldLoadProgress.Phase.STRUCTURES, all.size(),
                        "loading.megacore.structures");
        for (Plan plan : all) {
            ServerLevel interior = MineRenewalService.level(server, plan.mine());
            ServerLevel overworld = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    plan.mine().dimension()));
            if (interior == null || overworld == null) {
                throw new IllegalStateException("Missing mine dimension " + plan.mine().id());
            }
            // Interior geometry is registered before any interior chunk is loaded, so place writes
            // those cells when the chunks generate.
            GEOMETRY.put(interior, plan.interiorChunks());
            // A mine whose location already has a current record was materialized in an earlier
            // run. Only its ledger is activated, and loading and verification are skipped.
            if (AuthoredLocationAuthority.current(
                    server, MineAuthoredLocationDefinitions.definitionId(plan.mine()))
                    .isPresent()) {
                activateLedger(interior, plan.mine());
                continue;
            }
            if (progress != null) {
                progress.active(AuthoredLocationCatalog.require(
                        MineAuthoredLocationDefinitions.definitionId(plan.mine())).nameKey());
            }
            long startedNanos = System.nanoTime();
            // getChunk forces each planned chunk through generation, which runs place for its
            // cells.
            for (long packed : plan.chunks().keySet()) {
                ChunkPos chunk = new ChunkPos(packed);
                overworld.getChunk(chunk.x, chunk.z);
            }
            for (long packed : plan.interiorChunks().keySet()) {
                ChunkPos chunk = new ChunkPos(packed);
                interior.getChunk(chunk.x, chunk.z);
            }
            // Every deposit must hold its native ore block, which confirms the interior cells were
            // actually generated.
            for (OldIronMineLayout.Deposit deposit : plan.deposits()) {
                if (!interior.getBlockState(deposit.position()).is(
                        deposit.kind().nativeState().getBlock())) {
                    throw new IllegalStateException("Missing native mine ore "
                            + plan.mine().id() + " at " + deposit.position());
                }
            }
            MinePortalLayout.requirePassage(overworld, interior, plan.surface(), plan.facing());
            QuestPortalEndpointService.materialized(overworld,
                    MegaMiningBlocks.MINE_LIFT_PORTAL.getId(),
                    MinePortalLayout.portal(plan.surface(), plan.facing(), false));
            QuestPortalEndpointService.materialized(interior,
                    MegaMiningBlocks.MINE_LIFT_PORTAL.getId(),
                    MinePortalLayout.portal(plan.surface(), plan.facing(), true));
            if (!MineRewardCacheService.initialize(interior, plan.mine(), plan.caches())) {
                throw new IllegalStateException("Mine caches are not ready before login: "
                        + plan.mine().id());
            }
            // The location is committed only after every check above passes, so a failed check
            // leaves it uncommitted.
            MineAuthoredLocationProjection.commit(overworld, plan.mine(), plan.key());
            activateLedger(interior, plan.mine());
            if (progress != null) {
                progress.completed(plan.mine().id().toString());
            }
            MegaMining.LOGGER.info("MINE_CHUNK_READY {} before players durationMs={}",
                    plan.mine().id(), (System.nanoTime() - startedNanos) / 1_000_000L);
        }
        if (loading != null) {
            loading.stage(WorldLoadProgress.Phase.JOINING, -1, "loading.megacore.joining");
        }
    }

    /**
     * Marks the ledger active only when it is not active already. Legacy mines use MineWorldData,
     * and the others use their MineCatalogData entry.
     */
    private static void activateLedger(ServerLevel interior, AuthoredMineDefinition mine) {
        if (mine.legacyOldIron()) {
            if (MineWorldData.get(interior).state() != MineWorldData.State.ACTIVE) {
                MineWorldData.get(interior).markActive();
            }
        } else if (MineCatalogData.get(interior).entry(mine).state()
                != MineCatalogData.State.ACTIVE) {
            MineCatalogData.get(interior).markActive(mine);
        }
    }

    /**
     * Flattens every level's plans for this server into one list, sorted by each mine's order.
     */
    static List<Plan> plans(MinecraftServer server) {
        return PLANS.entrySet().stream()
                .filter(entry -> entry.getKey().getServer() == server)
                .flatMap(entry -> entry.getValue().stream())
                .sorted(Comparator.comparingInt(plan -> plan.mine().order()))
                .toList();
    }

    /**
     * chunks holds surface cells in the mine's own dimension, and interiorChunks holds interior
     * cells. Both are keyed by packed chunk position.
     */
    record Plan(AuthoredMineDefinition mine, LocationKey key,
                BlockPos surface, BlockPos interior, Direction facing,
                Map<Long, Map<BlockPos, BlockState>> chunks,
                Map<Long, Map<BlockPos, BlockState>> interiorChunks,
                List<OldIronMineLayout.Deposit> deposits,
                List<MineRewardCachePlan> caches) {
    }
}
