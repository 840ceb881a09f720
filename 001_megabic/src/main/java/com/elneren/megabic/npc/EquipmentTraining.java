/*
 * Drives a chain of smith training quests. A player tick listener starts the stone or rune
 * discovery quest when the player holds a matching item. Readiness rules gate the table, sharpen
 * and rune-install quests on those discoveries. Upgrade events fire external triggers that quest
 * definitions can count. NPC-driven activation goes through QuestActivationAuthority with TORVIN
 * as the NPC id, while discovery uses a world intent. register wires the readiness rules, both
 * listeners and the table target providers.
 */
package com.elneren.megabic.npc;

import com.elneren.megacore.enhancement.EnhancementStoneItem;
import com.elneren.megacore.loot.WeaponProgressService;
import com.elneren.megacore.loot.WeaponRuneItem;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestActivationReadiness;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.upgrade.EquipmentTableMenu;
import com.elneren.megacore.upgrade.EquipmentUpgradeEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class EquipmentTraining {
	/**
	 * TORVIN is the NPC id in every Npc intent. STONE and RUNE are started by finding items, and
	 * TABLE, SHARPEN and INSTALL are gated by readiness rules.
	 */
	static final ResourceLocation TORVIN = id("town_smith"), STONE = id("equipment_found_stone"),
			RUNE = id("equipment_found_rune"), TABLE = id("equipment_build_table"),
			SHARPEN = id("equipment_first_sharpen"), INSTALL = id("equipment_first_rune");

	private EquipmentTraining() {
	}

	static ResourceLocation id(String value) {
		return ResourceLocation.fromNamespaceAndPath("megabic", value);
	}

	/**
	 * Requires both a stored quest and ACTIVE status, so a missing quest counts as not active.
	 */
	static boolean active(ServerPlayer p, ResourceLocation quest) {
		return QuestProgress.hasQuest(p, quest) && QuestProgress.status(p, quest) == QuestStatus.ACTIVE;
	}

	static boolean done(ServerPlayer p, ResourceLocation quest) {
		return QuestService.isCompleted(p, quest);
	}

	static boolean canAccept(ServerPlayer p, ResourceLocation quest) {
		return QuestActivationAuthority.canActivate(p, new QuestActivationIntent.Npc(quest, TORVIN));
	}

	/**
	 * For example, a highest enhancement of 19 gives false and 20 gives true.
	 */
	static boolean sharpeningMastered(ServerPlayer p) {
		return WeaponProgressService.highestEnhancement(p) >= 20;
	}

	/**
	 * canAccept runs first, so activate is attempted only after the authority has agreed. Both
	 * calls use an identical Npc intent.
	 */
	static boolean accept(ServerPlayer p, ResourceLocation quest) {
		return canAccept(p, quest) && QuestActivationAuthority.activate(p, new QuestActivationIntent.Npc(quest, TORVIN));
	}

	public static void register() {
		// TABLE opens after either discovery, SHARPEN only after the stone one, and INSTALL only
		// after the rune one.
		QuestActivationReadiness.register(TABLE, p -> done(p, STONE) || done(p, RUNE));
		QuestActivationReadiness.register(SHARPEN, p -> done(p, STONE));
		QuestActivationReadiness.register(INSTALL, p -> done(p, RUNE));
		NeoForge.EVENT_BUS.addListener(EquipmentTraining::tick);
		NeoForge.EVENT_BUS.addListener(EquipmentTraining::upgraded);
		EquipmentTrainingTargets.register();
	}

	private static void tick(PlayerTickEvent.Post event) {
		// Skips non-server players, and skips everything when STONE is absent from the repository.
		// RUNE's presence is not checked here.
		if (!(event.getEntity() instanceof ServerPlayer player) || QuestRepository.get(STONE).isEmpty())
			return;
		// Needs are computed once per tick from hasQuest. When the player already has both quests,
		// the scan is skipped.
		boolean needStone = !QuestProgress.hasQuest(player, STONE), needRune = !QuestProgress.hasQuest(player, RUNE);
		if (!needStone && !needRune)
			return;
		// Scans every inventory slot, then the cursor stack, then the table's material slot. An
		// item therefore counts while it is carried or placed at the table.
		for (int i = 0; i < player.getInventory().getContainerSize(); i++)
			found(player, player.getInventory().getItem(i), needStone, needRune);
		found(player, player.containerMenu.getCarried(), needStone, needRune);
		if (player.containerMenu instanceof EquipmentTableMenu menu)
			found(player, menu.material(), needStone, needRune);
	}

	private static void found(ServerPlayer player, ItemStack stack, boolean stone, boolean rune) {
		// Stone is tested first, so if both are needed and the item were both kinds, STONE wins.
		ResourceLocation quest = stone && stack.getItem() instanceof EnhancementStoneItem ? STONE
				: rune && stack.getItem() instanceof WeaponRuneItem ? RUNE : null;
		// hasQuest is rechecked because an earlier stack in the same scan may already have started
		// this quest. The world intent passes the quest id as both its ids.
		if (quest != null && !QuestProgress.hasQuest(player, quest))
			QuestActivationAuthority.activate(player, new QuestActivationIntent.World(quest, quest));
	}

	private static void upgraded(EquipmentUpgradeEvent event) {
		// Only SHARPEN and RUNE_INSTALL upgrades fire triggers. Any other kind is ignored.
		if (event.kind() == EquipmentUpgradeEvent.Kind.SHARPEN)
			QuestService.onExternalTrigger(event.player(), id("equipment_sharpened"));
		if (event.kind() == EquipmentUpgradeEvent.Kind.RUNE_INSTALL)
			QuestService.onExternalTrigger(event.player(), id("equipment_rune_installed"));
	}
}
