/*
 * Counts of technique and passive books a quest grants, each at most one.
 */
package com.elneren.megacore.quest;

public record QuestProgressionBooks(int technique, int passive) {
    public static final QuestProgressionBooks NONE = new QuestProgressionBooks(0, 0);

    /**
     * Each count is clamped into 0..1, so 5 becomes 1 and -2 becomes 0.
     */
    public QuestProgressionBooks {
        technique = Math.clamp(technique, 0, 1);
        passive = Math.clamp(passive, 0, 1);
    }

    public boolean isEmpty() {
        return technique == 0 && passive == 0;
    }
}
