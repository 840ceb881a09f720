/*
 * Decides whether a completed quest's location may anchor the quest it unlocks. Only located
 * visit_structure or enter_portal quests can anchor. Inheriting the target also needs the same
 * dimension, plus the same authored location or, when neither side is authored, the same structure
 * tag.
 */
package com.elneren.megacore.quest;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public final class QuestTransitionPolicy {
    private QuestTransitionPolicy() {
    }

    public static boolean canProvideSuccessorAnchor(@Nullable QuestDefinition completed) {
        return completed != null && canProvideSuccessorAnchor(completed.objectiveType(), completed.location() != null);
    }

    static boolean canProvideSuccessorAnchor(String objectiveType, boolean hasLocation) {
        return hasLocation && ("visit_structure".equals(objectiveType) || "enter_portal".equals(objectiveType));
    }

    public static boolean canInheritLocationTarget(@Nullable QuestDefinition completed, @Nullable QuestDefinition unlocked) {
        if (!canProvideSuccessorAnchor(completed) || unlocked == null || unlocked.location() == null) {
            return false;
        }
        QuestLocationDefinition source = completed.location();
        QuestLocationDefinition destination = unlocked.location();
        if (!source.dimension().equals(destination.dimension())) {
            return false;
        }
        // Example: two unauthored locations in one dimension with equal structure tags can
        // inherit; tags of "a" and null cannot.
        if (source.authoredLocation() == null && destination.authoredLocation() == null) {
            return Objects.equals(source.structureTag(), destination.structureTag());
        }
        // When only one side is authored, this compares a location with null and yields false.
        return Objects.equals(source.authoredLocation(), destination.authoredLocation());
    }

    /**
     * An anchor counts as physical only when the completed quest's location has an authored
     * location.
     */
    public static boolean isPhysicalSuccessorAnchor(@Nullable QuestDefinition completed) {
        return canProvideSuccessorAnchor(completed) && completed.location().authoredLocation() != null;
    }
}
