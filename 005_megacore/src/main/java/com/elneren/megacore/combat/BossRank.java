package com.elneren.megacore.combat;

import java.util.Locale;

/** Combat-facing boss rank. */
public enum BossRank {
    NORMAL,
    BOSS;

    /** Deprecated alias of BOSS, still accepted by fromId. */
    @Deprecated public static final BossRank MINI_BOSS = BOSS;

    /**
     * Trimmed and case-insensitive. MINI_BOSS needs the explicit check because it is not an enum
     * constant. Other unknown names throw IllegalArgumentException.
     */
    public static BossRank fromId(String value) {
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        return "MINI_BOSS".equals(normalized) ? BOSS : valueOf(normalized);
    }
}
