/*
 * Plans roadside encounter sites along overworld road routes and answers later placement queries
 * against that plan. When road terrain is ready, freeze gathers protected boxes around authored
 * locations and the road origin, reads each kind's single template size, and calls prepare.
 * Prepare either builds fresh sites by walking each route or checks saved sites against current
 * template sizes. Each finished plan is stored per RandomState in a shared map, so get returns
 * null until freeze has run for that world. Road points, protected boxes and site clearings are
 * bucketed into 64-block cells so that lookups only scan nearby cells.
 */
package com.elneren.megabic.ccc;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.world.road.OwnedRoadOriginResolver;
import com.elneren.megacore.world.road.OwnedRoadTerrain;
import com.elneren.megacore.world.road.RoadOrigin;
import com.elneren.megacore.world.road.RoadTerrainReadyEvent;
import com.elneren.megacore.world.road.RoadTerrainSampler;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntBiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * Deterministic roadside encounter sites placed along overworld roads at a
 * fixed interval, kept clear of roads and protected authored locations.
 */
public final class CccEncounterPlan {
    /**
     * Spacing in blocks along a route between accepted sites; after a rejection the walk instead
     * moves on by only 8 blocks.
     */
    static final int INTERVAL = 128;
    /**
     * Minimum straight-line distance between the road points of any two sites, compared squared in
     * candidate.
     */
    static final int MIN_SEPARATION = 100;
    private static final int CELL = 64;
    /**
     * Order of kinds; build picks kind ordinal modulo this size, so kinds rotate along the routes.
     */
    static final List<String> KINDS = List.of("trader_camp",
            "broken_carriage",
            "prison_carriage",
            "clown_caravan");
    /**
     * One plan per world RandomState, filled by freeze and emptied by clear; concurrent because
     * lookups may come from other threads.
     */
    private static final Map<RandomState, CccEncounterPlan> PLANS = new ConcurrentHashMap<>();
    /**
     * Road sample points at Y 0, bucketed by 64-block cell.
     */
    private final Map<Long, List<BlockPos>> roadCells;
    private final Map<Long, List<Box>> protectedCells;
    /**
     * Sites keyed by the packed 16-block chunk of their origin, not by the 64-block cell, so each
     * chunk holds at most one site.
     */
    private final Map<Long, Site> roadside;
    /**
     * Each site is listed under every cell its clearing overlaps, so a one-cell lookup in
     * protectsTree still finds clearings that cross cell edges.
     */
    private final Map<Long, List<Site>> clearings;

    /**
     * The origin is the template's placement corner after rotation, and the road is the route
     * point the site was laid out from.
     */
    record Site(String kind, BlockPos origin, BlockPos road, Rotation rotation, Box footprint, int height) {
        /**
         * Vertical span runs from the origin Y up through height minus one.
         */
        BoundingBox bounds() {
            return new BoundingBox(footprint.minX, origin.getY(), footprint.minZ,
                    footprint.maxX, origin.getY() + height - 1, footprint.maxZ);
        }

        /**
         * Footprint grown by 4 blocks, then stretched so it also covers 2 blocks around the road
         * point.
         */
        Box clearing() {
            return new Box(Math.min(footprint.minX - 4, road.getX() - 2),
                    Math.min(footprint.minZ - 4, road.getZ() - 2),
                    Math.max(footprint.maxX + 4, road.getX() + 2),
                    Math.max(footprint.maxZ + 4, road.getZ() + 2));
        }
    }

    /**
     * Horizontal box with inclusive bounds; boxes that only share an edge still count as
     * intersecting.
     */
    record Box(int minX, int minZ, int maxX, int maxZ) {
        boolean contains(int x, int z) { return x >= minX && x <= maxX && z >= minZ && z <= maxZ; }
        boolean intersects(Box b) { return maxX >= b.minX && minX <= b.maxX && maxZ >= b.minZ && minZ <= b.maxZ; }
        Box inflate(int n) { return new Box(minX - n, minZ - n, maxX + n, maxZ + n); }
    }

