/*
 * Maps a kingdom outcome and a few flags to booleans, holding no state of its own. The settled
 * outcomes (assaulted, treaty, usurped) give fixed answers, while undecided and challenge depend
 * on whether progress exists or the runtime is eligible. protectsKing reuses encounterApplies for
 * the undecided case.
 */
package com.elneren.megabic.ogre;

/** Decides how the ogre king encounter behaves for each kingdom outcome. */
final class OgreKingEncounterPolicy {
    private OgreKingEncounterPolicy() {
    }

    static boolean encounterApplies(
            OgreKingdomData.Outcome outcome,
            boolean progressExists,
            boolean runtimeEligible
    ) {
        return switch (outcome) {
            case ASSAULTED, TREATY, USURPED -> true;
            case UNDECIDED, CHALLENGE -> progressExists || runtimeEligible;
        };
    }

    static boolean hasParley(
            OgreKingdomData.Outcome outcome,
            boolean progressExists,
            boolean runtimeEligible,
            boolean king
    ) {
        return switch (outcome) {
            case ASSAULTED -> false;
            case TREATY, USURPED -> true;
            case UNDECIDED -> progressExists || runtimeEligible;
            // During a challenge only the king loses parley, and only once progress exists; other
            // speakers keep it.
            case CHALLENGE -> !king || !progressExists;
        };
    }

    static boolean protectsKing(
            OgreKingdomData.Outcome outcome,
            boolean progressExists,
            boolean runtimeEligible,
            boolean royalTrialsCompleted
    ) {
        // Until the royal trials are complete, the king is protected whatever the outcome.
        if (!royalTrialsCompleted) {
            return true;
        }
        return switch (outcome) {
            case ASSAULTED, USURPED -> false;
            case TREATY -> true;
            // For undecided this equals !(progressExists || runtimeEligible), so protection lasts
            // only while the encounter does not apply.
            case UNDECIDED -> !encounterApplies(outcome, progressExists, runtimeEligible);
            case CHALLENGE -> !progressExists;
        };
    }

    static boolean storageAllowed(OgreKingdomData.Outcome outcome) {
        return outcome == OgreKingdomData.Outcome.USURPED;
    }
}
