/*
 * Builds a player's campaign power snapshot from every quest that carries a power profile, ranked
 * by act, chapter, sort order and id. From that ranking it picks the first uncompleted quest to
 * display, or the latest completed one once all are done. The enhancement floor is the highest of
 * the first entry minimum, the reward floors of completed quests and, while a quest is pending,
 * its entry minimum. The other public methods hand weapon questions to the enhancement and weapon
 * services and do not read the player argument.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.enhancement.EnhancementRules;
import com.elneren.megacore.enhancement.EnhancementService;
import com.elneren.megacore.loot.RpgAffixType;
import com.elneren.megacore.loot.RpgWeaponData;
import com.elneren.megacore.loot.RpgWeaponService;
import com.elneren.megacore.loot.RuneRules;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class CampaignPowerService {
	/**
	 * Ties on act and chapter fall back to sortOrder and then the id string, so the order is
	 * stable and "next" is the same on every call.
	 */
	private static final Comparator<QuestDefinition> PROFILE_ORDER = Comparator
			.comparingInt((QuestDefinition definition) -> definition.powerProfile().act())
			.thenComparingInt(definition -> definition.powerProfile().chapter())
			.thenComparingInt(QuestDefinition::sortOrder)
			.thenComparing(definition -> definition.id().toString());

	private CampaignPowerService() {}

	public static CampaignPowerSnapshot snapshot(ServerPlayer player) {
		List<QuestDefinition> profiles = QuestRepository.all().stream()
				.filter(quest -> quest.powerProfile() != null)
				.sorted(PROFILE_ORDER)
				.toList();
		// With no profiled quests the campaign does not govern power, and the unmanaged snapshot's
		// wide ranges apply.
		if (profiles.isEmpty()) {
			return CampaignPowerSnapshot.unmanaged();
		}
		// Completion need not follow campaign order, so a later quest can be completed while an
		// earlier one is still returned as next.
		QuestDefinition next = profiles.stream().filter(quest -> !isCompleted(player, quest)).findFirst().orElse(null);
		QuestDefinition lastCompleted = profiles.stream().filter(quest -> isCompleted(player, quest)).max(PROFILE_ORDER).orElse(null);
		QuestPowerProfile first = profiles.getFirst().powerProfile();
		int enhancementFloor = first.entryEnhancementMinimum();
		// Example: first entry minimum 2, with completed reward floors 3 and 5, gives a floor of
		// 5.
		for (QuestDefinition definition : profiles) {
			if (!isCompleted(player, definition)) continue;
			QuestPowerProfile profile = definition.powerProfile();
			enhancementFloor = Math.max(enhancementFloor, profile.rewardEnhancementFloor());
		}
		QuestDefinition display = next != null ? next : lastCompleted;
		QuestPowerProfile displayProfile = display == null ? first : display.powerProfile();
		// A pending quest lifts the floor to its entry minimum, so floor 5 with a next entry
		// minimum of 7 becomes 7.
		if (next != null) {
			enhancementFloor = Math.max(enhancementFloor, displayProfile.entryEnhancementMinimum());
		}
		boolean campaignComplete = next == null;
		String nextTitle = next != null ? next.title() : "";
		// Weapon fields are fixed at 1, 1, 1 and 20. The enhancement entry range is the next
		// quest's minimum to maximum, or collapses to floor..floor once the campaign is complete.
		return new CampaignPowerSnapshot(true, displayProfile.act(), displayProfile.chapter(), campaignComplete, nextTitle,
				1,
				1,
				next == null ? enhancementFloor : displayProfile.entryEnhancementMinimum(),
				next == null ? enhancementFloor : displayProfile.entryEnhancementMaximum(),
				1,
				enhancementFloor,
				20);
	}

	public static int effectiveEnhancementLevel(ServerPlayer player, ItemStack weapon) {
		return EnhancementService.getLevel(weapon);
	}

	public static int effectiveRuneSlots(ServerPlayer player, ItemStack weapon) {
		return RpgWeaponService.runeSlots(weapon);
	}

	public static void synchronizeEffectiveItemTraits(ServerPlayer player, ItemStack weapon) {
		if (RpgWeaponService.getData(weapon).isEmpty()) return;
		RpgWeaponService.enforcePermanentDurability(weapon);
	}

	public static int effectiveRuneValue(ServerPlayer player, ItemStack weapon, RpgAffixType type) {
		RpgWeaponData data = RpgWeaponService.getData(weapon).orElse(null);
		if (data == null) return 0;
		return RuneRules.value(data.affixes(), effectiveRuneSlots(player, weapon), type);
	}

	public static boolean isGuaranteedEnhancementAttempt(ServerPlayer player, int currentLevel) {
		// Only the first attempt, from level 0, counts as guaranteed.
		return currentLevel == 0;
	}

	public static int clampEnhancementFailure(ServerPlayer player, int requestedLevel) {
		return EnhancementRules.clampLevel(requestedLevel);
	}

	private static boolean isCompleted(ServerPlayer player, QuestDefinition definition) {
		return QuestProgress.hasQuest(player, definition.id()) && QuestProgress.status(player, definition.id()) == QuestStatus.COMPLETED;
	}
}