    /**
     * The build pass passes an empty site map here, so that plan has no clearings and serves only
     * for road and protected checks.
     */
    private CccEncounterPlan(Map<Long, List<BlockPos>> roads,
                             Map<Long, List<Box>> protectedSites,
                             Map<Long, Site> sites) {
        this.roadCells = immutable(roads);
        this.protectedCells = immutable(protectedSites);
        this.roadside = Map.copyOf(sites);
        HashMap<Long, List<Site>> index = new HashMap<>();
        sites.values().forEach(site -> index(index, site.clearing(), site));
        this.clearings = immutable(index);
    }

    /**
     * Copies both the lists and the map into unmodifiable forms, so a finished plan cannot be
     * changed through the maps it was built from.
     */
    private static <T> Map<Long, List<T>> immutable(Map<Long, List<T>> input) {
        Map<Long, List<T>> result = new HashMap<>();
        input.forEach((k, v) -> result.put(k, List.copyOf(v)));
        return Map.copyOf(result);
    }

    /**
     * floorDiv keeps negative coordinates in the right cell, e.g. x of -1 maps to cell -1, not 0;
     * ChunkPos packing is reused for 64-block cells.
     */
    private static long cell(int x, int z) {
        return ChunkPos.asLong(Math.floorDiv(x, CELL), Math.floorDiv(z, CELL));
    }

    static CccEncounterPlan get(RandomState randomState) { return PLANS.get(randomState); }

    static ResourceLocation poolId(String kind) {
        return ResourceLocation.parse("megabic:" + (kind.equals("clown_caravan") || kind.equals("pumpkin_farm") ? "born/" : "ccc/") + kind);
    }

    static void clear() { PLANS.clear(); }

    Site roadside(ChunkPos chunk) { return roadside.get(chunk.toLong()); }
    Collection<Site> sites() { return roadside.values(); }

    public static boolean protectsTree(ServerLevel level, BlockPos root) {
        CccEncounterPlan plan = get(level.getChunkSource().randomState());
        return plan != null && plan.protectsTree(root);
    }

    /**
     * A tree root is protected when it lies inside a site's clearing and within 12 blocks
     * vertically of that site's origin.
     */
    boolean protectsTree(BlockPos root) {
        return clearings.getOrDefault(cell(root.getX(), root.getZ()), List.of()).stream()
                .anyMatch(site -> site.clearing().contains(root.getX(), root.getZ())
                        && Math.abs(root.getY() - site.origin().getY()) <= 12);
    }

