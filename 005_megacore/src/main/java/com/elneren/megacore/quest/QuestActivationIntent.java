/*
 * Describes where a request to start a quest comes from, with one record per source kind. Each
 * record carries the quest id plus the source-specific id that QuestActivationPolicy compares with
 * a QuestActivationRule. The interface is sealed, so a switch over the permitted records is
 * exhaustive without a default branch.
 */
package com.elneren.megacore.quest;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public sealed interface QuestActivationIntent
        permits QuestActivationIntent.Npc,
                QuestActivationIntent.World,
                QuestActivationIntent.InternalContinuation,
                QuestActivationIntent.Migration,
                QuestActivationIntent.TestStage {

    ResourceLocation questId();

    record Npc(ResourceLocation questId, ResourceLocation npcRoleId)
            implements QuestActivationIntent {
        /**
         * The compact constructors reject null ids when the intent is built, so the policy can
         * call equals and contains on them without its own null checks.
         */
        public Npc {
            Objects.requireNonNull(questId, "questId");
            Objects.requireNonNull(npcRoleId, "npcRoleId");
        }
    }

    record World(ResourceLocation questId, ResourceLocation triggerId)
            implements QuestActivationIntent {
        public World {
            Objects.requireNonNull(questId, "questId");
            Objects.requireNonNull(triggerId, "triggerId");
        }
    }

    record InternalContinuation(
            ResourceLocation questId,
            ResourceLocation predecessorId) implements QuestActivationIntent {
        public InternalContinuation {
            Objects.requireNonNull(questId, "questId");
            Objects.requireNonNull(predecessorId, "predecessorId");
        }
    }

    record Migration(
            ResourceLocation questId,
            QuestMigrationAuthority authority) implements QuestActivationIntent {
        public Migration {
            Objects.requireNonNull(questId, "questId");
            Objects.requireNonNull(authority, "authority");
        }
    }

    /**
     * act and stage are primitives and get no range check here; only the quest id is required.
     */
    record TestStage(ResourceLocation questId, int act, int stage) implements QuestActivationIntent {
        public TestStage {
            Objects.requireNonNull(questId, "questId");
        }
    }
}
