/*
 * Connects ogre entities to the shared NPC dialogue body interface. OgreRoadIntroService decides
 * support and handles conversation start and end. Roles come from the entity type, and the king
 * can be shielded from combat based on the kingdom outcome.
 */
package com.elneren.megabic.ogre;

import com.elneren.megacore.npc.NpcDialogueBodyAdapter;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

final class OgreDialogueBodyAdapter implements NpcDialogueBodyAdapter {
	@Override
	public boolean supports(Entity entity) {
		return OgreRoadIntroService.isDialogueBody(entity);
	}

	@Override
	public ResourceLocation roleId(Entity entity) {
		// Any supported entity that is neither merchant nor king falls to the outpost-leader role.
		if (KingsAndMonstersAdapter.isMerchant(entity)) {
			return OgreRoadIntroIds.MERCHANT_ROLE;
		}
		return KingsAndMonstersAdapter.isKing(entity)
				? OgreRoadIntroIds.KING_ROLE
				: OgreRoadIntroIds.OUTPOST_LEADER_ROLE;
	}

	@Override
	public ResourceLocation markerIdentityRoleId(Entity entity) {
		// Resolves by type id alone and can be null for types outside the three roles.
		return OgreDialogueBodyIdentity.roleId(
				BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
		);
	}

	@Override
	public void beginConversation(Entity entity, ServerPlayer player) {
		OgreRoadIntroService.beginConversation(entity);
	}

	@Override
	public void endConversation(Entity entity, ServerPlayer player) {
		OgreRoadIntroService.endConversation(entity);
	}

	@Override
	public boolean isCombatProtected(Entity entity) {
		// Protects only a king on a server level, and only while the kingdom outcome is neither
		// CHALLENGE nor ASSAULTED; client-side entities are never protected.
		return KingsAndMonstersAdapter.isKing(entity)
				&& entity.level() instanceof ServerLevel level
				&& (OgreKingdomData.get(level).outcome() != OgreKingdomData.Outcome.CHALLENGE
				&& OgreKingdomData.get(level).outcome() != OgreKingdomData.Outcome.ASSAULTED);
	}
}
