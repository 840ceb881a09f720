package com.elneren.megacore.quest;

/**
 * Derives the visible quest lifecycle from the persisted status, the start conditions
 * and the current stage of the quest.
 */
public final class QuestLifecyclePolicy {
    private QuestLifecyclePolicy() {
    }

    public static QuestLifecycleState resolve(
            boolean hasQuest,
            QuestStatus persistedStatus,
            boolean startConditionsSatisfied,
            boolean repeatableRestartAvailable,
            QuestStagePolicy.Stage activeStage
    ) {
        // Order matters. A completed quest is checked first, so a repeatable one shows AVAILABLE.
        // Without a quest, the persisted status and stage are ignored.
        if (hasQuest && persistedStatus == QuestStatus.COMPLETED) {
            return repeatableRestartAvailable ? QuestLifecycleState.AVAILABLE : QuestLifecycleState.COMPLETED;
        }
        if (!hasQuest) {
            return startConditionsSatisfied ? QuestLifecycleState.AVAILABLE : QuestLifecycleState.LOCKED;
        }
        // The stage only chooses between READY_TO_TURN_IN and ACTIVE.
        if (activeStage == QuestStagePolicy.Stage.TURN_IN) {
            return QuestLifecycleState.READY_TO_TURN_IN;
        }
        return QuestLifecycleState.ACTIVE;
    }
}
