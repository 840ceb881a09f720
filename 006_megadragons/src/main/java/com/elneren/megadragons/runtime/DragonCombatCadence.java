/*
 * Maps each encounter phase to a fixed tick budget and reports when the time spent in a phase has
 * reached that budget. The ground phase lasts longer in a lair fight (360 ticks) than in the open
 * world (280). Saved phase names are read back leniently, falling back to a phase the caller
 * chooses.
 */
package com.elneren.megadragons.runtime;

/**
 * Phase durations, in server ticks, for the named-boss encounter.
 */
public final class DragonCombatCadence {
    public static final int ARRIVAL_TICKS = 80;
    public static final int AIR_ATTACK_TICKS = 140;
    public static final int LANDING_TIMEOUT_TICKS = 200;
    public static final int GROUND_HOLD_WORLD_TICKS = 280;
    public static final int GROUND_HOLD_LAIR_TICKS = 360;

    private DragonCombatCadence() {
    }

    public enum Phase {
        ARRIVAL,
        AIR_ATTACK,
        LANDING,
        GROUND;

        /**
         * Returns fallback instead of throwing when the name is null, blank or not an exact
         * constant name, since valueOf is case-sensitive and throws IllegalArgumentException. For
         * example, "ground" in lowercase yields fallback.
         */
        static Phase fromSavedName(String name, Phase fallback) {
            if (name == null || name.isBlank()) {
                return fallback;
            }
            try {
                return valueOf(name);
            } catch (IllegalArgumentException ignored) {
                return fallback;
            }
        }
    }

    public static boolean phaseExpired(Phase phase, int elapsedTicks, boolean lairCombat) {
        int duration = switch (phase) {
            case ARRIVAL -> ARRIVAL_TICKS;
            case AIR_ATTACK -> AIR_ATTACK_TICKS;
            case LANDING -> LANDING_TIMEOUT_TICKS;
            case GROUND -> lairCombat ? GROUND_HOLD_LAIR_TICKS : GROUND_HOLD_WORLD_TICKS;
        };
        // The comparison is inclusive: in ARRIVAL, 79 elapsed ticks returns false and 80 returns
        // true. A negative elapsed count never expires.
        return elapsedTicks >= duration;
    }
}
