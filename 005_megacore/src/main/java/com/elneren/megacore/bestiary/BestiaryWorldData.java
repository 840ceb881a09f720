/*
 * Persists the world's two bestiary sets, encountered ids and defeated ids, as saved data. get
 * always resolves to the overworld's data storage, so every dimension shares one instance. The
 * mark methods return whether a set grew and mark the data dirty only then; markDefeated also
 * marks the entry encountered. Each set is saved as a compound that maps an id string to true.
 */
package com.elneren.megacore.bestiary;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class BestiaryWorldData extends SavedData {
	private static final String FILE_ID = "megacore_bestiary";

	private static final String ENCOUNTERED = "encountered";
	private static final String DEFEATED = "defeated";

	private final Set<ResourceLocation> encountered;
	private final Set<ResourceLocation> defeated;

	private BestiaryWorldData() {
		this(new LinkedHashSet<>(), new LinkedHashSet<>());
	}

	private BestiaryWorldData(final Set<ResourceLocation> encountered, final Set<ResourceLocation> defeated) {
		this.encountered = encountered;
		this.defeated = defeated;
	}

	public static BestiaryWorldData get(ServerLevel level) {
		// The first call loads the FILE_ID file, or creates empty sets through the no-argument
		// constructor; later calls return the cached instance.
		return level.getServer().overworld().getDataStorage().computeIfAbsent(
			new Factory<>(
				BestiaryWorldData::new,
				BestiaryWorldData::load
			),
			FILE_ID
		);
	}

	public boolean encountered(ResourceLocation entryId) {
		return this.encountered.contains(entryId);
	}

	public boolean defeated(ResourceLocation entryId) {
		return this.defeated.contains(entryId);
	}

	public boolean markEncountered(final ResourceLocation entryId) {
		var changed = this.encountered.add(entryId);
		if (changed) {
			this.setDirty();
		}
		return changed;
	}

	/**
	 * Returns true if either set grew. Example: an entry already encountered but not yet defeated
	 * makes markEncountered return false and the defeated add return true, so the result is true.
	 */
	public boolean markDefeated(final ResourceLocation entryId) {
		var changed = this.markEncountered(entryId);
		if (this.defeated.add(entryId)) {
			changed = true;
			this.setDirty();
		}
		return changed;
	}

	@Override
	public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
		tag.put(ENCOUNTERED, saveSet(this.encountered));
		tag.put(DEFEATED, saveSet(this.defeated));
		return tag;
	}

	private static BestiaryWorldData load(final CompoundTag tag, final HolderLookup.Provider registries) {
		return new BestiaryWorldData(loadSet(tag.getCompound(ENCOUNTERED)), loadSet(tag.getCompound(DEFEATED)));
	}

	private static CompoundTag saveSet(final Set<ResourceLocation> values) {
		var result = new CompoundTag();
		values.forEach(id -> result.putBoolean(id.toString(), true));
		return result;
	}

	/**
	 * Keys that do not parse as ids, or whose value is false, are dropped; a missing compound
	 * yields an empty set because getCompound returns an empty tag for an absent key.
	 */
	private static Set<ResourceLocation> loadSet(final CompoundTag tag) {
		var result = new LinkedHashSet<ResourceLocation>();
		tag.getAllKeys().forEach(value -> {
			var id = ResourceLocation.tryParse(value);
			if (id != null && tag.getBoolean(value)) {
				result.add(id);
			}
		});
		return result;
	}
}
