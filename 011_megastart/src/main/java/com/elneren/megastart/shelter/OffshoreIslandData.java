/*
 * Saved level data holding the planned offshore island list. It tracks three states: committed
 * sites, an in-memory preview, and a load failure. preview plans once and caches the result
 * without saving it. resolve commits either that preview or a new plan for a new world, or an
 * empty list for an existing world. A failed load blocks resolve, preview and save, so unreadable
 * geometry is never replaced.
 */
package com.elneren.megastart.shelter;

import com.elneren.megastart.api.OffshoreIsland;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class OffshoreIslandData extends SavedData {
    private List<OffshoreIsland> sites;
    private List<OffshoreIsland> preview;
    private RuntimeException invalid;

    static OffshoreIslandData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(OffshoreIslandData::new, OffshoreIslandData::load),
                "megastart_offshore_islands");
    }

    List<OffshoreIsland> resolve(boolean newWorld, Supplier<List<OffshoreIsland>> planner) {
        if (invalid != null) {
            throw new IllegalStateException("Invalid saved offshore geometry", invalid);
        }
        // An existing world with a preview gets that preview back without committing it, and sites
        // stays null.
        if (sites == null && preview != null && !newWorld) {
            return preview;
        }
        if (sites == null) {
            // For example, an existing world with neither saved sites nor a preview commits an
            // empty list, so it stays without islands after a restart.
            sites = newWorld ? (preview != null ? preview : List.copyOf(planner.get())) : List.of();
            preview = null;
            // This marks the data for saving, so the committed list is stored.
            setDirty();
        }
        return sites;
    }

    List<OffshoreIsland> preview(Supplier<List<OffshoreIsland>> planner) {
        if (invalid != null) {
            throw new IllegalStateException("Invalid saved offshore geometry", invalid);
        }
        if (sites != null) {
            return sites;
        }
        if (preview == null) {
            // The preview is held only in memory; save writes only sites.
            preview = List.copyOf(planner.get());
        }
        return preview;
    }

    static OffshoreIslandData load(CompoundTag tag, HolderLookup.Provider lookup) {
        OffshoreIslandData data = new OffshoreIslandData();
        try {
            // Only version 1 with a sites list is accepted.
            if (tag.getInt("version") != 1 || !tag.contains("sites", Tag.TAG_LIST)) {
                throw new IllegalArgumentException("Unknown offshore geometry version");
            }
            ArrayList<OffshoreIsland> result = new ArrayList<>();
            HashSet<ResourceLocation> ids = new HashSet<>();
            for (Tag raw : tag.getList("sites", Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag) raw;
                // All seven integer fields must be present. The single y value becomes both the
                // centre Y and the plateau Y.
                for (String field : List.of("x", "z", "shoreX", "shoreY", "shoreZ", "radius", "y")) {
                    if (!entry.contains(field, Tag.TAG_INT)) {
                        throw new IllegalArgumentException("Missing " + field);
                    }
                }
                ResourceLocation id = ResourceLocation.parse(entry.getString("id"));
                // Duplicate island ids are rejected.
                if (!ids.add(id)) {
                    throw new IllegalArgumentException("Duplicate island " + id);
                }
                result.add(new OffshoreIsland(id, Direction.byName(entry.getString("direction")),
                        new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")),
                        new BlockPos(entry.getInt("shoreX"), entry.getInt("shoreY"), entry.getInt("shoreZ")),
                        entry.getInt("radius"), entry.getInt("y"),
                        ResourceLocation.parse(entry.getString("biome")),
                        entry.contains("template") ? ResourceLocation.parse(entry.getString("template")) : null));
            }
            // More than four islands are rejected.
            if (result.size() > 4) {
                throw new IllegalArgumentException("Too many cardinal islands");
            }
            data.sites = List.copyOf(result);
        } catch (RuntimeException failure) {
            // A failure is stored rather than thrown, so loading succeeds but later resolve,
            // preview or save calls throw with it as the cause.
            data.invalid = failure;
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        if (invalid != null) {
            throw new IllegalStateException("Cannot overwrite invalid offshore geometry", invalid);
        }
        tag.putInt("version", 1);
        ListTag entries = new ListTag();
        // A null sites list saves as an empty list.
        for (OffshoreIsland site : sites == null ? List.<OffshoreIsland>of() : sites) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", site.id().toString());
            entry.putString("direction", site.direction().getName());
            entry.putString("biome", site.biome().toString());
            // The template is optional, and load reads a missing key as null.
            if (site.templateId() != null) {
                entry.putString("template", site.templateId().toString());
            }
            entry.putInt("x", site.center().getX());
            entry.putInt("z", site.center().getZ());
            // The centre's own Y is not written; the planner sets it to plateauY, so the single y
            // value restores both.
            entry.putInt("y", site.plateauY());
            entry.putInt("radius", site.radius());
            entry.putInt("shoreX", site.mainlandShore().getX());
            entry.putInt("shoreY", site.mainlandShore().getY());
            entry.putInt("shoreZ", site.mainlandShore().getZ());
            entries.add(entry);
        }
        tag.put("sites", entries);
        return tag;
    }
}
