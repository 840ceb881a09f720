/*
 * Decides quest tracking: an incoming quest replaces the tracked one only when nothing is tracked,
 * and categories map to fixed priorities from MAIN 0 to OTHER 3.
 */
package com.elneren.megacore.quest;

import org.jetbrains.annotations.Nullable;

public final class QuestTrackingPolicy {
    private QuestTrackingPolicy() {
    }

    /**
     * The incoming category is not consulted.
     */
    public static boolean shouldReplaceTrackedQuest(QuestCategory incoming, @Nullable QuestCategory currentlyTracked) {
        return currentlyTracked == null;
    }

    public static int automaticPriority(QuestCategory category) {
        return switch (category) {
            case MAIN -> 0;
            case CLASS -> 1;
            case SIDE -> 2;
            case OTHER -> 3;
        };
    }
}