    /**
     * Runs only once the initial road geometry is complete and only for the overworld; any other
     * event returns at once.
     */
    public static void freeze(RoadTerrainReadyEvent event) {
        if (!event.initialGeometryComplete() || event.level().dimension() != Level.OVERWORLD) return;
        long started = System.nanoTime();
        HashMap<Long, List<Box>> protectedSites = new HashMap<>();
        for (AuthoredLocationRecord record : AuthoredLocationAuthority.snapshot(event.level().getServer()).records()) {
            if (!record.dimension().equals(Level.OVERWORLD.location())) continue;
            // Authored structure bounds are padded by 72 blocks, and each anchor point gets an
            // 80-block square around it.
            record.structureBounds().ifPresent(b -> protect(protectedSites,
                    new Box(b.minX() - 72, b.minZ() - 72, b.maxX() + 72, b.maxZ() + 72)));
            record.anchors().values().forEach(p -> protect(protectedSites,
                    new Box(p.getX() - 80, p.getZ() - 80, p.getX() + 80, p.getZ() + 80)));
        }
        RoadOrigin origin = OwnedRoadOriginResolver.resolve(event.level().getChunkSource().randomState());
        // A 160-block square around the resolved road origin is also kept free of sites.
        protect(protectedSites, new Box((int) origin.x() - 160, (int) origin.z() - 160,
                (int) origin.x() + 160, (int) origin.z() + 160));
        HashMap<String, Vec3i> sizes = new HashMap<>();
        Registry<StructureTemplatePool> pools = event.level().registryAccess().registryOrThrow(Registries.TEMPLATE_POOL);
        for (String kind : KINDS) {
            StructureTemplatePool pool = pools.get(poolId(kind));
            // Each kind's pool must hold exactly one template, so the seeded random pick below
            // always returns that template.
            if (pool == null || pool.size() != 1) throw new IllegalStateException("CCC roadside requires one authored template: " + kind);
            sizes.put(kind, pool.getRandomTemplate(RandomSource.create(0L))
                    .getSize(event.level().getStructureManager(), Rotation.NONE));
        }
        RoadTerrainSampler terrain = OwnedRoadTerrain.forLevel(event.level());
        // Ground height at a column, or Integer.MIN_VALUE when the surface sits more than half a
        // block above solid ground or solid ground is at or below 62; onGround rejects sites on
        // that value.
        ToIntBiFunction<Integer, Integer> ground = (x, z) -> {
            RoadTerrainSampler.TerrainSample sample = terrain.sample(x, z);
            if (sample.height() - sample.solidHeight() > 0.5 || sample.solidHeight() <= 62.0D) {
                return Integer.MIN_VALUE;
            }
            return (int) sample.solidHeight();
        };
        CccRoadsideData saved = CccRoadsideData.get(event.level());
        boolean restored = saved.initialized();
        CccEncounterPlan result = prepare(saved, event.level().getSeed(), event.routes(),
                protectedSites, sizes, ground);
        PLANS.put(event.level().getChunkSource().randomState(), result);
        LogUtils.getLogger().info("CCC bootstrap: {} prepared roadside sites, interval={}, restored={}, durationMs={}; native chunks own placement",
                result.roadside.size(), INTERVAL, restored, (System.nanoTime() - started) / 1_000_000L);
    }

    /**
     * On a first run this builds the sites and saves them; after that the saved sites win, and a
     * mismatch with current template sizes stops startup instead of silently moving them.
     */
    static CccEncounterPlan prepare(CccRoadsideData saved, long seed, List<List<BlockPos>> routes,
                                    Map<Long, List<Box>> protectedSites,
                                    Map<String, Vec3i> sizes,
                                    ToIntBiFunction<Integer, Integer> ground) {
        if (!saved.initialized()) {
            CccEncounterPlan prepared = build(seed, routes, protectedSites, sizes, ground);
            saved.initialize(prepared.roadside);
            return prepared;
        }
        for (Site site : saved.sites().values()) {
            Vec3i size = sizes.get(site.kind());
            if (size == null) throw new IllegalStateException("Unknown saved CCC template: " + site.kind());
            // rotation.rotate(SOUTH) inverts layout's facing-to-rotation mapping, e.g.
            // CLOCKWISE_90 gives back WEST.
            Direction facing = site.rotation().rotate(Direction.SOUTH);
            Site expected = layout(site.kind(), size, site.road(), facing);
            // layout places the origin at Y 0, so its Y is taken from the saved road point before
            // comparing.
            if (!expected.origin().atY(site.road().getY()).equals(site.origin())
                    || !expected.footprint().equals(site.footprint()) || expected.height() != site.height()) {
                throw new IllegalStateException("Saved CCC footprint no longer matches its native template: " + site);
            }
        }
        return new CccEncounterPlan(roadIndex(routes), protectedSites, saved.sites());
    }

