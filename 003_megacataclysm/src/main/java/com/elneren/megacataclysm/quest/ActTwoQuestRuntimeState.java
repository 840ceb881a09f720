/*
 * Two predicates over quest state. Field activity means ACTIVE and not awaiting an NPC turn-in;
 * combat is finished when the quest is COMPLETED or awaiting turn-in. The two predicates are never
 * true together for the same player and quest.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

final class ActTwoQuestRuntimeState {
    private ActTwoQuestRuntimeState() {
    }

    static boolean isFieldActive(ServerPlayer player, ResourceLocation questId) {
        return QuestProgress.status(player, questId) == QuestStatus.ACTIVE
                && !QuestService.isAwaitingNpcTurnIn(player, questId);
    }

    static boolean isCombatFinished(ServerPlayer player, ResourceLocation questId) {
        return QuestProgress.status(player, questId) == QuestStatus.COMPLETED
                || QuestService.isAwaitingNpcTurnIn(player, questId);
    }
}
