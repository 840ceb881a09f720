/*
 * Sends test input through the real class skill input handler. press and release look up the
 * skill's definition and the player's active slot for it, then pass the action on; resetCooldown
 * sets the ready time to 0 so the next press is not refused.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.skills.ClassSkillDefinition;
import com.elneren.megacore.skills.ClassSkillInputAction;
import com.elneren.megacore.skills.ClassSkillInputService;
import com.elneren.megacore.skills.ClassSkillRepository;
import com.elneren.megacore.skills.ClassSkillService;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

final class OwnedSkillFixture {
	private OwnedSkillFixture() {}

	static boolean press(ServerPlayer player, ResourceLocation id) {
		return input(player, id, ClassSkillInputAction.PRESS);
	}

	static boolean release(ServerPlayer player, ResourceLocation id) {
		return input(player, id, ClassSkillInputAction.RELEASE);
	}

	private static boolean input(ServerPlayer player, ResourceLocation id, ClassSkillInputAction action) {
		// orElseThrow fails at once for an unknown skill id rather than passing a null definition
		// on.
		ClassSkillDefinition definition = ClassSkillRepository.get(id).orElseThrow();
		return ClassSkillInputService.handle(player, definition, ClassSkillService.getData(player).activeSkillSlot(id), action);
	}

	static void resetCooldown(ServerPlayer player, ResourceLocation id) {
		ClassSkillService.setCooldownReadyAt(player, id, 0);
	}
}
