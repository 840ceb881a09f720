/*
 * Reports whether a player has beaten the kill objective of a given quest, for use as a
 * prerequisite.
 */
package com.elneren.megacore.quest;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class QuestPrerequisites {

    private QuestPrerequisites() {}

    public static boolean defeatedQuestBoss(ServerPlayer player, ResourceLocation questId) {
        QuestDefinition quest = QuestRepository.get(questId).orElse(null);
        // Unknown quests and quests whose objective is not "kill_entity" never count.
        if (quest == null || !"kill_entity".equals(quest.objectiveType())) return false;
        return victorySatisfied(QuestProgress.everCompleted(player, questId),
                QuestProgress.hasQuest(player, questId), QuestProgress.status(player, questId),
                QuestProgress.current(player, questId), quest.objectiveCount());
    }

    static boolean victorySatisfied(boolean completed, boolean present, QuestStatus status,
                                    int current, int required) {
        // Since && binds tighter than ||, any past completion wins; otherwise the quest must be
        // held and either COMPLETED or ACTIVE with a positive target reached, e.g. ACTIVE 3 of 3
        // passes, while a target of 0 never passes.
        return completed || present && (status == QuestStatus.COMPLETED
                || status == QuestStatus.ACTIVE && required > 0 && current >= required);
    }
}
