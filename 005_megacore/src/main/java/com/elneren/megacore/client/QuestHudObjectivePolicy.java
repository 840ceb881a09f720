/*
 * Chooses the HUD objective text. The trimmed target objective is used when enabled and non-blank;
 * otherwise the trimmed authored objective is used, with null treated as empty.
 */
package com.elneren.megacore.client;

public final class QuestHudObjectivePolicy {
    private QuestHudObjectivePolicy() {
    }

    public static String resolve(boolean usesTargetObjective, String authoredObjective, String targetObjective) {
        String authored = authoredObjective == null ? "" : authoredObjective.trim();
        if (!usesTargetObjective) {
            return authored;
        }
        String target = targetObjective == null ? "" : targetObjective.trim();
        return target.isBlank() ? authored : target;
    }
}
