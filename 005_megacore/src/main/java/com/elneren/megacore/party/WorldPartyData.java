/*
 * Persists one party per world in the overworld's saved-data storage: a random party id plus a
 * compound of member records keyed by UUID string. Each record holds the player name and the
 * first-joined and last-seen overworld game times. A new record, or a loaded one without an id,
 * gets a fresh random id and is marked dirty so it is written on the next save. Every register
 * call also marks the data dirty.
 */
package com.elneren.megacore.party;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** One persisted world party and its member registry. */
public final class WorldPartyData extends SavedData {
	private static final String FILE_ID = "megacore_world_party";
	private static final String PARTY_ID = "party_id";
	private static final String MEMBERS = "members";
	private static final String NAME = "name";

	private static final String FIRST_JOINED_GAME_TIME = "first_joined_game_time";
	private static final String LAST_SEEN_GAME_TIME = "last_seen_game_time";

	private final UUID partyId;
	private final CompoundTag members;

	private WorldPartyData() {
		this(UUID.randomUUID(), new CompoundTag());
		// Marked dirty at once so a newly created party id is saved even before anyone registers.
		setDirty();
	}

	private WorldPartyData(UUID partyId, CompoundTag members) {
		this.partyId = partyId;
		this.members = members;
	}

	public static WorldPartyData get(ServerLevel level) {
		// Party eligibility is world-scoped and must not move with a dimension teleport.
		return level.getServer().overworld().getDataStorage().computeIfAbsent(
				new Factory<>(WorldPartyData::new, WorldPartyData::load), FILE_ID);
	}

	public UUID partyId() { return partyId; }

	/** Registers or refreshes an online player; returns true only on the first registration. */
	public boolean register(ServerPlayer player) {
		String key = player.getUUID().toString();
		// Existing entries are updated in place: the name is overwritten on every call, so a
		// renamed player's latest name is kept, and the first-joined time is written only once.
		CompoundTag member = members.contains(key) ? members.getCompound(key) : new CompoundTag();
		boolean newlyRegistered = !members.contains(key);
		long gameTime = player.getServer().overworld().getGameTime();
		if (newlyRegistered) {
			member.putLong(FIRST_JOINED_GAME_TIME, gameTime);
		}
		member.putString(NAME, player.getGameProfile().getName());
		member.putLong(LAST_SEEN_GAME_TIME, gameTime);
		members.put(key, member);
		setDirty();
		return newlyRegistered;
	}

	public boolean isRegistered(UUID playerId) {
		return members.contains(playerId.toString());
	}


	public Set<UUID> registeredMemberIds() {
		Set<UUID> result = new LinkedHashSet<>();
		for (String rawId : members.getAllKeys()) {
			try {
				result.add(UUID.fromString(rawId));
			} catch (IllegalArgumentException ignored) {
				// Skip keys that are not valid UUIDs.
			}
		}
		// Returns an unmodifiable copy; keys that do not parse as UUIDs are dropped, so the count
		// can be lower than the raw key count.
		return Set.copyOf(result);
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		tag.putUUID(PARTY_ID, partyId);
		// Saves a copy of the member compound rather than the live tag that later register calls
		// keep changing.
		tag.put(MEMBERS, members.copy());
		return tag;
	}

	private static WorldPartyData load(CompoundTag tag, HolderLookup.Provider registries) {
		// A saved tag without a party id gets a fresh random id, and marking it dirty writes that
		// id back so it stays the same on later loads.
		boolean generatedPartyId = !tag.hasUUID(PARTY_ID);
		UUID partyId = generatedPartyId
				? UUID.randomUUID()
				: tag.getUUID(PARTY_ID);
		// A missing members section loads as an empty registry.
		CompoundTag members = tag.contains(MEMBERS) ? tag.getCompound(MEMBERS) : new CompoundTag();
		WorldPartyData data = new WorldPartyData(partyId, members);
		if (generatedPartyId) {
			data.setDirty();
		}
		return data;
	}
}
