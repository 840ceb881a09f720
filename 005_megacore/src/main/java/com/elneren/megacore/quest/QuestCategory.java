/*
 * Quest categories, each parsed from a lower-case text id.
 */
package com.elneren.megacore.quest;

import java.util.Locale;

public enum QuestCategory {
    MAIN("main"), CLASS("class"), SIDE("side"), OTHER("other");
    private final String id;
    QuestCategory(String id) { this.id = id; }
    public String id() { return id; }

    /** A missing category maps to OTHER; an unknown one is rejected. */
    public static QuestCategory fromId(String raw) {
        // Only null counts as missing. A blank string trims to "" and is rejected because no
        // category has an empty id.
        if (raw == null) return OTHER;
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        for (QuestCategory category : values()) {
            if (category.id.equals(normalized)) return category;
        }
        throw new IllegalArgumentException("Unknown quest category: " + raw);
    }
}
