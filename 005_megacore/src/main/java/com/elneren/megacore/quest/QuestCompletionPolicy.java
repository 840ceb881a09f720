package com.elneren.megacore.quest;

import java.util.Objects;

/** Pure decision table mapping a completion mode and quest state to a result and its effects. */
public final class QuestCompletionPolicy {

    private static final Effects NO_EFFECTS = new Effects(
            false, false, false, false, false, false
    );

    private QuestCompletionPolicy() {
    }

    public enum Mode {
        /** Completion of an active quest with every effect, including unlocking the reward chest. */
        GAMEPLAY,
        /**
         * Complete the quest and grant its reward eligibility and defined reward, but leave the reward chest
         * locked.
         */
        ALREADY_SATISFIED_REWARDING,
        /** Complete the quest and only mark its reward as accounted. */
        ALREADY_SATISFIED_ACCOUNTED,
        /** Complete the quest during migration and only mark its reward as accounted. */
        MIGRATION_PRESERVE_OUTCOME,
        /** Complete a quest that is not yet present and still LOCKED, as a test-stage prerequisite. */
        TEST_STAGE_PREREQUISITE
    }

    public record State(boolean definitionKnown, boolean hasQuest, QuestStatus status) {
        public State {
            Objects.requireNonNull(status, "status");
        }
    }

    public record Effects(
            boolean grantRewardEligibility,
            boolean grantDefinedReward,
            boolean markRewardAccounted,
            boolean unlockRewardChest,
            boolean activateSuccessors,
            boolean synchronize
    ) {
    }

    public record Decision(QuestCompletionResult result, Effects effects) {
        public Decision {
            Objects.requireNonNull(result, "result");
            Objects.requireNonNull(effects, "effects");
        }
    }

    /**
     * Checks run in a fixed order: unknown definition, then already completed, then mode-specific
     * state. Every rejection carries NO_EFFECTS, so a caller can apply effects without checking
     * the result first.
     */
    public static Decision decide(Mode mode, State state) {
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(state, "state");
        if (!state.definitionKnown()) {
            return new Decision(QuestCompletionResult.REJECTED_UNKNOWN_QUEST, NO_EFFECTS);
        }
        // This runs before the mode is considered, so a completed quest gives ALREADY_COMPLETED in
        // every mode, including TEST_STAGE_PREREQUISITE.
        if (state.hasQuest() && state.status() == QuestStatus.COMPLETED) {
            return new Decision(QuestCompletionResult.ALREADY_COMPLETED, NO_EFFECTS);
        }
        if (mode == Mode.TEST_STAGE_PREREQUISITE) {
            // Test-stage completion accepts only a quest with no record and LOCKED status. A
            // present quest is rejected even when it is ACTIVE.
            return state.hasQuest() || state.status() != QuestStatus.LOCKED
                    ? new Decision(QuestCompletionResult.REJECTED_NOT_ACTIVE, NO_EFFECTS)
                    : new Decision(QuestCompletionResult.COMPLETED, effects(mode));
        }
        if (!state.hasQuest() || state.status() != QuestStatus.ACTIVE) {
            return new Decision(QuestCompletionResult.REJECTED_NOT_ACTIVE, NO_EFFECTS);
        }
        return new Decision(QuestCompletionResult.COMPLETED, effects(mode));
    }

    /**
     * Only MIGRATION_PRESERVE_OUTCOME and TEST_STAGE_PREREQUISITE come from intents. The switch
     * has no default, so a new intent type will not compile until it is mapped here.
     */
    public static Mode modeFor(QuestCompletionIntent intent) {
        Objects.requireNonNull(intent, "intent");
        return switch (intent) {
            case QuestCompletionIntent.Migration ignored -> Mode.MIGRATION_PRESERVE_OUTCOME;
            case QuestCompletionIntent.TestStagePrerequisite ignored -> Mode.TEST_STAGE_PREREQUISITE;
        };
    }

    private static Effects effects(Mode mode) {
        return switch (mode) {
            // Only GAMEPLAY unlocks the chest, activates successors and synchronizes. The
            // accounted modes mark the reward without granting it.
            case GAMEPLAY -> new Effects(true, true, false, true, true, true);
            case ALREADY_SATISFIED_REWARDING -> new Effects(true, true, false, false, false, false);
            case ALREADY_SATISFIED_ACCOUNTED,
                    MIGRATION_PRESERVE_OUTCOME,
                    TEST_STAGE_PREREQUISITE -> new Effects(false, false, true, false, false, false);
        };
    }
}
