/*
 * Finds armor stands that carry a fixed tag and discards them, either one at a time as they join a
 * level or in a sweep of all loaded levels at server start.
 */
package com.elneren.megacore.party;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

/** Removes only the old, MegaCore-owned Party debug mannequin; real player entities are untouched. */
final class RetiredPartyTestMannequin {
	private static final String LEGACY_ENTITY_TAG = "megacore_party_test_dummy";

	private RetiredPartyTestMannequin() {}

	static boolean retire(Entity entity) {
		if (!isLegacyEntity(entity)) {
			return false;
		}
		entity.discard();
		return true;
	}

	static int purgeLoaded(MinecraftServer server) {
		// Collects matches first and discards them afterwards, so no entity is removed while a
		// level's entity list is still being iterated.
		List<Entity> retired = new ArrayList<>();
		for (ServerLevel level : server.getAllLevels()) {
			for (Entity entity : level.getAllEntities()) {
				if (isLegacyEntity(entity)) {
					retired.add(entity);
				}
			}
		}
		retired.forEach(Entity::discard);
		return retired.size();
	}

	private static boolean isLegacyEntity(Entity entity) {
		// Both checks must hold, so a tagged entity that is not an armor stand, such as a player,
		// is kept.
		return entity instanceof ArmorStand && entity.getTags().contains(LEGACY_ENTITY_TAG);
	}
}
