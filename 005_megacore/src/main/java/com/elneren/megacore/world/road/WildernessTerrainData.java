/*
 * Persists the world's wilderness terrain plan in the level's saved data and hands it to callers.
 * A plan is fixed only once, on a new world, through resolve; until then, preview builds and
 * caches an unsaved preliminary plan. Loading decodes a versioned NBT layout: shapes, an optional
 * mainland centre, formations with optional column masks and, in version 4, separate mainland
 * shapes. Any decode failure is kept and rethrown by every later call instead of being replaced.
 * save writes the finalized plan back in that layout.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved authority for the shared wilderness terrain geometry. */
public final class WildernessTerrainData extends SavedData {
    private WildernessTerrainPlan plan;
    private WildernessTerrainPlan preview;
    private IllegalArgumentException invalid;

    /**
     * Returns the per-level instance, creating an empty one or loading the stored one under this
     * name through the level's data storage.
     */
    public static WildernessTerrainData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new Factory<>(WildernessTerrainData::new,
                WildernessTerrainData::load), "megacore_wilderness_terrain");
    }

    /**
     * Only a new world with no saved plan fixes one: the supplied plan is checked, stored and
     * marked dirty so it is written, and the cached preview is dropped. Otherwise it returns the
     * saved plan, else any cached preview, else null.
     */
    public WildernessTerrainPlan resolve(boolean newWorld, Supplier<WildernessTerrainPlan> initial) {
        if (invalid != null) throw new IllegalArgumentException("Saved wilderness terrain is invalid", invalid);
        if (plan == null && newWorld) {
            var proposed = Objects.requireNonNull(initial.get());
            if (proposed.isPreview()) throw new IllegalArgumentException("Cannot persist preliminary terrain");
            plan = proposed;
            preview = null;
            setDirty();
        }
        return plan != null ? plan : preview;
    }

    public boolean finalized() { return plan != null; }

    /**
     * Never persists anything: returns the saved plan if there is one, otherwise builds a preview
     * from the supplier once and reuses it on later calls.
     */
    public WildernessTerrainPlan preview(Supplier<WildernessTerrainPlan> initial) {
        if (invalid != null) throw new IllegalArgumentException("Saved wilderness terrain is invalid", invalid);
        if (plan != null) return plan;
        if (preview == null) preview = Objects.requireNonNull(initial.get()).preview();
        return preview;
    }

    /**
     * An IllegalArgumentException from decoding is stored rather than thrown, so resolve, preview
     * and save all refuse to work and the bad save is not overwritten.
     */
    public static WildernessTerrainData load(CompoundTag tag, HolderLookup.Provider lookup) {
        try {
            return decode(tag);
        } catch (IllegalArgumentException failure) {
            var result = new WildernessTerrainData();
            result.invalid = failure;
            return result;
        }
    }

    private static WildernessTerrainData decode(CompoundTag tag) {
        var result = new WildernessTerrainData();
        int version = tag.getInt("version");
        // Tag type ids: 4 is long, 9 list, 10 compound, 6 double, 1 byte and 11 int array.
        // Versions 1 to 4 are accepted, though save writes only 1 and 4.
        if (version < 1 || version > 4 || !tag.contains("seed", 4) || !tag.contains("shapes", 9)) {
            throw new IllegalArgumentException("Invalid wilderness terrain save");
        }
        var list = tag.getList("shapes", 10);
        if (list.isEmpty() || list.size() > 1_000_000) {
            throw new IllegalArgumentException("Invalid terrain shape count");
        }
        var shapes = new ArrayList<WildernessTerrainPlan.Shape>();
        for (int index = 0; index < list.size(); index++) {
            var entry = list.getCompound(index);
            // Every shape needs all five doubles plus a rectangle flag, and one missing key
            // rejects the whole save.
            for (var key : new String[] {"x1", "z1", "x2", "z2", "radius"}) {
                if (!entry.contains(key, 6)) throw new IllegalArgumentException("Incomplete terrain shape: " + key);
            }
            if (!entry.contains("rectangle", 1)) throw new IllegalArgumentException("Missing terrain shape type");
            shapes.add(new WildernessTerrainPlan.Shape(entry.getBoolean("rectangle"),
                    entry.getDouble("x1"), entry.getDouble("z1"),
                    entry.getDouble("x2"), entry.getDouble("z2"), entry.getDouble("radius")));
        }
        MainlandBoundary.Point center = null;
        // Version 3 always carries a centre, version 4 states it with the centered flag, and
        // versions 1 and 2 have none.
        if (version == 4 && !tag.contains("centered", 1)) {
            throw new IllegalArgumentException("Missing mainland center policy");
        }
        if (version == 3 || version == 4 && tag.getBoolean("centered")) {
            if (!tag.contains("center_x", 6) || !tag.contains("center_z", 6)) {
                throw new IllegalArgumentException("Missing centered mainland anchor");
            }
            center = new MainlandBoundary.Point(
                    tag.getDouble("center_x"), tag.getDouble("center_z"));
        }
        var formations = new ArrayList<WildernessTerrainPlan.Formation>();
        if (tag.contains("formations")) {
            // The element-type check makes the compound cast below hold; an empty list is
            // accepted, and an absent key means no formations.
            if (!(tag.get("formations") instanceof ListTag range) || range.size() > 4096
                    || !range.isEmpty() && range.getElementType() != 10) {
                throw new IllegalArgumentException("Invalid terrain formation list");
            }
            for (var value : range) {
                var formation = (CompoundTag) value;
                for (var key : new String[] {"minX", "minZ", "maxX", "maxZ", "height", "blend"}) {
                    if (!formation.contains(key, 6)) {
                        throw new IllegalArgumentException("Incomplete terrain formation: " + key);
                    }
                }
                TerrainColumnMask mask = null;
                if (formation.contains("column_mask")) {
                    if (!formation.contains("column_mask", 11)
                            || formation.getInt("mask_version") != 1) {
                        throw new IllegalArgumentException("Invalid terrain mask encoding");
                    }
                    // The mask's blend comes from the formation's blend double, truncated to int;
                    // a bad mask throws IllegalArgumentException, which load turns into an invalid
                    // save.
                    mask = TerrainColumnMask.decode(formation.getIntArray("column_mask"),
                            (int) formation.getDouble("blend"));
                }
                formations.add(new WildernessTerrainPlan.Formation(formation.getDouble("minX"),
                        formation.getDouble("minZ"), formation.getDouble("maxX"), formation.getDouble("maxZ"),
                        formation.getDouble("height"), formation.getDouble("blend"), mask));
            }
        }
        // Before version 4, the mainland boundary reuses the main shape list.
        var boundaryShapes = shapes;
        if (version == 4) {
            if (!tag.contains("mainland_shapes", 9)) {
                throw new IllegalArgumentException("Missing agreed mainland geometry");
            }
            boundaryShapes = new ArrayList<>();
            for (var value : tag.getList("mainland_shapes", 10)) {
                var entry = (CompoundTag) value;
                for (var key : List.of("x1", "z1", "x2", "z2", "radius")) {
                    if (!entry.contains(key, 6)) {
                        throw new IllegalArgumentException("Incomplete mainland shape: " + key);
                    }
                }
                if (!entry.contains("rectangle", 1)) {
                    throw new IllegalArgumentException("Missing mainland shape type");
                }
                boundaryShapes.add(new WildernessTerrainPlan.Shape(entry.getBoolean("rectangle"),
                        entry.getDouble("x1"), entry.getDouble("z1"),
                        entry.getDouble("x2"), entry.getDouble("z2"), entry.getDouble("radius")));
            }
            if (boundaryShapes.isEmpty() || boundaryShapes.size() > 1_000_000) {
                throw new IllegalArgumentException("Invalid agreed mainland geometry");
            }
        }
        result.plan = new WildernessTerrainPlan(tag.getLong("seed"), shapes, version >= 2, center,
                formations, boundaryShapes, false);
        return result;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        // Throwing here keeps an unreadable save on disk instead of replacing it with an empty
        // tag.
        if (invalid != null) throw new IllegalArgumentException("Cannot overwrite invalid wilderness terrain", invalid);
        // Without a finalized plan nothing is written, so a preview is never saved.
        if (plan == null) return tag;
        // Only versions 1 and 4 are written: 4 when a mainland exists, together with the centered
        // flag that decode requires. A plan without a mainland reloads as version 1, so it is
        // rebuilt with false as its third argument.
        tag.putInt("version", plan.mainland().isPresent() ? 4 : 1);
        if (plan.mainland().isPresent()) tag.putBoolean("centered", plan.mainlandCenter().isPresent());
        plan.mainlandCenter().ifPresent(center -> {
            tag.putDouble("center_x", center.x());
            tag.putDouble("center_z", center.z());
        });
        tag.putLong("seed", plan.seed());
        var list = new ListTag();
        for (var shape : plan.shapes()) {
            var entry = new CompoundTag();
            entry.putBoolean("rectangle", shape.rectangle());
            entry.putDouble("x1", shape.x1());
            entry.putDouble("z1", shape.z1());
            entry.putDouble("x2", shape.x2());
            entry.putDouble("z2", shape.z2());
            entry.putDouble("radius", shape.radius());
            list.add(entry);
        }
        tag.put("shapes", list);
        // Written only when there is a mainland, matching the version 4 requirement in decode.
        if (plan.mainland().isPresent()) {
            var boundary = new ListTag();
            for (var shape : plan.mainlandShapes()) {
                var entry = new CompoundTag();
                entry.putBoolean("rectangle", shape.rectangle());
                entry.putDouble("x1", shape.x1());
                entry.putDouble("z1", shape.z1());
                entry.putDouble("x2", shape.x2());
                entry.putDouble("z2", shape.z2());
                entry.putDouble("radius", shape.radius());
                boundary.add(entry);
            }
            tag.put("mainland_shapes", boundary);
        }
        var formations = new ListTag();
        for (var formation : plan.formations()) {
            var entry = new CompoundTag();
            entry.putDouble("minX", formation.minX());
            entry.putDouble("minZ", formation.minZ());
            entry.putDouble("maxX", formation.maxX());
            entry.putDouble("maxZ", formation.maxZ());
            entry.putDouble("height", formation.height());
            entry.putDouble("blend", formation.blend());
            // mask_version 1 is the only value decode accepts; the mask's blend is not written and
            // is recovered from the formation's blend.
            if (formation.mask() != null) {
                entry.putInt("mask_version", 1);
                entry.putIntArray("column_mask", formation.mask().encode());
            }
            formations.add(entry);
        }
        tag.put("formations", formations);
        return tag;
    }
}
