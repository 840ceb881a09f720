/*
 * Combines the encounter's checks into one yes-or-no answer on whether it may take a quest boss
 * for combat.
 */
package com.elneren.megacore.quest;

/** Decides whether an encounter may claim a quest boss for combat. */
public final class QuestBossCombatClaimPolicy {
    private QuestBossCombatClaimPolicy() {}

    public static boolean canClaim(
            boolean questActive,
            boolean sameLevel,
            boolean matchesCurrentTarget,
            boolean configuredBossPhase,
            boolean ownedByThisEncounter,
            boolean hasAnyOwnership,
            boolean conflictingBoundTargetAlive
    ) {
        // Every flag must hold. Ownership passes when this encounter owns the boss or nobody does,
        // so a boss owned only by another encounter is refused.
        return questActive
                && sameLevel
                && matchesCurrentTarget
                && configuredBossPhase
                && (ownedByThisEncounter || !hasAnyOwnership)
                && !conflictingBoundTargetAlive;
    }
}
