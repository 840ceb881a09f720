/*
 * Plans the kraken expedition for the overworld: a coastal pier and a native ship structure out at
 * sea, each as a prepared worldgen plan. prepare takes one of three paths. If a saved pier and
 * ship exist, restore regenerates both and checks that their bounds match the saved ones. If the
 * world was already initialised without them, the kraken is recorded as absent. Otherwise select
 * walks coast candidates taken from the frozen mainland boundary and pairs the first usable shore
 * with a valid, spaced ship start at sea. Both plan-building paths inspect the ship deck to plan
 * rewards, store flags in KrakenWorldData and remember the sailor at the pier's home anchor.
 */
package com.elneren.megabossesrise;

import com.elneren.megabossesrise.mixin.KrakenStructureAccess;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.location.AuthoredLocationIdentity;
import com.elneren.megacore.location.AuthoredLocationKind;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationMultiplicity;
import com.elneren.megacore.location.LocationScope;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.npc.NpcLocationData;
import com.elneren.megacore.world.gateway.DormantGatewayWorldgen;
import com.elneren.megacore.world.road.LocationSiteSpacing;
import com.elneren.megacore.world.road.MainlandBoundary;
import com.elneren.megacore.world.road.OwnedRoadTerrain;
import com.elneren.megacore.world.road.RoadTerrainReadyEvent;
import com.elneren.megacore.world.road.RoadTerrainSampler;
import com.elneren.megacore.world.road.WildernessTerrainData;
import com.elneren.megacore.world.road.WildernessTerrainPlan;
import com.mojang.logging.LogUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

final class KrakenWorldgen {
    /**
     * Registry id of the ship structure that generate looks up; generate throws if the registry
     * lacks it.
     */
    static final ResourceLocation NATIVE_SHIP
            = ResourceLocation.parse("block_factorys_bosses:kraken_ship");

    private KrakenWorldgen() {}

    /**
     * Registers two world-singleton overworld landmarks, the pier and the ship, each with its
     * anchor roles. Only the pier carries the terrain-dependent approach flag. Each id is then
     * registered as its own producer.
     */
    static void registerLocations() {
        Set<ResourceLocation> pierRoles = Set.of(LocationAnchorRole.PRIMARY,
                LocationAnchorRole.ENTRANCE, LocationAnchorRole.SAFE_ARRIVAL,
                LocationAnchorRole.APPROACH, KrakenQuest.SAILOR_HOME,
                KrakenQuest.OUTWARD);
        AuthoredLocationCatalog.register(new AuthoredLocationDefinition(
                AuthoredLocationIdentity.owned("megabossesrise", "sailor_pier"),
                AuthoredLocationKind.LANDMARK, LocationScope.WORLD,
                Level.OVERWORLD.location(), LocationMultiplicity.WORLD_SINGLETON,
                KrakenQuest.PIER, pierRoles, Set.of(
                        AuthoredLocationDefinition.POINT_OF_INTEREST,
                        AuthoredLocationDefinition.TERRAIN_DEPENDENT_APPROACH)));
        AuthoredLocationCatalog.register(AuthoredLocationCatalog.worldPointOfInterest(
                AuthoredLocationIdentity.owned("megabossesrise", "cursed_ship"),
                AuthoredLocationKind.LANDMARK, Level.OVERWORLD.location(),
                LocationMultiplicity.WORLD_SINGLETON, KrakenQuest.SHIP,
                LocationAnchorRole.PRIMARY, LocationAnchorRole.ENTRANCE,
                LocationAnchorRole.SAFE_ARRIVAL,
                LocationAnchorRole.STRUCTURE_ORIGIN, KrakenQuest.SPAWNER,
                KrakenQuest.OUTWARD, KrakenQuest.JOURNAL_ANCHOR));
        AuthoredLocationAuthority.registerProducer(KrakenQuest.PIER,
                KrakenQuest.PIER);
        AuthoredLocationAuthority.registerProducer(KrakenQuest.SHIP,
                KrakenQuest.SHIP);
    }

