/*
 * Describes one quest state change in seven required parts: what happened, the stages before and
 * after, the outcome, a reason, what triggered it, and which role caused it. OgreQuestTrace turns
 * each instance into a logged event, and OgreQuestTransitionEvent reads its stages to choose a
 * quest series.
 */
package com.elneren.megabic.ogre;

import java.util.Objects;

record OgreQuestTransition(
        Event event,
        OgreQuestStage fromStage,
        OgreQuestStage toStage,
        Result result,
        ReasonCode reasonCode,
        Trigger trigger,
        SourceRole sourceRole) {
    /**
     * Constant names appear unchanged in trace lines through toString, so renaming a constant
     * changes the log output.
     */
    enum Event {
        RUNTIME_INITIALIZED,
        OUTPOST_DISCOVERED,
        FIND_OUTPOST_COMPLETED,
        HEAR_TERMS_ACTIVATION,
        CAPTAIN_DIALOGUE_AUTHORIZATION,
        CAPTAIN_DIALOGUE_COMPLETED,
        SUCCESSOR_ACTIVATION,
        MERCHANT_BINDING,
        MERCHANT_RECOVERY,
        RETURN_TO_MERCHANT_COMPLETED,
        ROYAL_TOLL_AVAILABILITY,
        ROYAL_TOLL_ACCEPTANCE,
        ROYAL_TRIAL_GUIDANCE,
        ROYAL_TRIAL_PROGRESS,
        SAVE_LOAD_REJOIN,
        MIGRATION,
        TERMINAL_COMPLETION,
        TRANSITION_REJECTED
    }

    /**
     * OgreQuestTrace logs ANOMALY at warn, NO_CHANGE at debug and every other result at info, so a
     * new constant would log at info.
     */
    enum Result {
        APPLIED,
        NO_CHANGE,
        REJECTED,
        ANOMALY
    }

    enum ReasonCode {
        INITIALIZED,
        CANONICAL_OUTPOST_REACHED,
        INTERNAL_SUCCESSOR_ACTIVATED,
        CAPTAIN_IDENTITY_AUTHORIZED,
        CAPTAIN_IDENTITY_MISMATCH,
        FIND_MERCHANT_COMPLETED,
        HEAR_TERMS_NOT_ACTIVE,
        HEAR_TERMS_COMPLETED,
        RETURN_OBJECTIVE_ACTIVATED,
        RETURN_OBJECTIVE_COMPLETED,
        INTERNAL_STAGE_COMPLETED,
        MERCHANT_IDENTITY_AUTHORIZED,
        MERCHANT_IDENTITY_MISMATCH,
        MERCHANT_SOURCE_MISSING,
        MERCHANT_SOURCE_BOUND,
        MERCHANT_SOURCE_RECOVERED,
        FIND_OUTPOST_EXPLICITLY_ACCEPTED,
        ROYAL_TOLL_EXPLICITLY_AVAILABLE,
        ROYAL_TOLL_EXPLICITLY_ACCEPTED,
        ROYAL_TRIAL_TARGETS_PUBLISHED,
        ROYAL_MAGE_TRIAL_COMPLETED,
        ROYAL_BRUTE_TRIAL_COMPLETED,
        ROYAL_CAPTAIN_TRIAL_COMPLETED,
        ROYAL_TRIAL_STATE_UNAVAILABLE,
        ROYAL_TRIAL_RETURN_TO_FORT,
        ROYAL_TRIALS_COMPLETE_AWAITING_KING,
        PREREQUISITE_NOT_SATISFIED,
        REPEAT_DIALOGUE_NO_STATE_CHANGE,
        LEGACY_HEAR_TERMS_ACTIVATED,
        LEGACY_FIND_OUTPOST_ACTIVATED,
        LEGACY_RETURN_OBJECTIVE_ACTIVATED,
        DOWNSTREAM_PROGRESS_PRESERVED,
        EXPECTED_SUCCESSOR_NOT_ACTIVATED,
        INVALID_STAGE_COMBINATION,
        TERMINAL_STATE_REACHED
    }

    enum Trigger {
        MOD_INITIALIZATION,
        LOGIN,
        RELOAD,
        OUTPOST_ARRIVAL,
        CAPTAIN_DIALOGUE,
        MERCHANT_DIALOGUE,
        INTERNAL_CONTINUATION,
        NPC_ACCEPTANCE,
        ROYAL_TRIAL,
        MERCHANT_RECOVERY,
        MIGRATION,
        KING_OUTCOME
    }

    /**
     * SYSTEM is the role used by the server-level initialization event, which has no player.
     */
    enum SourceRole {
        SYSTEM,
        OUTPOST_LEADER,
        MERCHANT,
        KING
    }

    /**
     * Every component is required and a null throws NullPointerException at construction, so trace
     * formatting prints these fields without the "none" placeholder.
     */
    OgreQuestTransition {
        Objects.requireNonNull(event);
        Objects.requireNonNull(fromStage);
        Objects.requireNonNull(toStage);
        Objects.requireNonNull(result);
        Objects.requireNonNull(reasonCode);
        Objects.requireNonNull(trigger);
        Objects.requireNonNull(sourceRole);
    }
}
