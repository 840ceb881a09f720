/*
 * Keeps, in per-level saved data, one materialization mode per location id, so a location keeps
 * its first mode across reloads. resolve returns the saved mode, or else picks one, stores it and
 * marks the data dirty so it is written. load and save round-trip modes as enum names keyed by id
 * string.
 */
package com.elneren.megacore.location;

import com.elneren.megacore.location.PreparedLocationWorldgen.Materialization;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists the materialization chosen for each surface location so that it
 * stays the same across world loads.
 */
final class PreparedSurfaceGeneration extends SavedData {
	private final Map<ResourceLocation, Materialization> modes = new LinkedHashMap<>();

	static PreparedSurfaceGeneration get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(
				new Factory<>(PreparedSurfaceGeneration::new, PreparedSurfaceGeneration::load),
				"megacore_prepared_surface_generation");
	}

	/**
	 * New ids get QUEST when previously planned and CHUNKS otherwise; once stored, the flag no
	 * longer matters.
	 */
	Materialization resolve(ResourceLocation id, boolean previouslyPlanned) {
		Materialization saved = modes.get(id);
		if (saved != null)
			return saved;
		Materialization mode = previouslyPlanned ? Materialization.QUEST : Materialization.CHUNKS;
		modes.put(id, mode);
		setDirty();
		return mode;
	}

	static PreparedSurfaceGeneration load(CompoundTag root, HolderLookup.Provider lookup) {
		PreparedSurfaceGeneration result = new PreparedSurfaceGeneration();
		for (String key : root.getAllKeys()) {
			// valueOf throws for an unknown name, and RESERVED_TERRAIN is refused explicitly, so a
			// bad entry fails the load.
			Materialization mode = Materialization.valueOf(root.getString(key));
			if (mode == Materialization.RESERVED_TERRAIN)
				throw new IllegalArgumentException("Surface structure cannot use reserved terrain: " + key);
			result.modes.put(ResourceLocation.parse(key), mode);
		}
		return result;
	}

	@Override
	public CompoundTag save(CompoundTag root, HolderLookup.Provider lookup) {
		modes.forEach((id, mode) -> root.putString(id.toString(), mode.name()));
		return root;
	}
}
