/*
 * Supplies one objective row per mine terminal, in terminals() order, for the mine's clear quest,
 * each showing 0 or 1 out of 1.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.api.QuestObjectiveRow;
import com.elneren.megacore.quest.api.QuestObjectiveRowProvider;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class MineQuestObjectiveRowProvider implements QuestObjectiveRowProvider {
	private final AuthoredMineDefinition mine;

	public MineQuestObjectiveRowProvider(AuthoredMineDefinition mine) {
		this.mine = mine;
	}

	@Override
	public ResourceLocation questId() {
		return mine.clearQuestId();
	}

	@Override
	public List<QuestObjectiveRow> rows(ServerPlayer player, QuestDefinition definition) {
		MineResidentData residentData = MineResidentData.get(player.serverLevel());
		boolean previous = MineContractHistory.get(player.serverLevel())
			.earnedPreviousCycle(QuestProgress.lifecycleOwner(player, mine.clearQuestId()), mine,
				MineRenewalService.pendingCycle(player.serverLevel(), mine));
		boolean pending = MineRenewalService.pending(player.serverLevel(), mine);
		// A row shows 1 whenever the contract was earned in the previous cycle. Otherwise it shows
		// 0 while renewal is pending or while that terminal's resident is not DEFEATED.
		return mine.terminals().stream()
				.map(terminal -> new QuestObjectiveRow(
						terminal.id(),
						ExternalMineResidentCatalog.translationKey(terminal.resident()),
						!previous && (pending
						|| residentData.record(terminal.residentKey(mine)).state()
						!= MineResidentData.ResidentState.DEFEATED) ? 0 : 1,
						1))
				.toList();
	}
}
