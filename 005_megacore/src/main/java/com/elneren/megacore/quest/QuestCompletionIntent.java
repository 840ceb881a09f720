/*
 * Names the two reasons a quest may be marked complete outside normal play: a migration with its
 * authority, or a test-stage prerequisite. The sealed interface lets a switch over it cover both
 * cases.
 */
package com.elneren.megacore.quest;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public sealed interface QuestCompletionIntent permits QuestCompletionIntent.Migration,
        QuestCompletionIntent.TestStagePrerequisite {
    ResourceLocation questId();

    record Migration(ResourceLocation questId, QuestMigrationAuthority authority)
            implements QuestCompletionIntent {
        /**
         * Both fields are required, and null throws NullPointerException.
         */
        public Migration {
            Objects.requireNonNull(questId, "questId");
            Objects.requireNonNull(authority, "authority");
        }
    }

    record TestStagePrerequisite(ResourceLocation questId, int act, int stage)
            implements QuestCompletionIntent {
        public TestStagePrerequisite {
            Objects.requireNonNull(questId, "questId");
            // Act and stage must be at least 1, matching the lower bound of the /megacore quest
            // act/stage arguments.
            if (act < 1 || stage < 1) {
                throw new IllegalArgumentException("Test-stage completion requires positive act and stage");
            }
        }
    }
}
