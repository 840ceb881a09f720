/*
 * Keeps short-lived combat state in step with the weapon school in the main hand. The last school
 * id seen is stored in the player's persistent data. Each call tells the presentation layer
 * whether the school changed. Only on a change does it store the new id and clear input, armed and
 * HUD state.
 */
package com.elneren.megacore.classes;

import com.elneren.megacore.combat.OwnedCombatService;
import com.elneren.megacore.skills.ArcherSkillService;
import com.elneren.megacore.skills.ArchersCampaignService;
import com.elneren.megacore.skills.BleedingSkillService;
import com.elneren.megacore.skills.ClassSkillInputService;
import com.elneren.megacore.skills.ClassTechniqueHudService;
import com.elneren.megacore.skills.NativeCombatPresentation;

import net.minecraft.server.level.ServerPlayer;

/** Reconciles all short-lived ability/presentation state with the main-hand school. */
public final class CombatSchoolService {
	private CombatSchoolService() {}

	/** Idempotent; state is only cleared when the main-hand school differs from the stored one. */
	public static void reconcile(ServerPlayer player) {
		String school = ClassService.combatSchool(player).id();
		boolean changed = !school.equals(player.getPersistentData()
				.getString("megacore:held_combat_school"));
		// This runs before the early return, so the presentation layer is updated on every call,
		// even when nothing changed.
		NativeCombatPresentation.reconcileSchool(player, changed);
		if (!changed) return;
		// Storing the id first means the next tick sees no change and skips the clearing steps.
		player.getPersistentData().putString("megacore:held_combat_school", school);
		ClassSkillInputService.clearPlayerState(player);
		ArcherSkillService.clearArmedState(player);
		BleedingSkillService.clearArmedState(player);
		ArchersCampaignService.reconcileNow(player);
		ClassTechniqueHudService.sync(player);
		OwnedCombatService.refresh(player);
	}

}
