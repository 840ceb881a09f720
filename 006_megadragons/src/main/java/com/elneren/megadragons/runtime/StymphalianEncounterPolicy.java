/*
 * Supplies cooldown lengths in ticks for the encounter data: a short retry if the bird was never
 * announced, a longer hidden cooldown if it was, a random cooldown after a kill, and a countdown
 * that never goes below zero.
 */
package com.elneren.megadragons.runtime;

import net.minecraft.util.RandomSource;

final class StymphalianEncounterPolicy {
    static final int KILLED_COOLDOWN_MIN = 12000;
    static final int KILLED_COOLDOWN_MAX = 24000;
    static final int HIDDEN_COOLDOWN = 2400;
    static final int ARRIVAL_RETRY = 200;

    static int afterEncounter(boolean announced) {
        return announced ? HIDDEN_COOLDOWN : ARRIVAL_RETRY;
    }

    static int afterKill(RandomSource random) {
        // The bound is the range plus one, so both ends are included: 12000 to 24000.
        return KILLED_COOLDOWN_MIN + random.nextInt(KILLED_COOLDOWN_MAX - KILLED_COOLDOWN_MIN + 1);
    }

    static int elapse(int cooldown, int ticks) {
        return Math.max(0, cooldown - ticks);
    }

    private StymphalianEncounterPolicy() {
    }
}
