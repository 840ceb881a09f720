/*
 * Sets up the ogre road and ogre king quests. It first starts the quest trace and checks the Kings
 * and Monsters adapter contract. It then registers world generation, locations, objective rows,
 * target providers, three NPC roles, dialogue bodies and both event listener classes.
 */
package com.elneren.megabic.ogre;

import com.elneren.megacore.npc.NpcDialogueBodyRegistry;
import com.elneren.megacore.npc.NpcRoleRegistry;
import com.elneren.megacore.quest.api.QuestObjectiveRowRegistry;

public final class OgreRoadIntro {
	private OgreRoadIntro() {
	}

	/**
	 * Trace setup and the adapter contract check run before anything is registered, so a contract
	 * failure stops the setup before any registries or event listeners are touched.
	 */
	public static void register() {
		OgreQuestTrace.initialize();
		KingsAndMonstersAdapter.verifyContract();
		OgreWorldgenPolicy.register();
		OgreOutpostInterestPoint.register();
		OgreKingsFortLocation.register();
		QuestObjectiveRowRegistry.register(new OgreRoyalTrialObjectiveRowProvider());
		OgreQuestWorldTargetProviders.register();
		NpcRoleRegistry.register(new OgreMerchantNpcRole());
		NpcRoleRegistry.register(new OgreOutpostLeaderNpcRole());
		NpcRoleRegistry.register(new OgreKingNpcRole());
		NpcDialogueBodyRegistry.register(new OgreDialogueBodyAdapter());
		OgreRoadIntroEvents.register();
		OgreKingQuestEvents.register();
	}
}
