/*
 * Holds the item-level limits from 1 to 20, the top level of each rarity band, and the failure
 * count that guarantees a level.
 */
package com.elneren.megacore.loot;

/** RPG item-level bounds. */
public final class RpgWeaponLevelRules {
    public static final int MIN_LEVEL = 1;
    public static final int MAX_LEVEL = 20;
    public static final int COMMON_MAX_LEVEL = 5;
    public static final int RARE_MAX_LEVEL = 10;
    public static final int EPIC_MAX_LEVEL = 15;
    public static final int LEGENDARY_MAX_LEVEL = 19;
    public static final int GUARANTEED_AFTER_FAILURES = 3;

    private RpgWeaponLevelRules() {}

    /**
     * Values outside the range are pulled to the nearest bound: 0 becomes 1 and 25 becomes 20.
     */
    public static int clampLevel(int level) {
        return Math.clamp(level, MIN_LEVEL, MAX_LEVEL);
    }

    public static int clampFailures(int failures) {
        return Math.clamp(failures, 0, GUARANTEED_AFTER_FAILURES);
    }
}
