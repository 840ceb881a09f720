/*
 * Stores each player's ogre road progress in one compound tag under ROOT in the player's
 * persistent data. The tag holds the bound merchant and outpost leader with their last-known
 * positions, the outpost coordinates, the next caravan time, and the safe-passage and parley
 * flags. It also holds when the leader went missing. Every reader and writer goes through state(),
 * which creates the compound on first use. Changing the outpost resets the leader and the outpost
 * parley, but the separate fort parley is left alone.
 */
package com.elneren.megabic.ogre;

import com.elneren.megacore.quest.QuestTarget;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

final class OgreRoadIntroState {
	private static final String ROOT = "megabic_ogre_road_intro";
	private static final String MERCHANT = "merchant";
	private static final String MERCHANT_DIMENSION = "merchant_dimension";
	private static final String MERCHANT_POSITION = "merchant_position";
	private static final String NEXT_CARAVAN = "next_caravan";
	private static final String OUTPOST_DIMENSION = "outpost_dimension";
	private static final String OUTPOST_X = "outpost_x";
	private static final String OUTPOST_Y = "outpost_y";
	private static final String OUTPOST_Z = "outpost_z";
	private static final String OUTPOST_LEADER = "outpost_leader";
	private static final String LEADER_DIMENSION = "leader_dimension";
	private static final String LEADER_POSITION = "leader_position";
	private static final String SAFE_PASSAGE = "safe_passage";
	private static final String PARLEY_BROKEN = "parley_broken";
	private static final String FORT_PARLEY_BROKEN = "fort_parley_broken";
	private static final String LEADER_MISSING_SINCE = "leader_missing_since";

	private OgreRoadIntroState() {
	}

	@Nullable
	static UUID merchant(ServerPlayer player) {
		var tag = state(player);
		return tag.hasUUID(MERCHANT) ? tag.getUUID(MERCHANT) : null;
	}

	static void bindMerchant(ServerPlayer player, UUID merchantId) {
		state(player).putUUID(MERCHANT, merchantId);
	}

	/**
	 * Binds the merchant and records its current block position and dimension as the last-known
	 * target.
	 */
	static void bindMerchant(ServerPlayer player, Entity merchant) {
		bindMerchant(player, merchant.getUUID());
		rememberTarget(player, MERCHANT_DIMENSION, MERCHANT_POSITION, target(merchant));
	}

	/**
	 * A null lastKnown keeps whatever merchant position was stored before.
	 */
	static void bindMerchant(ServerPlayer player, UUID merchantId, @Nullable QuestTarget lastKnown) {
		bindMerchant(player, merchantId);
		if (lastKnown != null) {
			rememberTarget(player, MERCHANT_DIMENSION, MERCHANT_POSITION, lastKnown);
		}
	}

	@Nullable
	static QuestTarget merchantTarget(ServerPlayer player) {
		return rememberedTarget(player, MERCHANT_DIMENSION, MERCHANT_POSITION);
	}

	/**
	 * Removes only the UUID. The last-known position stays, so merchantTarget can still return it.
	 */
	static void clearMerchant(ServerPlayer player) {
		state(player).remove(MERCHANT);
	}

	static boolean isMerchant(ServerPlayer player, Entity entity) {
		var merchant = merchant(player);
		return merchant != null && merchant.equals(entity.getUUID());
	}

	/**
	 * Returns 0 when no time has been scheduled.
	 */
	static long nextCaravan(ServerPlayer player) {
		return state(player).getLong(NEXT_CARAVAN);
	}

	static void scheduleNextCaravan(ServerPlayer player, long gameTime) {
		// Negative times are stored as 0.
		state(player).putLong(NEXT_CARAVAN, Math.max(0L, gameTime));
	}

	static boolean rememberOutpost(ServerPlayer player, QuestTarget target) {
		var tag = state(player);
		var dimension = target.dimension().toString();
		// Compares only the dimension, x and z. A change in y alone is stored but counts as no
		// change, so (100, 64, -20) reported again as (100, 70, -20) returns false and the leader
		// binding is kept.
		var changed = !dimension.equals(tag.getString(OUTPOST_DIMENSION))
			|| target.x() != tag.getInt(OUTPOST_X)
			|| target.z() != tag.getInt(OUTPOST_Z);
		tag.putString(OUTPOST_DIMENSION, dimension);
		tag.putInt(OUTPOST_X, target.x());
		tag.putInt(OUTPOST_Y, target.y());
		tag.putInt(OUTPOST_Z, target.z());
		// A new outpost location drops the old leader binding, its position and its missing time.
		// It also resets both safe passage and the broken-parley flag, so the new outpost starts
		// from a clean parley.
		if (changed) {
			tag.remove(OUTPOST_LEADER);
			tag.remove(LEADER_DIMENSION);
			tag.remove(LEADER_POSITION);
			tag.remove(LEADER_MISSING_SINCE);
			tag.putBoolean(SAFE_PASSAGE, false);
			tag.putBoolean(PARLEY_BROKEN, false);
		}
		return changed;
	}

	@Nullable
	static QuestTarget outpost(ServerPlayer player) {
		var tag = state(player);
		var dimension = ResourceLocation.tryParse(tag.getString(OUTPOST_DIMENSION));
		// Returns null unless a dimension is stored and parses as a resource location.
		return dimension == null || !tag.contains(OUTPOST_DIMENSION) ? null : new QuestTarget(
			dimension, tag.getInt(OUTPOST_X), tag.getInt(OUTPOST_Y), tag.getInt(OUTPOST_Z));
	}

