/*
 * Counts whole attack-plus-reposition cycles elapsed, treating negative time as zero and guarding
 * against a zero-length cycle.
 */
package com.elneren.megadragons.runtime;

public final class DragonEncounterRhythm {
    private DragonEncounterRhythm() {
    }

    static int cycleIndex(int eventTicks, DragonEncounterProfile profile) {
        int cycleTicks = profile.attackPassTicks() + profile.repositionTicks();
        return Math.max(0, eventTicks) / Math.max(1, cycleTicks);
    }

    enum Phase {
        ARRIVAL,
        BREAKAWAY
    }
}
