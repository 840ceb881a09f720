/*
 * Pure arithmetic for levels 0 to 20. Each level adds 5 percent damage or 5 percent armor, and an
 * attempt from level n succeeds with 100 - 5n percent.
 */
package com.elneren.megacore.enhancement;

public final class EnhancementRules {
    public static final int MAX_LEVEL = 20;
    public static final double DAMAGE_BONUS_PER_LEVEL = 0.05D;
    public static final double ARMOR_BONUS_PER_LEVEL = 0.05D;

    private EnhancementRules() {
    }

    /**
     * Example: level 20 gives 1 + 20 * 0.05 = 2.0.
     */
    public static double armorMultiplier(int level) {
        return 1.0D + clampLevel(level) * ARMOR_BONUS_PER_LEVEL;
    }

    public static int clampLevel(int level) {
        return Math.max(0, Math.min(MAX_LEVEL, level));
    }

    /**
     * Level 0 gives 1.0 and level 19 gives 0.05. Negative levels and MAX_LEVEL throw, because no
     * attempt exists from them.
     */
    public static double successChance(int currentLevel) {
        if (currentLevel < 0 || currentLevel >= MAX_LEVEL) {
            throw new IllegalArgumentException("No enhancement attempt exists for level " + currentLevel);
        }
        return (100 - 5 * currentLevel) / 100.0D;
    }

    /**
     * Rounds to a whole percent, e.g. 0.85 becomes 85.
     */
    public static int chancePercent(int currentLevel) {
        return (int) Math.round(successChance(currentLevel) * 100.0D);
    }

    /**
     * A failed attempt keeps the current level, clamped into range; failing at 7 leaves the item
     * at 7.
     */
    public static int failureLevel(int currentLevel, boolean preventsDowngrade) {
        return clampLevel(currentLevel);
    }

    public static double damageMultiplier(int level) {
        return 1.0D + clampLevel(level) * DAMAGE_BONUS_PER_LEVEL;
    }

    /**
     * Example: level 12 gives 12 * 0.05 * 100 = 60.0.
     */
    public static double damageBonusPercent(int level) {
        return clampLevel(level) * DAMAGE_BONUS_PER_LEVEL * 100.0D;
    }
}
