/*
 * Lists dragon attacks with their impact tick, duration and recovery, decides which attacks fit
 * the current position, and ranks candidates by score.
 */
package com.elneren.megadragons.runtime;

public enum DragonAttackChoice {
    BITE(16, 35, 20), GRAB(15, 65, 45), TAIL(24, 42, 25), WINGS(15, 45, 30),
    BREATH(40, 100, 30), CHARGE(20, 35, 30), TACKLE(20, 80, 30);

    public final int impactTick;
    public final int duration;
    public final int recovery;

    DragonAttackChoice(int impact, int duration, int recovery) {
        this.impactTick = impact;
        this.duration = duration;
        this.recovery = recovery;
    }

    /**
     * Exactly at facingDot 0.25 neither BITE nor TAIL is eligible. BREATH and CHARGE need
     * distance, and TACKLE needs the dragon off the ground.
     */
    public boolean eligible(boolean ground, boolean close, double facingDot, boolean canGrab,
                            boolean rangedReady, boolean tackleClear) {
        return switch (this) {
            case BITE -> ground && close && facingDot > 0.25D;
            case GRAB -> ground && close && facingDot > 0.5D && canGrab;
            case TAIL -> ground && close && facingDot < 0.25D;
            case WINGS -> ground && close;
            case BREATH, CHARGE -> !close && rangedReady;
            case TACKLE -> !ground && tackleClear;
        };
    }

    /**
     * For example, sequence 10, lastSequence 7, 2 uses and preference 5 give 3*12 - 6 + 5 = 35. If
     * the attack is repeated, the score drops to -45.
     */
    public static int score(int uses, int lastSequence, int sequence, int preference, boolean repeated) {
        return (sequence - lastSequence) * 12 - uses * 3 + preference - (repeated ? 80 : 0);
    }
}