    /**
     * Samples every segment about once per block, with steps equal to the rounded-up length, so
     * the footprint checks in intersectsRoad see no gaps; a zero-length segment still adds its
     * point twice.
     */
    private static Map<Long, List<BlockPos>> roadIndex(List<List<BlockPos>> routes) {
        HashMap<Long, List<BlockPos>> roads = new HashMap<>();
        for (List<BlockPos> route : routes) {
            for (int i = 1; i < route.size(); i++) {
                BlockPos a = route.get(i - 1), b = route.get(i);
                int steps = Math.max(1, (int) Math.ceil(Math.hypot(b.getX() - a.getX(), b.getZ() - a.getZ())));
                for (int step = 0; step <= steps; step++) {
                    double t = (double) step / steps;
                    BlockPos point = new BlockPos((int) Math.round(a.getX() + (b.getX() - a.getX()) * t),
                            0, (int) Math.round(a.getZ() + (b.getZ() - a.getZ()) * t));
                    roads.computeIfAbsent(cell(point.getX(), point.getZ()), k -> new ArrayList<>()).add(point);
                }
            }
        }
        return roads;
    }

    static CccEncounterPlan build(long seed,
                                  List<List<BlockPos>> routes,
                                  Map<Long, List<Box>> protectedSites,
                                  Map<String, Vec3i> sizes,
                                  ToIntBiFunction<Integer, Integer> ground) {
        // Walks each route with a distance budget: the first try is 64 blocks in, then every 128
        // blocks after an acceptance or 8 after a rejection. Leftover distance carries into the
        // next segment, e.g. on a 200-block segment tries fall at 64 and 192, and 120 carries
        // over.
        Map<Long, List<BlockPos>> roads = roadIndex(routes);
        CccEncounterPlan geometry = new CccEncounterPlan(roads, protectedSites, Map.of());
        LinkedHashMap<Long, Site> sites = new LinkedHashMap<>();
        int ordinal = 0;
        for (List<BlockPos> route : routes) {
            double untilNext = 64.0D;
            for (int i = 1; i < route.size(); i++) {
                BlockPos a = route.get(i - 1), b = route.get(i);
                double dx = b.getX() - a.getX(), dz = b.getZ() - a.getZ();
                double length = Math.hypot(dx, dz);
                if (length == 0.0D) continue;
                while (untilNext <= length) {
                    double t = untilNext / length;
                    BlockPos road = new BlockPos((int) Math.round(a.getX() + dx * t),
                            (int) Math.round(a.getY() + (b.getY() - a.getY()) * t),
                            (int) Math.round(a.getZ() + dz * t));
                    // Seed parity shifts which side the alternation starts on; the side only flips
                    // when ordinal changes, which happens only on acceptance.
                    int side = ((ordinal + seed) & 1L) == 0 ? 1 : -1;
                    // For a mainly east-west segment the site sits north or south of the road and
                    // faces it; otherwise it sits east or west.
                    Direction towardRoad = Math.abs(dx) >= Math.abs(dz)
                            ? (dx * side > 0.0D ? Direction.NORTH : Direction.SOUTH)
                            : (dz * side > 0.0D ? Direction.EAST : Direction.WEST);
                    String kind = KINDS.get(ordinal % KINDS.size());
                    int advance = 1;
                    Site accepted = geometry.candidate(kind, sizes, road, towardRoad, sites, ground);
                    // A clown caravan that fails is replaced at the same point by the next kind,
                    // and ordinal moves by 2 so that kind is not repeated next.
                    if (accepted == null && kind.equals("clown_caravan")) {
                        accepted = geometry.candidate(KINDS.get((ordinal + 1) % KINDS.size()), sizes, road, towardRoad, sites, ground);
                        advance = 2;
                    }
                    if (accepted != null) {
                        sites.put(new ChunkPos(accepted.origin()).toLong(), accepted);
                        ordinal += advance;
                        untilNext += INTERVAL;
                    } else {
                        untilNext += 8.0D;
                    }
                }
                untilNext -= length;
            }
        }
        return new CccEncounterPlan(roads, protectedSites, sites);
    }

