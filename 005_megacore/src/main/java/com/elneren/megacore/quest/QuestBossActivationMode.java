/*
 * Lists the two ways a quest boss lair can activate, each parsed from a lower-case text id.
 * QuestBossActivationPolicy reads the chosen mode.
 */
package com.elneren.megacore.quest;

import java.util.Locale;

/** Supported world-state predicates for quest-owned boss combat activation. */
public enum QuestBossActivationMode {
    PROXIMITY("proximity"),
    SAME_DIMENSION("same_dimension");

    private final String id;

    QuestBossActivationMode(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Trims and lower-cases before matching, so " Same_Dimension " gives SAME_DIMENSION. A null id
     * throws NullPointerException, and an unknown id throws with the raw text.
     */
    public static QuestBossActivationMode fromId(String id) {
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        for (QuestBossActivationMode mode : values()) {
            if (mode.id.equals(normalized)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown quest boss activation mode: " + id);
    }
}