    static void prepare(RoadTerrainReadyEvent event) {
        // Acts only on location-planning events for the overworld; every other event is ignored.
        if (!event.locationPlanning()
                || event.level().dimension() != Level.OVERWORLD)
            return;
        ServerLevel level = event.level();
        KrakenWorldData data = KrakenWorldData.get(level);
        AuthoredLocationRecord pier = KrakenQuest.site(level.getServer(),
                KrakenQuest.PIER);
        AuthoredLocationRecord ship = KrakenQuest.site(level.getServer(),
                KrakenQuest.SHIP);
        // A saved pier and ship must always come as a pair
        if (pier != null || ship != null) {
            // Exactly one saved record means the pair was stored inconsistently, so planning stops
            // instead of rebuilding half the expedition.
            if (pier == null || ship == null)
                throw new IllegalStateException("Incomplete saved coastal pair");
            // Restored plans are re-added on each such event, and the flags are rewritten so the
            // world stays marked as having a plan.
            List<PreparedLocationWorldgen.Plan> plans = restore(level, pier, ship);
            PreparedLocationWorldgen.addPreparedPlans(level, plans);
            data.planInitialized = true;
            data.hasPlan = true;
            data.setDirty();
            rememberSailor(level, pier.anchors());
            return;
        }
        // Worlds that were already set up without the kraken never get one
        if (data.planInitialized || level.getServer().getWorldData()
                .overworldData().isInitialized()) {
            // hasPlan=false is saved, so every later call still takes this branch as long as no
            // saved records appear.
            data.planInitialized = true;
            data.hasPlan = false;
            data.setDirty();
            return;
        }
        // The supplier given to resolve throws, so any fallback to it aborts planning with
        // "Unfrozen mainland" rather than building terrain here.
        WildernessTerrainPlan frozen = WildernessTerrainData.get(level)
                .resolve(false, () -> {
                    throw new IllegalStateException("Unfrozen mainland");
                });
        if (frozen == null || frozen.mainland().isEmpty())
            throw new IllegalStateException("Kraken requires finite mainland terrain");
        MainlandBoundary mainland = frozen.mainland().orElseThrow();
        // Existing prepared footprints become reservations keyed reserved_0, reserved_1 and so on,
        // in the order reservedFootprints returns them.
        LinkedHashMap<ResourceLocation, LocationSiteSpacing.Area> occupied =
                new LinkedHashMap<>();
        int index = 0;
        for (LocationSiteSpacing.Area area : PreparedLocationWorldgen
                .reservedFootprints(level))
            occupied.put(MegaBossesRise.id("reserved_" + index++), area);
        // The generator lambda builds native ship starts only for the chunks the search actually
        // tries.
        Selection selected = select(OwnedRoadTerrain.forLevel(level), mainland, occupied,
                chunk -> generate(level, chunk));
        BlockPos shore = selected.shore();
        Direction dir = selected.direction();
        ChunkPos chunk = selected.chunk();
        StructureStart start = selected.start();
        ImportedPortPiece dock = new ImportedPortPiece(shore, dir,
                selected.approachY());
        // The deck is read from the chosen start together with the pieces the mixin accessor
        // reports as destroyed for that chunk. Its reward, spawner, arrival and journal positions
        // feed both the rewards and the ship anchors.
        KrakenShipGeometry.Deck deck = KrakenShipGeometry.inspect(level, start,
                KrakenStructureAccess.megabossesrise$destroyedPieces(level, chunk));
        ExpeditionBossRewards.planKraken(level, deck.reward());
        Map<ResourceLocation, BlockPos> pierAnchors = pierAnchors(shore, dir,
                selected.approachY());
        // STRUCTURE_ORIGIN is the chunk's minimum corner at y 0, so restore can rebuild the same
        // chunk from it. For example, chunk (142,4) gives (2272,0,64), and new ChunkPos of that is
        // (142,4) again. OUTWARD is one block from the spawner toward the deck's facing.
        Map<ResourceLocation, BlockPos> shipAnchors = Map.of(
                LocationAnchorRole.PRIMARY, deck.spawner(),
                LocationAnchorRole.ENTRANCE, deck.arrival(),
                LocationAnchorRole.SAFE_ARRIVAL, deck.arrival(),
                LocationAnchorRole.STRUCTURE_ORIGIN,
                        new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ()),
                KrakenQuest.SPAWNER, deck.spawner(),
                KrakenQuest.OUTWARD, deck.spawner().relative(deck.facing()),
                KrakenQuest.JOURNAL_ANCHOR, deck.journal());
        PreparedLocationWorldgen.addPreparedPlans(level, List.of(
                dockPlan(level, dock, pierAnchors),
                shipPlan(start, chunk, shipAnchors)));
        data.planInitialized = true;
        data.hasPlan = true;
        data.setDirty();
        rememberSailor(level, pierAnchors);
        // requestedChunks is logged as a literal 0.
        LogUtils.getLogger().info("KRAKEN_PLAN pier={} ship={} requestedChunks=0",
                shore, start.getBoundingBox());
    }

    /**
     * A point on or near the mainland outline, paired with the direction the shore scan and the
     * ship search move along.
     */
    record CoastSupport(BlockPos position, Direction direction) {}

    /**
     * Result of a successful search: the pier's shore position, facing and approach height, plus
     * the ship's chunk and start.
     */
    record Selection(BlockPos shore, Direction direction, int approachY,
                     ChunkPos chunk, StructureStart start) {}

    /**
     * Tries candidates in the order coastalSupports gives and returns the first pier and ship pair
     * that passes every check. Failures are counted by reason in a TreeMap, so the log and the
     * exception list reasons alphabetically. Starts are cached per chunk, so a ship chunk reached
     * from several supports is generated once, and nativeCandidates counts distinct chunks tried.
     */
    static Selection select(RoadTerrainSampler terrain, MainlandBoundary mainland,
                            Map<ResourceLocation, LocationSiteSpacing.Area> occupied,
                            Function<ChunkPos, StructureStart> generator) {
        TreeMap<String, Integer> rejections = new TreeMap<>();
        int attempted = 0;
        HashMap<ChunkPos, StructureStart> starts = new HashMap<>();
        LocationSiteSpacing.Reservations pierReservations =
                new LocationSiteSpacing.Reservations(KrakenQuest.PIER, occupied);
        LocationSiteSpacing.Reservations shipReservations =
                new LocationSiteSpacing.Reservations(KrakenQuest.SHIP, occupied);
        for (CoastSupport candidate :
                coastalSupports(mainland)) {
            attempted++;
            BlockPos support = candidate.position();
            Direction dir = candidate.direction();
            BlockPos shore = compactShore(terrain, support, dir);
            if (shore == null) {
                rejections.merge("shore", 1, Integer::sum);
                continue;
            }
            if (!eastSector(mainland, shore)) {
                rejections.merge("sector", 1, Integer::sum);
                continue;
            }
            BoundingBox dockBounds = ImportedPortPiece.bounds(shore, dir);
            // The pier footprint must respect the existing reservations before any ship chunk is
            // generated for this shore.
            if (!pierReservations.accepts(dockBounds)) {
                rejections.merge("pier_spacing", 1, Integer::sum);
                continue;
            }
            // approachY is the block above the solid surface at the port's handoff point. For
            // example, with shore y 65 and a handoff solid height of 61.4, approachY is 62; the
            // gap of 3 exceeds 2, so the shore is rejected as port_grade.
            BlockPos handoff = ImportedPortPiece.approach(shore, dir, shore.getY());
            int approachY = (int) Math.floor(terrain.sample(handoff.getX(),
                    handoff.getZ()).solidHeight()) + 1;
            if (Math.abs(approachY - shore.getY()) > 2) {
                rejections.merge("port_grade", 1, Integer::sum);
                continue;
            }
            // Search for a ship start out at sea, offset sideways from the pier
            for (int distance : new int[]{1280, 1536, 1792})
                for (int shift : new int[]{0, 64, -64, 128, -128, 256, -256}) {
                    // The ship chunk lies `distance` blocks seaward and `shift` blocks to the
                    // clockwise side. For example, support (1000,0,0) facing EAST with distance
                    // 1280 and shift 64 gives (2280,0,64) (clockwise of EAST is SOUTH), which is
                    // chunk (142,4). All shifts are tried at 1280 before moving to 1536.
                    ChunkPos chunk = new ChunkPos(support
                            .relative(dir, distance)
                            .relative(dir.getClockWise(), shift));
                    // An invalid start is cached as well, so repeat visits count again as
                    // native_start without regenerating.
                    StructureStart start = starts.computeIfAbsent(chunk, generator);
                    if (!start.isValid()) {
                        rejections.merge("native_start", 1, Integer::sum);
                        continue;
                    }
                    if (!eastSector(mainland, start.getBoundingBox().getCenter())) {
                        rejections.merge("sector", 1, Integer::sum);
                        continue;
                    }
                    if (!marine(terrain, mainland, start.getBoundingBox())) {
                        rejections.merge("ocean", 1, Integer::sum);
                        continue;
                    }
                    // The ship must both fit the ship reservations and be separated from this
                    // candidate's dock bounds. Failing either counts as ship_spacing.
                    if (shipReservations.accepts(start.getBoundingBox())
                            && LocationSiteSpacing.Area.of(dockBounds)
                            .separated(LocationSiteSpacing.Area.of(
                                    start.getBoundingBox()))) {
                        LogUtils.getLogger().info("KRAKEN_SEARCH coastCandidates={} "
                                        + "nativeCandidates={} rejected={}",
                                attempted, starts.size(), rejections);
                        return new Selection(shore, dir, approachY, chunk, start);
                    }
                    rejections.merge("ship_spacing", 1, Integer::sum);
                }
        }
        // Reached only after every coast candidate and every distance and shift combination has
        // failed; the counts explain why.
        throw new IllegalStateException("No complete nonoverlapping coast and "
                + "native kraken ship: coastCandidates=" + attempted
                + ", nativeCandidates=" + starts.size()
                + ", rejected=" + rejections);
    }

    /**
     * Uses the fixed kraken direction list from BossSeaDirections.
     */
    static List<CoastSupport> coastalSupports(MainlandBoundary mainland) {
        return coastalSupports(mainland, List.of(BossSeaDirections.KRAKEN));
    }

    /**
     * The LinkedHashSet drops repeated supports and keeps the order in which they were found.
     * Extreme-vertex points come first, then edge samples at spacing 32, then at spacing 8.
     */
    static List<CoastSupport> coastalSupports(MainlandBoundary mainland,
                                              List<Direction> directions) {
        LinkedHashSet<CoastSupport> result = new LinkedHashSet<>();
        // Extreme vertex in each wanted direction first, then points along matching edges
        for (Direction dir : directions) {
            // The extreme vertex maximises the dot product with the direction's step. For EAST
            // (step x=1, z=0) that is the vertex with the largest x. orElseThrow fails on an
            // outline with no vertices.
            MainlandBoundary.Point vertex = mainland.vertices().stream().max(
                    Comparator.comparingDouble(p -> p.x() * dir.getStepX()
                            + p.z() * dir.getStepZ())).orElseThrow();
            // Besides the vertex itself, four points offset 80 and 160 blocks to either side are
            // added, all using the same direction.
            for (int sideways : new int[]{0, 80, -80, 160, -160})
                result.add(new CoastSupport(new BlockPos((int) Math.round(vertex.x()), 0,
                        (int) Math.round(vertex.z())).relative(dir.getClockWise(),
                        sideways), dir));
        }
        List<MainlandBoundary.Point> vertices = mainland.vertices();
        for (int spacing : new int[]{32, 8}) for (Direction wanted : directions)
        for (int i = 0; i < vertices.size(); i++) {
            MainlandBoundary.Point a = vertices.get(i);
            MainlandBoundary.Point b = vertices.get((i + 1) % vertices.size());
            double dx = b.x() - a.x(), dz = b.z() - a.z();
            // An edge that runs mostly along z maps to EAST or WEST by the sign of dz, and any
            // other edge maps to NORTH or SOUTH by the sign of dx. Equal |dx| and |dz| fall to the
            // x branch. For example, an edge from (0,0) to (10,100) maps to EAST.
            Direction outward = Math.abs(dz) > Math.abs(dx)
                    ? dz > 0 ? Direction.EAST : Direction.WEST
                    : dx > 0 ? Direction.NORTH : Direction.SOUTH;
            if (outward != wanted) continue;
            // steps is the edge length over the spacing, rounded up; both end points are included.
            // For example, a 100-block edge at spacing 32 gives 4 steps and 5 points.
            int steps = (int) Math.ceil(Math.hypot(dx, dz) / spacing);
            for (int j = 0; j <= steps; j++)
                result.add(new CoastSupport(new BlockPos(
                        (int) Math.round(a.x() + dx * j / steps), 0,
                        (int) Math.round(a.z() + dz * j / steps)), outward));
        }
        return List.copyOf(result);
    }

    /**
     * Offsets from the centre of the mainland's bounding box and accepts a 90-degree wedge opening
     * toward +x. With the centre at (0,0), (100,-100) passes because 100 ≥ 100, while (100,101)
     * fails.
     */
    static boolean eastSector(MainlandBoundary mainland, BlockPos pos) {
        double x = pos.getX() - (mainland.minX() + mainland.maxX()) / 2.0;
        double z = pos.getZ() - (mainland.minZ() + mainland.maxZ()) / 2.0;
        return x > 0.0 && x >= Math.abs(z);
    }

    /**
     * Scans from 768 blocks out back toward the support in 4-block steps, so the edge is the
     * outermost column with solid ground at 63 or above. Nine points given to
     * KrakenDockPiece.local must be dry (surface at most 0.5 above ground) and within 3 of the
     * edge height. The highest of them, at most 66, must sit no more than 2 above the handoff
     * ground. The column 24 blocks seaward must be water with ground below 62 and a surface no
     * higher than 62.5. Returns null on any failure.
     */
    static BlockPos shore(RoadTerrainSampler terrain, BlockPos support, Direction dir) {
        BlockPos edge = null;
        for (int distance = 768; distance >= 0; distance -= 4) {
            BlockPos p = support.relative(dir, distance);
            RoadTerrainSampler.TerrainSample column = terrain.sample(p.getX(), p.getZ());
            if (column.solidHeight() >= 63.0) {
                edge = new BlockPos(p.getX(), (int) Math.floor(column.solidHeight()) + 1,
                        p.getZ());
                break;
            }
        }
        if (edge == null) return null;
        int top = edge.getY();
        for (int r : new int[]{-6, 0, 6}) for (int f : new int[]{-25, -16, -8}) {
            BlockPos p = KrakenDockPiece.local(edge, dir, r, 0, f);
            RoadTerrainSampler.TerrainSample column = terrain.sample(p.getX(), p.getZ());
            if (column.height() - column.solidHeight() > 0.5
                    || Math.abs(column.solidHeight() + 1.0 - edge.getY()) > 3.0) return null;
            top = Math.max(top, (int) Math.floor(column.solidHeight()) + 1);
        }
        BlockPos handoff = KrakenDockPiece.local(edge, dir, 0, 0, -25);
        if (top > 66 || top - ((int) Math.floor(terrain.sample(handoff.getX(),
                handoff.getZ()).solidHeight()) + 1) > 2) return null;
        BlockPos water = edge.relative(dir, 24);
        RoadTerrainSampler.TerrainSample waterColumn = terrain.sample(water.getX(),
                water.getZ());
        if (waterColumn.solidHeight() >= 62.0 || waterColumn.height() > 62.5)
            return null;
        return new BlockPos(edge.getX(), top, edge.getZ());
    }

    /**
     * Finds the edge the same way as shore. top is the higher of the edge and the port entrance
     * ground, and must not exceed 67. Six points at local height 4 must be dry and within 2 of
     * top, and twelve more must keep solid ground between top-7 and top+2. The same seaward water
     * test follows, and the result is the edge raised to top.
     */
    static BlockPos compactShore(RoadTerrainSampler terrain, BlockPos support, Direction dir) {
        BlockPos edge = null;
        for (int distance = 768; distance >= 0; distance -= 4) {
            BlockPos p = support.relative(dir, distance);
            RoadTerrainSampler.TerrainSample column = terrain.sample(p.getX(), p.getZ());
            if (column.solidHeight() >= 63.0) {
                edge = p.atY((int) Math.floor(column.solidHeight()) + 1);
                break;
            }
        }
        if (edge == null) return null;
        BlockPos entrance = ImportedPortPiece.entrance(edge, dir);
        int top = Math.max(edge.getY(), (int) Math.floor(terrain.sample(entrance.getX(),
                entrance.getZ()).solidHeight()) + 1);
        if (top > 67) return null;
        for (int x : new int[]{-5, 0}) for (int z : new int[]{4, 5, 6}) {
            BlockPos p = ImportedPortPiece.local(edge, dir, x, 4, z);
            RoadTerrainSampler.TerrainSample c = terrain.sample(p.getX(), p.getZ());
            if (c.height() - c.solidHeight() > 0.5
                    || Math.abs(c.solidHeight() + 1.0 - top) > 2.0) return null;
        }
        for (int x : new int[]{0, 5, 10, 15}) for (int z : new int[]{0, 10, 20}) {
            BlockPos p = ImportedPortPiece.local(edge, dir, x, 4, z);
            RoadTerrainSampler.TerrainSample c = terrain.sample(p.getX(), p.getZ());
            if (c.solidHeight() < top - 7 || c.solidHeight() > top + 2) return null;
        }
        BlockPos water = edge.relative(dir, 24);
        RoadTerrainSampler.TerrainSample c = terrain.sample(water.getX(), water.getZ());
        if (c.solidHeight() >= 62.0 || c.height() > 62.5) return null;
        return edge.atY(top);
    }

    /**
     * Samples a 3×3 grid spanning the box widened by 32 on every side. Each point must be at least
     * 784 from the mainland boundary, have a surface within 1.1 of 62, and have solid ground no
     * higher than 51. One failing point rejects the box.
     */
    static boolean marine(RoadTerrainSampler terrain, MainlandBoundary boundary, BoundingBox box) {
        for (int x : new int[]{box.minX() - 32, box.getCenter().getX(), box.maxX() + 32})
            for (int z : new int[]{box.minZ() - 32, box.getCenter().getZ(), box.maxZ() + 32}) {
                RoadTerrainSampler.TerrainSample sample = terrain.sample(x, z);
                if (boundary.distance(x, z) < 784.0
                        || Math.abs(sample.height() - 62.0) > 1.1
                        || sample.solidHeight() > 51.0) return false;
            }
        return true;
    }

    /**
     * OUTWARD is the shore moved one block along dir, which lets restore recover the direction
     * from the saved anchors.
     */
    static Map<ResourceLocation, BlockPos> pierAnchors(BlockPos shore, Direction dir,
                                                       int approachY) {
        return Map.of(LocationAnchorRole.PRIMARY, shore,
                LocationAnchorRole.ENTRANCE, ImportedPortPiece.entrance(shore, dir),
                LocationAnchorRole.SAFE_ARRIVAL,
                        ImportedPortPiece.entrance(shore, dir),
                LocationAnchorRole.APPROACH,
                        ImportedPortPiece.approach(shore, dir, approachY),
                KrakenQuest.SAILOR_HOME, ImportedPortPiece.home(shore, dir),
                KrakenQuest.OUTWARD, shore.relative(dir));
    }

    /**
     * Rebuilds the pier piece and the ship start from the saved anchors and fails if either no
     * longer matches its saved bounds. Rewards are planned again from the regenerated deck.
     */
    private static List<PreparedLocationWorldgen.Plan> restore(ServerLevel level,
                                            AuthoredLocationRecord pier,
                                            AuthoredLocationRecord ship) {
        BlockPos shore = pier.requireAnchor(LocationAnchorRole.PRIMARY);
        BlockPos delta = pier.requireAnchor(KrakenQuest.OUTWARD).subtract(shore);
        // Direction.fromDelta returns null unless the offset is exactly one block along one axis,
        // so a malformed OUTWARD anchor is rejected here.
        Direction dir = Direction.fromDelta(delta.getX(), 0, delta.getZ());
        if (dir == null) throw new IllegalStateException("Invalid pier direction");
        // Tall saved bounds mean the imported port; otherwise the older dock piece
        StructurePiece dock = pier.structureBounds().orElseThrow().toBoundingBox()
                .getYSpan() > 20
                ? new ImportedPortPiece(shore, dir,
                        pier.requireAnchor(LocationAnchorRole.APPROACH).getY())
                : new KrakenDockPiece(shore, dir,
                        pier.requireAnchor(LocationAnchorRole.APPROACH).getY());
        // The ship chunk comes from STRUCTURE_ORIGIN, the chunk's minimum corner stored by
        // prepare.
        ChunkPos chunk = new ChunkPos(ship.requireAnchor(
                LocationAnchorRole.STRUCTURE_ORIGIN));
        StructureStart start = generate(level, chunk);
        // The same seed and chunk are expected to regenerate an identical ship; any difference in
        // either bounding box throws.
        if (!start.isValid()
                || !ship.structureBounds().orElseThrow().toBoundingBox()
                        .equals(start.getBoundingBox())
                || !pier.structureBounds().orElseThrow().toBoundingBox()
                        .equals(dock.getBoundingBox()))
            throw new IllegalStateException("Saved coastal geometry changed");
        KrakenShipGeometry.Deck deck = KrakenShipGeometry.inspect(level, start,
                KrakenStructureAccess.megabossesrise$destroyedPieces(level, chunk));
        ExpeditionBossRewards.planKraken(level, deck.reward());
        return List.of(dockPlan(level, dock, pier.anchors()),
                shipPlan(start, chunk, ship.anchors()));
    }

    /**
     * Wraps the single dock piece in a start of the dormant gateway structure, with reference
     * count 0. The start sits in the chunk that holds the pier's PRIMARY anchor, and the plan's
     * predicate always returns true.
     */
    private static PreparedLocationWorldgen.Plan dockPlan(ServerLevel level,
                                StructurePiece dock,
                                Map<ResourceLocation, BlockPos> anchors) {
        ChunkPos chunk = new ChunkPos(anchors.get(LocationAnchorRole.PRIMARY));
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .getHolderOrThrow(DormantGatewayWorldgen.STRUCTURE_KEY).value();
        StructureStart start = new StructureStart(structure, chunk, 0,
                new PiecesContainer(List.of(dock)));
        return new PreparedLocationWorldgen.Plan(KrakenQuest.PIER, start, chunk,
                anchors, (world, plan) -> true, false);
    }

    /**
     * The ship plan uses the native start unchanged and the same always-true predicate.
     */
    private static PreparedLocationWorldgen.Plan shipPlan(StructureStart start, ChunkPos chunk,
                                Map<ResourceLocation, BlockPos> anchors) {
        return new PreparedLocationWorldgen.Plan(KrakenQuest.SHIP, start,
                chunk, anchors, (world, plan) -> true, false);
    }

    /**
     * Runs the structure's own generation for the given chunk using the level seed, reference
     * count 0 and a biome check that accepts everything. Callers test isValid, because the result
     * can be an invalid start.
     */
    static StructureStart generate(ServerLevel level, ChunkPos chunk) {
        Structure structure = level.registryAccess()
                .registryOrThrow(Registries.STRUCTURE).get(NATIVE_SHIP);
        if (structure == null) throw new IllegalStateException("Pinned native kraken ship missing");
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        return structure.generate(level.registryAccess(), gen, gen.getBiomeSource(),
                level.getChunkSource().randomState(), level.getStructureManager(),
                level.getSeed(), chunk, 0, level, b -> true);
    }

    /**
     * The sailor is remembered at the SAILOR_HOME anchor; both the restored and the newly built
     * anchor maps include it.
     */
    private static void rememberSailor(ServerLevel level,
                                       Map<ResourceLocation, BlockPos> anchors) {
        NpcLocationData.get(level).remember(KrakenQuest.SAILOR, level,
                anchors.get(KrakenQuest.SAILOR_HOME));
    }
}
