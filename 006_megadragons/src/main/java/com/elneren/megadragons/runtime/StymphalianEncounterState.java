/*
 * Immutable per-tick state machine for one bird encounter, saved to and loaded from NBT. Each step
 * returns a new state with the phase, ticks in phase, hidden streak and total age advanced. An
 * unattracted bird goes from APPROACH to WARNING or straight to DIVE, then cycles through DIVE,
 * PECK and RECOVER; an attracted bird feeds before diving. A lost target, a 40-tick hidden streak
 * after APPROACH, or an age of 3600 forces DEPART, which ends in DONE.
 */
package com.elneren.megadragons.runtime;

import net.minecraft.nbt.CompoundTag;

public record StymphalianEncounterState(Phase phase, int ticks, int visibleTicks, int hiddenTicks,
        int warningTicks, int age) {
    public static final int MIN_WARNING = 100, MAX_WARNING = 200, FEED_TICKS = 60, HIDE_TICKS = 40;

    public enum Phase { APPROACH, WARNING, FEED, DIVE, PECK, RECOVER, DEPART, DONE }

    public static StymphalianEncounterState begin(int warning) {
        // The warning length is clamped to 100..200, so begin(50) warns for 100 ticks.
        return new StymphalianEncounterState(Phase.APPROACH, 0, 0, 0,
                Math.clamp(warning, MIN_WARNING, MAX_WARNING), 0);
    }

    public StymphalianEncounterState step(boolean valid, boolean visible, boolean close, boolean veryClose) {
        return step(valid, visible, close, veryClose, false, false);
    }

    public StymphalianEncounterState step(boolean valid, boolean visible, boolean close, boolean veryClose,
            boolean attracted, boolean provoked) {
        if (phase == Phase.DONE) return this;
        // The hidden streak stops at HIDE_TICKS and resets on any tick where the target is
        // visible.
        int hidden = visible ? 0 : Math.min(HIDE_TICKS, hiddenTicks + 1);
        // Leave when the target is lost, hidden too long after approaching, or the encounter ran too long
        if (phase != Phase.DEPART && (!valid || phase != Phase.APPROACH && hidden >= HIDE_TICKS
                || age >= 3600)) return change(Phase.DEPART);
        Phase next = switch (phase) {
            // When close and visible, an attracted bird (before 140 ticks) feeds; otherwise it
            // dives once age reaches warningTicks, or warns first. When not, an attracted bird
            // departs at 140 ticks, and an unattracted one at warningTicks dives if visible or
            // departs if not.
            case APPROACH -> close && visible && (!attracted || ticks < 140)
                    ? (attracted ? Phase.FEED : age + 1 >= warningTicks ? Phase.DIVE : Phase.WARNING)
                    : (attracted ? ticks + 1 >= 140 : age + 1 >= warningTicks)
                    ? (attracted || !visible ? Phase.DEPART : Phase.DIVE) : phase;
            case WARNING -> visible && age + 1 >= warningTicks ? Phase.DIVE : phase;
            // Dives when provoked or no longer attracted, or after 60 feeding ticks once the
            // warning age is also reached.
            case FEED -> provoked || !attracted || ticks + 1 >= FEED_TICKS && age + 1 >= warningTicks
                    ? Phase.DIVE : phase;
            case DIVE -> visible && veryClose ? Phase.PECK : ticks >= 80 ? Phase.RECOVER : phase;
            // A peck lasts ticks 0 through 19, so 20 ticks.
            case PECK -> ticks >= 19 ? Phase.RECOVER : phase;
            case RECOVER -> ticks >= 99 && visible ? Phase.DIVE : phase;
            // DEPART runs 200 ticks before DONE.
            case DEPART -> ticks >= 199 ? Phase.DONE : phase;
            case DONE -> phase;
        };
        // On a phase change, ticks and visibleTicks restart. The hidden streak carries over except
        // into WARNING or FEED, which start it fresh.
        if (next != phase) return new StymphalianEncounterState(next, 0, 0,
                next == Phase.WARNING || next == Phase.FEED ? 0 : hidden, warningTicks, age + 1);
        return new StymphalianEncounterState(phase, ticks + 1,
                visibleTicks + (phase == Phase.WARNING && visible ? 1 : 0), hidden, warningTicks, age + 1);
    }

    /**
     * A forced change also wipes the hidden streak.
     */
    private StymphalianEncounterState change(Phase next) {
        return new StymphalianEncounterState(next, 0, 0, 0, warningTicks, age + 1);
    }

    public boolean canDamage(boolean visible, boolean veryClose) {
        // Only tick 7 of a peck can deal damage, so each peck hits at most once.
        return phase == Phase.PECK && ticks == 7 && visible && veryClose;
    }

    public net.minecraft.nbt.CompoundTag save() {
        var tag = new net.minecraft.nbt.CompoundTag();
        tag.putString("phase", phase.name());
        tag.putInt("ticks", ticks);
        tag.putInt("visible", visibleTicks);
        tag.putInt("hidden", hiddenTicks);
        tag.putInt("warning", warningTicks);
        tag.putInt("age", age);
        return tag;
    }

    public static StymphalianEncounterState load(net.minecraft.nbt.CompoundTag tag) {
        Phase phase;
        try {
            phase = Phase.valueOf(tag.getString("phase"));
        } catch (IllegalArgumentException ignored) {
            // An unrecognised phase name loads as DEPART, so the bird leaves.
            phase = Phase.DEPART;
        }
        // Clamps keep every counter in range.
        return new StymphalianEncounterState(phase, Math.clamp(tag.getInt("ticks"), 0, 4000),
                Math.clamp(tag.getInt("visible"), 0, 200), Math.clamp(tag.getInt("hidden"), 0, HIDE_TICKS),
                Math.clamp(tag.getInt("warning"), MIN_WARNING, MAX_WARNING),
                Math.clamp(tag.getInt("age"), 0, 4000));
    }
}