	@Nullable
	static UUID leader(ServerPlayer player) {
		var tag = state(player);
		return tag.hasUUID(OUTPOST_LEADER) ? tag.getUUID(OUTPOST_LEADER) : null;
	}

	static void bindLeader(ServerPlayer player, UUID leaderId) {
		var tag = state(player);
		tag.putUUID(OUTPOST_LEADER, leaderId);
		// Binding a leader clears the missing timestamp, so a later disappearance starts a new
		// timer.
		tag.remove(LEADER_MISSING_SINCE);
	}

	static void bindLeader(ServerPlayer player, Entity leader) {
		bindLeader(player, leader.getUUID());
		rememberTarget(player, LEADER_DIMENSION, LEADER_POSITION, target(leader));
	}

	@Nullable
	static QuestTarget leaderTarget(ServerPlayer player) {
		return rememberedTarget(player, LEADER_DIMENSION, LEADER_POSITION);
	}

	/**
	 * Removes only the UUID. The leader's last position and any missing timestamp stay.
	 */
	static void clearLeader(ServerPlayer player) {
		state(player).remove(OUTPOST_LEADER);
	}

	static boolean isLeader(ServerPlayer player, Entity entity) {
		var leader = leader(player);
		return leader != null && leader.equals(entity.getUUID());
	}

	static boolean safePassage(ServerPlayer player) {
		var tag = state(player);
		// Safe passage counts only when it was granted and the parley has not been broken since.
		return tag.getBoolean(SAFE_PASSAGE) && !tag.getBoolean(PARLEY_BROKEN);
	}

	static boolean parleyIntact(ServerPlayer player) {
		return !state(player).getBoolean(PARLEY_BROKEN);
	}

	/**
	 * Once the parley is broken, no grant takes effect until rememberOutpost resets the flag for a
	 * new outpost.
	 */
	static void grantSafePassage(ServerPlayer player) {
		if (!state(player).getBoolean(PARLEY_BROKEN)) {
			state(player).putBoolean(SAFE_PASSAGE, true);
		}
	}

	/**
	 * Returns true only on the first break, so callers can react once. Breaking the parley also
	 * removes safe passage.
	 */
	static boolean breakParley(ServerPlayer player) {
		var tag = state(player);
		if (tag.getBoolean(PARLEY_BROKEN)) {
			return false;
		}
		tag.putBoolean(PARLEY_BROKEN, true);
		tag.putBoolean(SAFE_PASSAGE, false);
		return true;
	}

	static boolean fortParleyIntact(ServerPlayer player) {
		return !state(player).getBoolean(FORT_PARLEY_BROKEN);
	}

	/**
	 * The fort parley has its own flag. rememberOutpost does not reset it, so once broken it stays
	 * broken.
	 */
	static boolean breakFortParley(ServerPlayer player) {
		var tag = state(player);
		if (tag.getBoolean(FORT_PARLEY_BROKEN)) {
			return false;
		}
		tag.putBoolean(FORT_PARLEY_BROKEN, true);
		return true;
	}

	static void endSafePassage(ServerPlayer player) {
		state(player).putBoolean(SAFE_PASSAGE, false);
	}

	static long leaderMissingSince(ServerPlayer player) {
		return state(player).getLong(LEADER_MISSING_SINCE);
	}

	/**
	 * Keeps the earliest time a leader was seen missing. A stored value of 0 counts as unset, so a
	 * time of 0 would be overwritten by the next call.
	 */
	static void noteLeaderMissing(ServerPlayer player, long gameTime) {
		if (leaderMissingSince(player) == 0L) {
			state(player).putLong(LEADER_MISSING_SINCE, gameTime);
		}
	}

	/**
	 * Makes a deep copy of the whole compound. When the original has no state, the replacement's
	 * data is left as it is.
	 */
	static void copy(ServerPlayer original, ServerPlayer replacement) {
		if (original.getPersistentData().contains(ROOT, CompoundTag.TAG_COMPOUND)) {
			replacement.getPersistentData().put(ROOT, original.getPersistentData().getCompound(ROOT).copy());
		}
	}

	/**
	 * Creates the root compound if it is missing and returns the stored tag itself, so changes
	 * made by callers are saved on the player.
	 */
	private static CompoundTag state(ServerPlayer player) {
		var persistent = player.getPersistentData();
		if (!persistent.contains(ROOT, CompoundTag.TAG_COMPOUND)) {
			persistent.put(ROOT, new CompoundTag());
		}
		return persistent.getCompound(ROOT);
	}

	/**
	 * Packs the position into one long with BlockPos.asLong. rememberedTarget reads it back with
	 * BlockPos.of.
	 */
	private static void rememberTarget(ServerPlayer player, String dimensionKey, String positionKey, QuestTarget target) {
		var tag = state(player);
		tag.putString(dimensionKey, target.dimension().toString());
		tag.putLong(positionKey, BlockPos.asLong(target.x(), target.y(), target.z()));
	}

	@Nullable
	private static QuestTarget rememberedTarget(ServerPlayer player, String dimensionKey, String positionKey) {
		var tag = state(player);
		var dimension = ResourceLocation.tryParse(tag.getString(dimensionKey));
		if (dimension == null || !tag.contains(positionKey)) {
			return null;
		}
		var position = BlockPos.of(tag.getLong(positionKey));
		return new QuestTarget(dimension, position.getX(), position.getY(), position.getZ());
	}

	/**
	 * Uses the entity's block position and dimension at the moment of the call.
	 */
	private static QuestTarget target(Entity entity) {
		var position = entity.blockPosition();
		return new QuestTarget(
			entity.level().dimension().location(), position.getX(), position.getY(), position.getZ());
	}
}
