/*
 * Loads the starter manor's layout and terrain data from bundled JSON when the class initializes,
 * and rebases every point and terrain column against the layout's source anchor. Callers add a
 * core position to those offsets to get world coordinates. The same mask drives terrain density
 * blending, tree exclusion, site spacing and the refuge test. reserve registers a world-singleton
 * shelter location when a profile 16+ starter density is present. validate checks that every
 * non-station point can hold a standing body.
 */
package com.elneren.megastart.shelter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationPlanningContext;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.npc.NpcWorkAnimation;
import com.elneren.megacore.npc.NpcWorkplace;
import com.elneren.megacore.world.road.LocationSiteSpacing;
import com.elneren.megacore.world.road.TerrainColumnMask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class SurfaceManorLayout {
    /**
     * Declaration order matters: DATA and TERRAIN must load before SOURCE_ANCHOR, POINTS and MASK,
     * which read them during static initialization.
     */
    private static final JsonObject DATA = read("surface_manor.json");
    private static final JsonObject TERRAIN = read("surface_manor_terrain.json");
    private static final BlockPos SOURCE_ANCHOR = position(DATA.getAsJsonArray("source_anchor"));
    private static final Map<String, BlockPos> POINTS = points();
    private static final TerrainColumnMask MASK = terrain();

    public static final int VERSION = DATA.get("layout_version").getAsInt();
    /** Inclusive bounds of the manor relative to its anchor. */
    static final int MIN_X = -32;
    static final int MIN_Y = -15;
    static final int MIN_Z = -20;
    static final int MAX_X = 41;
    static final int MAX_Y = 23;
    static final int MAX_Z = 20;
    /** Local floor level of the manor template. */
    static final int FLOOR_Y = -1;

    private SurfaceManorLayout() {
    }

    /**
     * A missing resource or read error becomes an IllegalStateException, which, thrown from a
     * static initializer, fails class initialization.
     */
    private static JsonObject read(String name) {
        try (var stream = SurfaceManorLayout.class.getResourceAsStream("/data/megastart/shelter/" + name)) {
            if (stream == null) {
                throw new FileNotFoundException(name);
            }
            try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load starter manor data", exception);
        }
    }

    /**
     * Expects an array of at least three integers, ordered x, y, z.
     */
    private static BlockPos position(JsonArray value) {
        return new BlockPos(value.get(0).getAsInt(), value.get(1).getAsInt(), value.get(2).getAsInt());
    }

    /**
     * LinkedHashMap keeps the JSON order of points. Each point is stored relative to the anchor;
     * for example, a point at [10, 64, 5] with anchor [0, 64, 0] becomes (10, 0, 5).
     */
    private static Map<String, BlockPos> points() {
        var result = new LinkedHashMap<String, BlockPos>();
        DATA.getAsJsonObject("points").entrySet()
                .forEach(entry -> result.put(entry.getKey(), position(entry.getValue().getAsJsonArray()).subtract(SOURCE_ANCHOR)));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Only X and Z of each column are rebased by the anchor; the blend distance comes from the
     * layout file, not the terrain file.
     */
    private static TerrainColumnMask terrain() {
        var columns = new ArrayList<TerrainColumnMask.Column>();
        for (var value : TERRAIN.getAsJsonArray("columns")) {
            var column = value.getAsJsonArray();
            columns.add(TerrainColumnMask.Column.surface(
                    column.get(0).getAsInt() - SOURCE_ANCHOR.getX(),
                    column.get(1).getAsInt() - SOURCE_ANCHOR.getZ(),
                    -1, -19));
        }
        return new TerrainColumnMask(columns, DATA.get("terrain_blend").getAsInt());
    }

    /**
     * Unknown keys fail fast with a NullPointerException naming the key.
     */
    public static BlockPos local(String key) {
        return Objects.requireNonNull(POINTS.get(key), "Unknown starter manor point: " + key);
    }

    public static BlockPos point(BlockPos core, String key) {
        return core.offset(local(key));
    }

    /**
     * The entry's target names another layout point. An unknown animation name makes valueOf throw
     * IllegalArgumentException.
     */
    public static NpcWorkplace workplace(BlockPos core, String key) {
        var entry = Objects.requireNonNull(
                DATA.getAsJsonObject("workplaces").getAsJsonObject(key), key);
        return new NpcWorkplace(point(core, entry.get("target").getAsString()),
                NpcWorkAnimation.valueOf(entry.get("animation").getAsString()),
                ResourceLocation.parse(entry.get("item").getAsString()));
    }

    /**
     * Unlike workplace, this returns null for an unknown key instead of throwing.
     */
    static JsonObject workplaceData(String key) {
        return DATA.getAsJsonObject("workplaces").getAsJsonObject(key);
    }

    /**
     * A station's runtime_block takes precedence over its block when both are present.
     */
    static String stationBlock(String key) {
        var station = DATA.getAsJsonObject("stations").getAsJsonObject(key);
        return station.get(station.has("runtime_block") ? "runtime_block" : "block").getAsString();
    }

    static boolean isStation(String key) {
        return DATA.getAsJsonObject("stations").has(key);
    }

    static Map<String, BlockPos> allPoints() {
        return POINTS;
    }

    /**
     * Core minus anchor gives the world position where the template's own origin must sit.
     */
    static BlockPos templateOrigin(BlockPos core) {
        return core.subtract(SOURCE_ANCHOR);
    }

    static ResourceLocation templateId() {
        return ResourceLocation.parse(DATA.get("template").getAsString());
    }

    static double terrainDensity(double density, double x, double y, double z) {
        return MASK.density(density, x, y, z);
    }

    static double terrainWeight(double x, double z) {
        return MASK.weight(x, z);
    }

    /**
     * Any positive mask weight, including the blend fringe, excludes a tree.
     */
    static boolean excludesTree(int localX, int localZ) {
        return MASK.weight(localX, localZ) > 0;
    }

    /**
     * Site spacing uses the mask's area, shifted so that the layout's road point lands on the
     * site's primary position.
     */
    public static void registerPlanning() {
        LocationSiteSpacing.register(ResourceLocation.parse("megacore:shelter"), site -> {
            BlockPos sourceRoad = local("road");
            int offsetX = site.primary().getX() - sourceRoad.getX();
            int offsetZ = site.primary().getZ() - sourceRoad.getZ();
            var area = MASK.area();
            return new LocationSiteSpacing.Area(offsetX + area.minX(), offsetZ + area.minZ(),
                    offsetX + area.maxX(), offsetZ + area.maxZ());
        });
    }

    /**
     * Acts only when the installed density is at profile 16 or later. The core is the truncated
     * terrain center one block above the target surface. The bounds are inclusive, spanning 74 by
     * 39 by 41 blocks.
     */
    static void reserve(ServerLevel level) {
        if (level.getChunkSource().randomState().router().finalDensity() instanceof StarterTerrainDensity density
                && density.terrainProfileVersion() >= 16) {
            BlockPos core = new BlockPos((int) density.centerX(),
                    density.targetSurfaceY() + 1, (int) density.centerZ());
            ResourceLocation location = ResourceLocation.parse("megacore:shelter");
            Map<ResourceLocation, BlockPos> anchors = Map.of(
                    LocationAnchorRole.PRIMARY, core,
                    LocationAnchorRole.SAFE_ARRIVAL, point(core, "arrival"),
                    LocationAnchorRole.APPROACH, point(core, "road"));
            AuthoredLocationPlanningContext.StructureBounds bounds = new AuthoredLocationPlanningContext.StructureBounds(
                    core.getX() + MIN_X, core.getY() + MIN_Y, core.getZ() + MIN_Z,
                    core.getX() + MAX_X, core.getY() + MAX_Y, core.getZ() + MAX_Z);
            AuthoredLocationAuthority.beginWorldSingleton(level, location, location, anchors, Optional.of(bounds));
        }
    }

    /**
     * Station points are skipped. Each other point needs no block collision for a 0.6 by 1.8 body
     * at feet height, no fluid at feet or head, and a floor block with collision. The result is
     * immutable and empty when every point passes.
     */
    static List<String> validate(ServerLevel level, BlockPos origin) {
        var failures = new ArrayList<String>();
        for (var entry : POINTS.entrySet()) {
            if (isStation(entry.getKey())) {
                continue;
            }
            BlockPos target = origin.offset(entry.getValue());
            double y = NpcWorkplace.feetY(level, target);
            AABB body = new AABB(target.getX() + 0.2D, y, target.getZ() + 0.2D,
                    target.getX() + 0.8D, y + 1.8D, target.getZ() + 0.8D);
            BlockState floor = level.getBlockState(target.below());
            if (level.getBlockCollisions(null, body).iterator().hasNext()
                    || !level.getFluidState(target).isEmpty()
                    || !level.getFluidState(target.above()).isEmpty()
                    || floor.getCollisionShape(level, target.below()).isEmpty()) {
                failures.add(entry.getKey() + "@" + target + " floor=" + floor
                        + " feet=" + level.getBlockState(target) + " head=" + level.getBlockState(target.above()));
            }
        }
        return List.copyOf(failures);
    }
}
