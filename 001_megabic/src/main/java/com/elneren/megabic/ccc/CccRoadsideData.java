/*
 * Persists one level's roadside encounter plan as an immutable map from the packed chunk of each
 * site's origin to its site. A fresh instance holds no plan until initialize is called once; after
 * that sites() returns the map and a second initialize throws. The factory passed to the data
 * storage refuses to create an empty plan when a saved file already exists, so a file that failed
 * to load stops startup instead of being overwritten. save writes schema 1 with entries in key
 * order, and load checks the schema, every footprint and that no chunk appears twice.
 */
package com.elneren.megabic.ccc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

final class CccRoadsideData extends SavedData {
    private static final String NAME = "megabic_ccc_roadside";
    /**
     * Null means no plan has been chosen yet; once set it is an unmodifiable copy.
     */
    private Map<Long, CccEncounterPlan.Site> sites;

    static CccRoadsideData get(ServerLevel level) {
        // The existence check looks in the world root's data folder, built from the server's world
        // path.
        return get(level.getDataStorage(), level.getServer().getWorldPath(LevelResource.ROOT).resolve("data"));
    }

    /**
     * computeIfAbsent returns the cached instance for NAME, loads the saved file through load, or
     * falls back to the factory.
     */
    static CccRoadsideData get(DimensionDataStorage storage, Path directory) {
        return storage.computeIfAbsent(new SavedData.Factory<>(() -> {
            // A saved file that exists but could not be loaded is never replaced
            // by a fresh plan.
            if (Files.exists(directory.resolve(NAME + ".dat"))) {
                throw new IllegalStateException("Cannot replace unreadable saved CCC roadside plan");
            }
            return new CccRoadsideData();
        }, CccRoadsideData::load), NAME);
    }

    boolean initialized() {
        return sites != null;
    }

    Map<Long, CccEncounterPlan.Site> sites() {
        return Objects.requireNonNull(sites, "CCC plan has not been initialized");
    }

    /**
     * One-shot: Map.copyOf detaches the plan from the caller's map, and setDirty makes the next
     * save write it.
     */
    void initialize(Map<Long, CccEncounterPlan.Site> prepared) {
        if (initialized()) throw new IllegalStateException("Cannot replace the saved CCC roadside selection");
        sites = Map.copyOf(prepared);
        setDirty();
    }

    static CccRoadsideData load(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.getInt("schema") != 1 || !tag.contains("sites", Tag.TAG_LIST)) {
            throw new IllegalStateException("Invalid saved CCC roadside plan");
        }
        ListTag entries = (ListTag)tag.get("sites");
        // An empty list tag reports element type 0, so only a non-empty list is required to hold
        // compounds.
        if (!entries.isEmpty() && entries.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalStateException("Invalid saved CCC site list");
        }
        CccRoadsideData result = new CccRoadsideData();
        Map<Long, CccEncounterPlan.Site> sites = new HashMap<>();
        for (Tag raw : entries) {
            CompoundTag entry = (CompoundTag)raw;
            int[] box = entry.getIntArray("footprint");
            // The footprint is stored as minX, minZ, maxX, maxZ. For example, [0,0,15,15] passes,
            // while [10,0,5,3] fails because 5 < 10.
            if (box.length != 4 || box[2] < box[0] || box[3] < box[1]
                    || entry.getInt("height") <= 0 || !entry.contains("origin", Tag.TAG_LONG)
                    || !entry.contains("road", Tag.TAG_LONG)) {
                throw new IllegalStateException("Invalid saved CCC footprint");
            }
            // Rotation.valueOf throws on an unknown or missing rotation name; kind is taken as
            // stored without checks.
            CccEncounterPlan.Site site = new CccEncounterPlan.Site(
                entry.getString("kind"), BlockPos.of(entry.getLong("origin")),
                BlockPos.of(entry.getLong("road")), Rotation.valueOf(entry.getString("rotation")),
                new CccEncounterPlan.Box(box[0], box[1], box[2], box[3]), entry.getInt("height"));
            // Keys are origin chunks: an origin at x=17, z=-1 falls in chunk (1,-1), and a second
            // site in that chunk is rejected.
            if (sites.put(new ChunkPos(site.origin()).toLong(), site) != null) {
                throw new IllegalStateException("Duplicate saved CCC generation chunk");
            }
        }
        result.sites = Map.copyOf(sites);
        return result;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("schema", 1);
        ListTag list = new ListTag();
        // Sorting by key gives a stable entry order in the written file; save needs an initialized
        // plan because sites() throws otherwise.
        sites().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(saved -> {
            CccEncounterPlan.Site site = saved.getValue();
            CompoundTag entry = new CompoundTag();
            CccEncounterPlan.Box box = site.footprint();
            entry.putString("kind", site.kind());
            entry.putLong("origin", site.origin().asLong());
            entry.putLong("road", site.road().asLong());
            entry.putString("rotation", site.rotation().name());
            // Written in the same minX, minZ, maxX, maxZ order that load expects.
            entry.putIntArray("footprint", new int[]{box.minX(), box.minZ(), box.maxX(), box.maxZ()});
            entry.putInt("height", site.height());
            list.add(entry);
        });
        tag.put("sites", list);
        return tag;
    }
}
