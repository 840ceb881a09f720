/*
 * Decides, from flags and statuses alone with no world access, when a legacy quest state is
 * repaired, when awakening completes and when Scylla damage is locked.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacore.quest.QuestStatus;

/**
 * Pure transition rules for the authored Acropolis chapter.
 */
final class AcropolisScyllaAwakeningPolicy {
    private AcropolisScyllaAwakeningPolicy() {
    }

    /**
     * Repair only if the Clawdian quest was once completed, the boss quest is ACTIVE, awakening is
     * not COMPLETED, and the fight has not finished.
     */
    static boolean shouldRepairLegacyTransition(
        boolean clawdianEverCompleted,
        QuestStatus awakeningStatus,
        QuestStatus bossStatus,
        boolean combatFinished
    ) {
        return clawdianEverCompleted
            && bossStatus == QuestStatus.ACTIVE
            && awakeningStatus != QuestStatus.COMPLETED
            && !combatFinished;
    }

    static boolean shouldCompleteAwakening(
        boolean awakeningActive,
        boolean canonicalScyllaPresent,
        Boolean nativeAwakeState
    ) {
        return awakeningActive && canonicalScyllaPresent && Boolean.TRUE.equals(nativeAwakeState);
    }

    /**
     * A null native state counts as asleep, so a flag that cannot be read keeps damage locked
     * unless a battle phase is running.
     */
    static boolean shouldLockDamage(Boolean nativeAwake, boolean encounterBattle) {
        return !Boolean.TRUE.equals(nativeAwake) && !encounterBattle;
    }
}
