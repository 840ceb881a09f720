/*
 * Maps a quest's boss_hud id and its component marker string to a presentation type. The legacy
 * mini_boss spellings are folded into BOSS.
 */
package com.elneren.megacore.quest;

import java.util.Locale;

/** Quest-authored encounter presentation selected by the data-driven boss_hud block. */
public enum QuestBossHudType {
    /**
     * NONE carries an empty marker string, so a blank marker maps back to it.
     */
    NONE("none", ""),
    BOSS("boss", "megacore:boss");

    /** Alias of BOSS. */
    @Deprecated
    public static final QuestBossHudType MINI_BOSS = BOSS;

    private final String id;
    private final String componentMarker;

    QuestBossHudType(String id, String componentMarker) {
        this.id = id;
        this.componentMarker = componentMarker;
    }

    public String id() {
        return id;
    }

    public String componentMarker() {
        return componentMarker;
    }

    /**
     * Null becomes an empty string, which matches no id and throws. Case and surrounding spaces
     * are ignored, and "mini_boss" returns BOSS.
     */
    public static QuestBossHudType fromId(String rawId) {
        String normalized = rawId == null ? "" : rawId.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("mini_boss")) {
            return BOSS;
        }
        for (QuestBossHudType type : values()) {
            if (type.id.equals(normalized)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unsupported boss_hud type: " + rawId);
    }

    /**
     * Unlike fromId, this method never throws: null, blank or unknown markers give NONE. The
     * legacy check comes first and is null-safe because it is called on the literal.
     */
    public static QuestBossHudType fromComponentMarker(String marker) {
        if ("megacore:mini_boss".equals(marker)) {
            return BOSS;
        }
        if (marker == null || marker.isBlank()) {
            return NONE;
        }
        for (QuestBossHudType type : values()) {
            if (type.componentMarker.equals(marker)) {
                return type;
            }
        }
        return NONE;
    }
}
