/*
 * Enumerates enhancement stone kinds, each with an inclusive band of current levels it may be used
 * at and a flag for blocking downgrades.
 */
package com.elneren.megacore.enhancement;

public enum EnhancementStoneType {
    BASIC(0, 19, false),
    REINFORCED(0, 19, false),
    RUNIC(0, 19, false),
    ANCIENT(0, 19, false),
    PROTECTED(0, 19, false);

    private final int minimumCurrentLevel;
    private final int maximumCurrentLevel;
    private final boolean preventsDowngrade;

    EnhancementStoneType(int minimumCurrentLevel, int maximumCurrentLevel, boolean preventsDowngrade) {
        this.minimumCurrentLevel = minimumCurrentLevel;
        this.maximumCurrentLevel = maximumCurrentLevel;
        this.preventsDowngrade = preventsDowngrade;
    }

    /**
     * Inclusive at both ends: with the 0..19 band every constant uses, levels 0 and 19 pass while
     * -1 and 20 fail.
     */
    public boolean canAttempt(int currentLevel) {
        return currentLevel >= this.minimumCurrentLevel && currentLevel <= this.maximumCurrentLevel;
    }

    public int minimumCurrentLevel() {
        return this.minimumCurrentLevel;
    }

    /**
     * One above the highest starting level, so a band ending at 19 gives 20.
     */
    public int maximumResultLevel() {
        return this.maximumCurrentLevel + 1;
    }

    public boolean preventsDowngrade() {
        return this.preventsDowngrade;
    }
}
