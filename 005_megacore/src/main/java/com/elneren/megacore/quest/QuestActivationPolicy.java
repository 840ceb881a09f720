/*
 * Decides, without side effects, whether one activation intent may start or restart a quest, given
 * the quest's rule and a snapshot of the player's state. Checks run in a fixed order, and the
 * first failure sets the denial reason. The order is target mismatch, then eligibility, then
 * location, then source authority, then prerequisite and lifecycle. An allowed decision also says
 * whether the quest starts fresh or restarts an existing record.
 */
package com.elneren.megacore.quest;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Pure admission policy for quest activation sources. */
public final class QuestActivationPolicy {
    private QuestActivationPolicy() {
    }

    public static Decision decide(
            QuestActivationRule rule,
            QuestActivationIntent intent,
            State state) {
        if (!rule.questId().equals(intent.questId())) {
            return Decision.denied("intent_target_mismatch");
        }
        if (!state.eligible()) {
            return Decision.denied("class_ineligible");
        }
        if (!state.locationReady()) {
            return Decision.denied("location_not_ready");
        }

        // Each source is checked only against its own part of the rule; an NPC intent against a
        // rule with no NPC role fails because equals(null) is false. An internal continuation also
        // needs that predecessor in the player's completed set.
        boolean authorized = switch (intent) {
            case QuestActivationIntent.Npc npc -> npc.npcRoleId().equals(rule.npcRoleId());
            case QuestActivationIntent.World world -> rule.worldTriggers().contains(world.triggerId());
            case QuestActivationIntent.InternalContinuation internal ->
                    rule.internalPredecessors().contains(internal.predecessorId())
                            && state.completedPredecessors().contains(internal.predecessorId());
            case QuestActivationIntent.Migration migration ->
                    rule.migrationOperations().contains(migration.authority().id());
            case QuestActivationIntent.TestStage ignored -> state.testStageAuthorized();
        };
        if (!authorized) {
            return Decision.denied("source_not_authorized");
        }

        // Migration and test-stage intents are privileged: they skip the prerequisite check and
        // may restart a quest in any status.
        boolean privileged = intent instanceof QuestActivationIntent.Migration
                || intent instanceof QuestActivationIntent.TestStage;
        if (!privileged && !state.prerequisiteSatisfied()) {
            return Decision.denied("prerequisite_unsatisfied");
        }

        // With no quest record, or a LOCKED one, any authorized source gets a fresh start.
        if (!state.hasQuest() || state.status() == QuestStatus.LOCKED) {
            return Decision.allowedStart();
        }
        if (privileged) {
            return Decision.allowedRestart();
        }
        // Example: a repeatable quest that is COMPLETED restarts for a matching NPC intent, while
        // a world or internal intent for the same quest falls through to lifecycle_not_startable.
        if (state.status() == QuestStatus.COMPLETED
                && rule.repeatable()
                && intent instanceof QuestActivationIntent.Npc) {
            return Decision.allowedRestart();
        }
        return Decision.denied("lifecycle_not_startable");
    }

    public record State(
            boolean eligible,
            boolean hasQuest,
            QuestStatus status,
            boolean prerequisiteSatisfied,
            boolean locationReady,
            Set<ResourceLocation> completedPredecessors,
            boolean testStageAuthorized) {
        /**
         * Set.copyOf gives the state its own unmodifiable set and throws on a null set or null
         * element.
         */
        public State {
            completedPredecessors = Set.copyOf(completedPredecessors);
        }
    }

    public record Decision(boolean allowed, boolean restart, String reason) {
        static Decision allowedStart() {
            return new Decision(true, false, "allowed_start");
        }

        static Decision allowedRestart() {
            return new Decision(true, true, "allowed_restart");
        }

        static Decision denied(String reason) {
            return new Decision(false, false, reason);
        }
    }
}
