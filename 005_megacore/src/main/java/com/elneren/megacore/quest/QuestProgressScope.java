/*
 * Whether a quest's progress is shared by the party or kept per player.
 */
package com.elneren.megacore.quest;

import java.util.Locale;

public enum QuestProgressScope {
    PARTY,
    PLAYER;

    public static QuestProgressScope fromId(String raw) {
        // Input is trimmed and lower-cased, so " Party " parses as PARTY; any other word throws.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "party" -> PARTY;
            case "player" -> PLAYER;
            default -> throw new IllegalArgumentException("Unsupported quest progress_scope: " + raw);
        };
    }
}
