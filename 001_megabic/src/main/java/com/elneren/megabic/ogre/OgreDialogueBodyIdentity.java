/*
 * Maps an entity type id to a dialogue role: merchant, king, the outpost-leader role for captain,
 * mage or brute, and null for any other id, including null.
 */
package com.elneren.megabic.ogre;

import net.minecraft.resources.ResourceLocation;

final class OgreDialogueBodyIdentity {
	private OgreDialogueBodyIdentity() {
	}

	static ResourceLocation roleId(ResourceLocation entityTypeId) {
		if (OgreRoadIntroIds.OGRE_MERCHANT.equals(entityTypeId)) {
			return OgreRoadIntroIds.MERCHANT_ROLE;
		}
		if (OgreRoadIntroIds.OGRE_LORD.equals(entityTypeId)) {
			return OgreRoadIntroIds.KING_ROLE;
		}
		return OgreRoadIntroIds.OGRE_GRUNT_CAPTAIN.equals(entityTypeId)
				|| OgreRoadIntroIds.OGRE_MAGE.equals(entityTypeId)
				|| OgreRoadIntroIds.OGRE_BRUTE.equals(entityTypeId)
				? OgreRoadIntroIds.OUTPOST_LEADER_ROLE
				: null;
	}
}
