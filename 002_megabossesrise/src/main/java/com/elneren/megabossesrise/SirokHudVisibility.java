package com.elneren.megabossesrise;

/** Decides when Sirok's boss bar is shown and which players count as viewers. */
public final class SirokHudVisibility {
    private SirokHudVisibility() {}

    /**
     * Always hidden on final death or phase 1. Otherwise shown once started, in phase 0, or during
     * the introduction.
     */
    public static boolean visible(boolean fightStarted, int nativePhase, boolean introduction, boolean finalDeath) {
        return !finalDeath && nativePhase != 1 && (fightStarted || nativePhase == 0 || introduction);
    }

    /**
     * Horizontal distance only: 25600 is 160 squared, and Y is ignored.
     */
    public static boolean viewer(boolean alive, boolean spectator, double dx, double dz) {
        return alive && !spectator && dx * dx + dz * dz <= 25600.0;
    }
}
