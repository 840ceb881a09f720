/*
 * Plans one overworld landmark for each Illager structure when road terrain becomes ready, and
 * reuses saved sites on later runs. register wires the catalog definitions, producers,
 * structure-set policy and event listeners. prepare walks the planned entries in list order. For
 * each one it either regenerates a saved structure at its recorded chunk, or scans shuffled
 * candidate chunks until one passes the spacing, terrain and road-distance checks. Each chosen
 * footprint goes into a shared occupied map before the next entry is planned, so earlier entries
 * take precedence. The finished plans go to PreparedLocationWorldgen, which protectsTree later
 * reads back.
 */
package com.elneren.megabic.illager;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.location.AuthoredLocationIdentity;
import com.elneren.megacore.location.AuthoredLocationKind;
import com.elneren.megacore.location.AuthoredLocationPlanningContext;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationMultiplicity;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.world.WorldgenStructurePolicy;
import com.elneren.megacore.world.road.LocationSiteSpacing;
import com.elneren.megacore.world.road.MainlandBoundary;
import com.elneren.megacore.world.road.OwnedRoadTerrain;
import com.elneren.megacore.world.road.RoadTerrainReadyEvent;
import com.elneren.megacore.world.road.RoadTerrainSampler;
import com.elneren.megacore.world.road.WildernessTerrainData;
import com.elneren.megacore.world.road.WildernessTerrainPlan;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class IllagerLandmarks {
    /**
     * The path serves both as the native structure path and as the suffix of the owned id: for
     * smeltery, id() is megabic:illager_smeltery and structure() is illagerstructures:smeltery.
     * marine selects sea placement, the y 63 primary anchor and the marine arrival planner.
     */
    public record Entry(String path, boolean marine) {
        public ResourceLocation id() { return ResourceLocation.parse("megabic:illager_" + path); }
        public ResourceLocation structure() { return ResourceLocation.parse("illagerstructures:" + path); }
        public String nameKey() { return AuthoredLocationIdentity.owned("megabic", id().getPath()).nameKey(); }
    }

    /**
     * Planned in every world; these are the only entries that find resolves and visit reconciles.
     */
    public static final List<Entry> ENTRIES = List.of(
            new Entry("illager_fort", false),
            new Entry("smeltery", false),
            new Entry("balloon_tower", false),
            new Entry("illager_mole_surface", false),
            new Entry("illager_galleon", true),
            new Entry("ocean_citadel", true)
    );
    /**
     * Still registered and packed, but plannedEntries includes one only when a saved record for
     * its id already exists, so a new world never places them.
     */
    public static final List<Entry> LEGACY_ENTRIES = List.of(
            new Entry("monastery", false), new Entry("monk_tower", false),
            new Entry("ruined_church", false), new Entry("tower_ruin", false));
    /**
     * Every entry here gets a catalog definition, a producer and a rewritten template in
     * IllagerResourcePack.
     */
    public static final List<Entry> TEMPLATES = Stream.concat(ENTRIES.stream(), LEGACY_ENTRIES.stream()).toList();
    private IllagerLandmarks() {}
    public static Optional<Entry> find(ResourceLocation id) { return ENTRIES.stream().filter(e -> e.id().equals(id)).findFirst(); }

    public static void register(IEventBus bus) {
        // The pack listener goes on the bus passed in, while the landmark listeners below go on
        // the NeoForge game bus.
        bus.addListener(IllagerResourcePack::addPacks);
        IllagerExplorationQuests.register();
        SideBossContent.register(bus);
        for (Entry entry : TEMPLATES) {
            AuthoredLocationCatalog.register(definition(entry));
            AuthoredLocationAuthority.registerProducer(entry.id(), entry.id());
        }
        // Pairs each of the six native illagerstructures sets with megacore:disabled in the
        // structure policy; the landmarks themselves are placed through prepare.
        for (String set : List.of("grounds", "ice", "monks", "pirates", "ruins", "undergrounds"))
            WorldgenStructurePolicy.registerExpectedStructureSet("megabic",
                    ResourceLocation.parse("illagerstructures:" + set), ResourceLocation.parse("megacore:disabled"));
        // LOW priority makes prepare run after normal and higher priority listeners of the same
        // event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, IllagerLandmarks::prepare);
        NeoForge.EVENT_BUS.addListener(IllagerLandmarks::visit);
        IllagerWorldgenSmoke.register();
    }

    /**
     * Current entries always come first, followed only by legacy entries that already have a saved
     * record.
     */
    static List<Entry> plannedEntries(Set<ResourceLocation> savedDefinitions) {
        return Stream.concat(ENTRIES.stream(), LEGACY_ENTRIES.stream()
                .filter(entry -> savedDefinitions.contains(entry.id()))).toList();
    }

    /**
     * Each landmark is an owned overworld world-singleton with four anchor roles; prepare fills
     * all four when it plans a new site.
     */
    static AuthoredLocationDefinition definition(Entry entry) {
        return AuthoredLocationCatalog.worldPointOfInterest(AuthoredLocationIdentity.owned("megabic", entry.id().getPath()),
                AuthoredLocationKind.LANDMARK, Level.OVERWORLD.location(), LocationMultiplicity.WORLD_SINGLETON, entry.id(),
                new ResourceLocation[]{LocationAnchorRole.PRIMARY, LocationAnchorRole.STRUCTURE_ORIGIN,
                        LocationAnchorRole.ENTRANCE, LocationAnchorRole.SAFE_ARRIVAL});
    }

    private static void prepare(RoadTerrainReadyEvent event) {
        // Only the overworld location-planning pass plans landmarks; any other ready event is
        // ignored.
        if (!event.locationPlanning() || event.level().dimension() != Level.OVERWORLD) return;
        ServerLevel level = event.level();
        // The supplier throws instead of building a plan, so planning fails unless the terrain was
        // already frozen. A missing mainland also fails, because candidates and suitable both
        // measure against it.
        WildernessTerrainPlan frozen = WildernessTerrainData.get(level).resolve(false,
                () -> { throw new IllegalStateException("Terrain not frozen"); });
        if (frozen == null || frozen.mainland().isEmpty()) throw new IllegalStateException("Illager landmarks require the frozen finite mainland");
        MainlandBoundary mainland = frozen.mainland().orElseThrow();
        RoadTerrainSampler terrain = OwnedRoadTerrain.forLevel(level);
        // Insertion-ordered footprints that later entries must avoid: first the prepared
        // reservations under synthetic existing_N keys, then the structure bounds of saved
        // overworld records, keyed by definition id.
        LinkedHashMap<ResourceLocation, LocationSiteSpacing.Area> occupied = new LinkedHashMap<>();
        int index = 0;
        for (var area : PreparedLocationWorldgen.reservedFootprints(level)) occupied.put(ResourceLocation.parse("megabic:existing_" + index++), area);
        List<AuthoredLocationRecord> records = AuthoredLocationAuthority.snapshot(level.getServer()).records();
        for (AuthoredLocationRecord record : records) if (record.dimension().equals(Level.OVERWORLD.location())) record.structureBounds().ifPresent(b -> occupied.put(record.key().definitionId(), LocationSiteSpacing.Area.of(b.toBoundingBox())));
        // All route points flattened into one list; every candidate footprint must stay at least
        // 24 blocks from each of them.
        List<BlockPos> roads = event.routes().stream().flatMap(Collection::stream).toList();
        ArrayList<PreparedLocationWorldgen.Plan> plans = new ArrayList<>();
        // Ids with any saved record decide which legacy entries are planned.
        Set<ResourceLocation> savedDefinitions = records.stream().map(r -> r.key().definitionId()).collect(Collectors.toSet());
        for (Entry entry : plannedEntries(savedDefinitions)) {
            Optional<AuthoredLocationRecord> saved = AuthoredLocationAuthority.record(level.getServer(), LocationKey.worldSingleton(entry.id()));
            LocationSiteSpacing.Reservations reservations = new LocationSiteSpacing.Reservations(entry.id(), occupied);
            PreparedLocationWorldgen.Plan selected = null;
            if (saved.isPresent()) {
                AuthoredLocationRecord record = saved.orElseThrow();
                // A saved site is regenerated from its recorded chunk and must give back the same
                // bounding box, since the saved anchors and reservations depend on that geometry;
                // any mismatch stops planning.
                ChunkPos chunk = new ChunkPos(record.requireAnchor(LocationAnchorRole.STRUCTURE_ORIGIN));
                StructureStart start = generate(level, entry, chunk);
                if (!start.isValid() || !record.structureBounds().orElseThrow().toBoundingBox().equals(start.getBoundingBox()))
                    throw new IllegalStateException("Saved landmark geometry changed: " + entry.id());
                // A record without SAFE_ARRIVAL gets one computed from the regenerated start.
                // ENTRANCE is overwritten with the same position, and the upgraded revision
                // replaces the record.
                if (!record.anchors().containsKey(LocationAnchorRole.SAFE_ARRIVAL)) {
                    BlockPos arrival = arrival(level, entry, start, terrain);
                    HashMap<ResourceLocation, BlockPos> upgraded = new HashMap<>(record.anchors());
                    upgraded.put(LocationAnchorRole.ENTRANCE, arrival);
                    upgraded.put(LocationAnchorRole.SAFE_ARRIVAL, arrival);
                    record = AuthoredLocationAuthority.upgradeAnchorSchema(level, entry.id(), record.key(), record.revision(), upgraded);
                }
                selected = plan(entry, start, chunk, record.anchors());
            } else {
                // Candidates come in a seeded, shuffled order, and the first one that passes every
                // check wins.
                for (ChunkPos chunk : candidates(mainland, level.getSeed(), entry)) {
                    int x = chunk.getMiddleBlockX(), z = chunk.getMiddleBlockZ();
                    // A cheap pre-check on a 73 by 73 block square around the chunk centre, run
                    // before any generation; for the chunk centred at x 8, z 8 it tests -28 to 44
                    // on both axes.
                    LocationSiteSpacing.Area coarse = new LocationSiteSpacing.Area(x - 36, z - 36, x + 36, z + 36);
                    if (!reservations.accepts(coarse) || !suitable(terrain, mainland, coarse, entry.marine())
                            || roads.stream().anyMatch(p -> distance(coarse, p) < 24.0)) continue;
                    StructureStart start = generate(level, entry, chunk);
                    if (!start.isValid()) continue;
                    // The same three checks repeat on the generated bounding box, which can be
                    // larger than the coarse square or offset from it.
                    BoundingBox box = start.getBoundingBox(); LocationSiteSpacing.Area actual = LocationSiteSpacing.Area.of(box);
                    if (!reservations.accepts(actual) || !suitable(terrain, mainland, actual, entry.marine())
                            || roads.stream().anyMatch(p -> distance(actual, p) < 24.0)) continue;
                    // PRIMARY sits at the box centre, at y 63 for marine sites and one block above
                    // the sampled surface otherwise. STRUCTURE_ORIGIN stores the chunk's minimum
                    // corner so that a restore can rebuild the same ChunkPos.
                    int px = (box.minX() + box.maxX()) / 2, pz = (box.minZ() + box.maxZ()) / 2;
                    int py = entry.marine() ? 63 : (int) terrain.sample(px, pz).height() + 1;
                    BlockPos arrival;
                    // An arrival the planner cannot place rejects only this candidate; the loop
                    // moves on to the next chunk.
                    try {
                        arrival = arrival(level, entry, start, terrain);
                    } catch (AuthoredLocationPlanningContext.UnusablePreparedGeometry unsuitable) {
                        continue;
                    }
                    selected = plan(entry, start, chunk, Map.of(
                            LocationAnchorRole.PRIMARY, new BlockPos(px, py, pz),
                            LocationAnchorRole.STRUCTURE_ORIGIN, new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ()),
                            LocationAnchorRole.ENTRANCE, arrival,
                            LocationAnchorRole.SAFE_ARRIVAL, arrival));
                    break;
                }
            }
            // Every planned entry is required, so running out of candidates fails planning rather
            // than skipping the landmark.
            if (selected == null) throw new IllegalStateException("No suitable nonoverlapping site for required landmark " + entry.id());
            // Reserving and recording the final box before the next iteration makes later entries
            // keep clear of this one.
            reservations.require(selected.start().getBoundingBox());
            occupied.put(entry.id(), LocationSiteSpacing.Area.of(selected.start().getBoundingBox()));
            plans.add(selected);
            LogUtils.getLogger().info("ILLAGER_LANDMARK_PLAN {} marine={} restored={} bounds={}", entry.id(), entry.marine(), saved.isPresent(), selected.start().getBoundingBox());
        }
        PreparedLocationWorldgen.addPreparedPlans(level, plans);
    }

    private static PreparedLocationWorldgen.Plan plan(Entry entry, StructureStart start, ChunkPos chunk,
                                                     java.util.Map<ResourceLocation, BlockPos> anchors) {
        return new PreparedLocationWorldgen.Plan(entry.id(), start, chunk, anchors, (world, plan) -> true, false);
    }

    private static BlockPos arrival(ServerLevel level, Entry entry, StructureStart start, RoadTerrainSampler terrain) {
        // A land arrival needs only the box and the terrain. A marine one needs exactly one native
        // pool piece, so that the template, position and rotation can be read from it; anything
        // else throws.
        if (!entry.marine()) return IllagerArrivalPlanner.land(start.getBoundingBox(), terrain);
        if (start.getPieces().size() == 1 && start.getPieces().getFirst() instanceof PoolElementStructurePiece piece)
            return IllagerArrivalPlanner.marine(level.getStructureManager().get(entry.structure()).orElseThrow(),
                    piece.getPosition(), piece.getRotation(), level.getSeaLevel());
        throw new IllegalStateException("Marine landmark must use its reviewed native piece: " + entry.id());
    }

    /**
     * Runs the registered structure's generator directly for one chunk, with a biome predicate
     * that accepts every biome. A structure id missing from the registry fails at once.
     */
    private static StructureStart generate(ServerLevel level, Entry entry, ChunkPos chunk) {
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(entry.structure());
        if (structure == null) throw new IllegalStateException("Required Illager structure missing: " + entry.structure());
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        return structure.generate(level.registryAccess(), generator, generator.getBiomeSource(),
                level.getChunkSource().randomState(), level.getStructureManager(), level.getSeed(), chunk,
                0, level, biome -> true);
    }

    /**
     * Walks an 80-block grid over the mainland bounds, widened by 1280 blocks for marine entries.
     * Land entries keep points where boundary.distance is exactly 0, and marine entries keep
     * points 848 to 1200 away. With minX -1000 and maxX 1000, a land scan visits 26 columns. The
     * shuffle seed mixes the world seed with the path hash, which gives each entry its own
     * repeatable order.
     */
    static List<ChunkPos> candidates(MainlandBoundary boundary, long seed, Entry entry) {
        int margin = entry.marine() ? 1280 : 0;
        ArrayList<ChunkPos> result = new ArrayList<>();
        for (int x = (int) boundary.minX() - margin; x <= boundary.maxX() + margin; x += 80)
            for (int z = (int) boundary.minZ() - margin; z <= boundary.maxZ() + margin; z += 80) {
                double distance = boundary.distance(x, z);
                if (entry.marine() ? distance >= 848.0 && distance <= 1200.0 : distance == 0.0) result.add(new ChunkPos(new BlockPos(x, 0, z)));
            }
        Collections.shuffle(result, new Random(seed ^ entry.path().hashCode()));
        return List.copyOf(result);
    }

    private static double distance(LocationSiteSpacing.Area box, BlockPos pos) {
        return box.distance(new LocationSiteSpacing.Area(pos.getX(), pos.getZ(), pos.getX(), pos.getZ()));
    }

    /**
     * Samples nine columns: the minimum, middle and maximum x, each crossed with the same three z
     * values. Marine boxes need every sample at least 784 from the mainland, height within 1.1 of
     * 62, and at least 7 between height and solidHeight. Land boxes need every sample on the
     * mainland with solidHeight at 64 or more, a gap of at most 0.5 and a solid-height spread of
     * at most 5. So solid heights from 66 to 71 pass, while 66 to 72 fail.
     */
    static boolean suitable(RoadTerrainSampler terrain, MainlandBoundary boundary, LocationSiteSpacing.Area box, boolean marine) {
        double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
        for (int x : new int[]{box.minX(), (box.minX() + box.maxX()) / 2, box.maxX()})
            for (int z : new int[]{box.minZ(), (box.minZ() + box.maxZ()) / 2, box.maxZ()}) {
                RoadTerrainSampler.TerrainSample column = terrain.sample(x, z);
                if (marine) {
                    if (boundary.distance(x, z) < 784.0 || Math.abs(column.height() - 62.0) > 1.1 ||
                            column.height() - column.solidHeight() < 7.0) return false;
                } else {
                    if (boundary.distance(x, z) != 0.0 || column.height() - column.solidHeight() > 0.5 ||
                            column.solidHeight() < 64.0) return false;
                    low = Math.min(low, column.solidHeight()); high = Math.max(high, column.solidHeight());
                }
            }
        return marine || high - low <= 5.0;
    }

    /**
     * True when pos lies within five blocks horizontally and eight vertically of a planned land
     * landmark's box; with minX 100, an x of 95 still counts. Marine and legacy entries are never
     * checked, and entries without a plan are skipped.
     */
    public static boolean protectsTree(ServerLevel level, BlockPos pos) {
        for (Entry entry : ENTRIES) {
            if (entry.marine()) continue;
            java.util.Optional<PreparedLocationWorldgen.Plan> plan = PreparedLocationWorldgen.plan(level, entry.id());
            if (plan.isEmpty()) continue;
            BoundingBox b = plan.orElseThrow().start().getBoundingBox();
            if (pos.getX() >= b.minX() - 5 && pos.getX() <= b.maxX() + 5 && pos.getZ() >= b.minZ() - 5 &&
                    pos.getZ() <= b.maxZ() + 5 && pos.getY() >= b.minY() - 8 && pos.getY() <= b.maxY() + 8) return true;
        }
        return false;
    }

    private static void visit(PlayerTickEvent.Post event) {
        // Runs once every 20 ticks for each server player, and reconciles only the current
        // entries.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        for (Entry entry : ENTRIES) IllagerExplorationQuests.reconcileVisited(player, entry);
    }
}