    private Site candidate(String kind, Map<String, Vec3i> sizes, BlockPos road, Direction towardRoad,
                           Map<Long, Site> sites, ToIntBiFunction<Integer, Integer> ground) {
        // Trying the opposite facing also moves the site to the other side of the road.
        for (Direction facing : List.of(towardRoad, towardRoad.getOpposite())) {
            Site candidate = layout(kind, Objects.requireNonNull(sizes.get(kind)), road, facing);
            // Rejected if the clearing touches a protected box, any road point lies within 2
            // blocks of the footprint, the origin's chunk already has a site, or an earlier site's
            // road point is under 100 blocks away.
            if (protectedBox(candidate.clearing()) || intersectsRoad(candidate.footprint().inflate(2))
                    || sites.containsKey(new ChunkPos(candidate.origin()).toLong())
                    || sites.values().stream().anyMatch(s -> distanceSquared(s.road(), road) < MIN_SEPARATION * MIN_SEPARATION)) {
                continue;
            }
            candidate = onGround(candidate, ground);
            if (candidate != null) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Example: size 5 by 7 facing SOUTH with the road at (100, 200) gives footprint x 98 to 102, z
     * 190 to 196, ending 4 blocks north of the road, with origin (98, 0, 190).
     */
    static Site layout(String kind, Vec3i size, BlockPos road, Direction towardRoad) {
        Rotation rotation = switch (towardRoad) {
            case SOUTH -> Rotation.NONE;
            case WEST -> Rotation.CLOCKWISE_90;
            case NORTH -> Rotation.CLOCKWISE_180;
            case EAST -> Rotation.COUNTERCLOCKWISE_90;
            default -> throw new IllegalArgumentException("Horizontal roadside facing required");
        };
        // Rotating the far template corner tells how the rotation flips the axes; a negative
        // component means the origin lies at the footprint's max edge, e.g. CLOCKWISE_180 puts it
        // at the far corner.
        BlockPos far = new BlockPos(size.getX() - 1, 0, size.getZ() - 1).rotate(rotation);
        int loX = Math.min(0, far.getX()), loZ = Math.min(0, far.getZ());
        int width = Math.abs(far.getX()) + 1, depth = Math.abs(far.getZ()) + 1;
        int minX = road.getX() - width / 2, minZ = road.getZ() - depth / 2;
        switch (towardRoad) {
            case SOUTH -> minZ = road.getZ() - 4 - depth + 1;
            case NORTH -> minZ = road.getZ() + 4;
            case EAST -> minX = road.getX() - 4 - width + 1;
            case WEST -> minX = road.getX() + 4;
            default -> throw new IllegalArgumentException("Horizontal facing required");
        }
        return new Site(kind,
                new BlockPos(minX - loX, 0, minZ - loZ),
                road,
                rotation,
                new Box(minX, minZ, minX + width - 1, minZ + depth - 1),
                size.getY());
    }

    /**
     * Ground at the road must lie within 2 blocks of the route's interpolated Y, and nine
     * footprint samples, the corners, edge midpoints and center, within 2 of that ground.
     */
    private static Site onGround(Site site, ToIntBiFunction<Integer, Integer> ground) {
        int y = ground.applyAsInt(site.road().getX(), site.road().getZ());
        if (y == Integer.MIN_VALUE || Math.abs((long) y - site.road().getY()) > 2) return null;
        Box b = site.footprint();
        for (int x : new int[]{b.minX, (b.minX + b.maxX) / 2, b.maxX}) {
            for (int z : new int[]{b.minZ, (b.minZ + b.maxZ) / 2, b.maxZ}) {
                int sample = ground.applyAsInt(x, z);
                if (sample == Integer.MIN_VALUE || Math.abs((long) sample - y) > 2) return null;
            }
        }
        // Origin and road are both moved to the measured ground height.
        return new Site(site.kind(), site.origin().atY(y), site.road().atY(y), site.rotation(), site.footprint(), site.height());
    }
    private static long distanceSquared(BlockPos a, BlockPos b) {
        long dx = (long) a.getX() - b.getX(), dz = (long) a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Adds the value to every 64-block cell the box touches, inclusive of the cells holding its
     * max edges.
     */
    private static <T> void index(Map<Long, List<T>> cells, Box box, T value) {
        for (int x = Math.floorDiv(box.minX, CELL); x <= Math.floorDiv(box.maxX, CELL); x++) {
            for (int z = Math.floorDiv(box.minZ, CELL); z <= Math.floorDiv(box.maxZ, CELL); z++) {
                cells.computeIfAbsent(ChunkPos.asLong(x, z), k -> new ArrayList<>()).add(value);
            }
        }
    }
    static void protect(Map<Long, List<Box>> cells, Box box) { index(cells, box, box); }

    /**
     * Scans only the cells the box covers; a protected box listed in several cells may be tested
     * more than once.
     */
    private boolean protectedBox(Box box) {
        for (int x = Math.floorDiv(box.minX, CELL); x <= Math.floorDiv(box.maxX, CELL); x++) {
            for (int z = Math.floorDiv(box.minZ, CELL); z <= Math.floorDiv(box.maxZ, CELL); z++) {
                for (Box other : protectedCells.getOrDefault(ChunkPos.asLong(x, z), List.of())) {
                    if (box.intersects(other)) return true;
                }
            }
        }
        return false;
    }
    boolean protectedAt(int x, int z, int padding) { return protectedBox(new Box(x - padding, z - padding, x + padding, z + padding)); }

    /**
     * Matches only sampled road points inside the box, using the one-block spacing from roadIndex.
     */
    private boolean intersectsRoad(Box box) {
        for (int x = Math.floorDiv(box.minX, CELL); x <= Math.floorDiv(box.maxX, CELL); x++) {
            for (int z = Math.floorDiv(box.minZ, CELL); z <= Math.floorDiv(box.maxZ, CELL); z++) {
                for (BlockPos point : roadCells.getOrDefault(ChunkPos.asLong(x, z), List.of())) {
                    if (box.contains(point.getX(), point.getZ())) return true;
                }
            }
        }
        return false;
    }
    /**
     * The cell scan covers the square around the point; the squared distance check then narrows it
     * to a circle, using long to keep the squares from overflowing.
     */
    boolean nearRoad(int x, int z, int radius) {
        for (int cx = Math.floorDiv(x - radius, CELL); cx <= Math.floorDiv(x + radius, CELL); cx++) {
            for (int cz = Math.floorDiv(z - radius, CELL); cz <= Math.floorDiv(z + radius, CELL); cz++) {
                for (BlockPos pos : roadCells.getOrDefault(ChunkPos.asLong(cx, cz), List.of())) {
                    long dx = (long) pos.getX() - x, dz = (long) pos.getZ() - z;
                    if (dx * dx + dz * dz <= (long) radius * radius) return true;
                }
            }
        }
        return false;
    }

    /**
     * Road-side structures must only avoid protected boxes and keep 2 blocks off the road. Other
     * structures use the half diagonal as a radius, e.g. spans 20 by 30 give 19, then need no
     * protection within 19 blocks and no road point within 115.
     */
    boolean accepts(BoundingBox box, boolean byRoad) {
        Box footprint = new Box(box.minX(), box.minZ(), box.maxX(), box.maxZ());
        if (byRoad) return !protectedBox(footprint) && !intersectsRoad(footprint.inflate(2));
        int x = (box.minX() + box.maxX()) / 2, z = (box.minZ() + box.maxZ()) / 2;
        int radius = (int) Math.ceil(Math.hypot(box.getXSpan(), box.getZSpan()) / 2.0D);
        return !protectedAt(x, z, radius) && !nearRoad(x, z, radius + 96);
    }
}
