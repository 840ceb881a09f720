/*
 * Stores the world's chosen difficulty and whether it was explicitly confirmed, through the
 * vanilla saved-data mechanism. Reads, confirmations and load-time repairs all act on one instance
 * kept in the overworld's data storage.
 */
package com.elneren.megacore.world;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Campaign difficulty saved with the world's overworld data. */
public final class CampaignDifficultyData extends SavedData {
	private static final String FILE_ID = "megacore_campaign_difficulty";
	private static final String DIFFICULTY = "difficulty";
	private static final String SELECTION_CONFIRMED = "selection_confirmed";

	private CampaignDifficulty difficulty;
	private boolean selectionConfirmed;

	/**
	 * A fresh world starts at NORMAL and unconfirmed. It is marked dirty so this default gets
	 * written out.
	 */
	private CampaignDifficultyData() {
		this(CampaignDifficulty.NORMAL, false);
		this.setDirty();
	}

	private CampaignDifficultyData(CampaignDifficulty difficulty, boolean selectionConfirmed) {
		this.difficulty = difficulty;
		this.selectionConfirmed = selectionConfirmed;
	}

	/**
	 * Always goes through the overworld, so every dimension shares the same instance.
	 */
	public static CampaignDifficultyData get(ServerLevel level) {
		return level.getServer().overworld().getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(CampaignDifficultyData::new, CampaignDifficultyData::load),
				FILE_ID);
	}

	public CampaignDifficulty difficulty() {
		return this.difficulty;
	}

	public boolean selectionConfirmed() {
		return this.selectionConfirmed;
	}

	/**
	 * Returns false only when this exact level was already confirmed. Choosing NORMAL while it is
	 * still the unconfirmed default counts as a change and confirms it.
	 */
	public boolean confirmDifficulty(CampaignDifficulty difficulty) {
		if (this.difficulty == difficulty && this.selectionConfirmed) {
			return false;
		}
		this.difficulty = difficulty;
		this.selectionConfirmed = true;
		this.setDirty();
		return true;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		tag.putString(DIFFICULTY, this.difficulty.id());
		tag.putBoolean(SELECTION_CONFIRMED, this.selectionConfirmed);
		return tag;
	}

	/**
	 * A missing or unrecognized id falls back to NORMAL and unconfirmed. That forces the player to
	 * choose again, and the dirty flag rewrites the repaired data.
	 */
	private static CampaignDifficultyData load(CompoundTag tag, HolderLookup.Provider registries) {
		Optional<CampaignDifficulty> loaded = CampaignDifficulty.fromId(tag.getString(DIFFICULTY));
		CampaignDifficultyData data = new CampaignDifficultyData(
				loaded.orElse(CampaignDifficulty.NORMAL),
				loaded.isPresent() && tag.getBoolean(SELECTION_CONFIRMED));
		if (loaded.isEmpty()) {
			data.setDirty();
		}
		return data;
	}
}
