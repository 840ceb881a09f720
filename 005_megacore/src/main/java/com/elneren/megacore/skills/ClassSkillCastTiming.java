/*
 * Describes the shape of a cast and checks it when built: only channels have pulses, only charges
 * have a release threshold, and channel and charge casts need a positive duration. pulseTick
 * places pulses inside the duration, and progress maps elapsed ticks to a fraction from 0 to 1.
 */
package com.elneren.megacore.skills;

/**
 * Exact cast shape: mode, duration, channel pulse count and the minimum charge needed to release.
 */
public record ClassSkillCastTiming(
    Mode mode,
    int durationTicks,
    int channelPulses,
    float minimumCharge
) {
    public enum Mode {
        STANDARD,
        CHANNEL,
        CHARGE
    }

    public ClassSkillCastTiming {
        if (mode == null
            || durationTicks < 0
            || channelPulses < 0
            || !Float.isFinite(minimumCharge)
            || minimumCharge < 0f
            || minimumCharge > 1f
        ) {
            throw new IllegalArgumentException("Invalid skill cast timing");
        }
        if (mode != Mode.STANDARD && durationTicks == 0) {
            throw new IllegalArgumentException("Channel and charge need a positive duration");
        }
        // Comparing the two booleans means a channel must have at least one pulse and every other
        // mode must have zero.
        if ((mode == Mode.CHANNEL) != (channelPulses > 0)) {
            throw new IllegalArgumentException("Only a channel has pulses");
        }
        if (mode != Mode.CHARGE && minimumCharge != 0f) {
            throw new IllegalArgumentException("Only a charge has a release threshold");
        }
    }

    /**
     * With zero duration, progress is always 1, so a session completes on its first tick.
     */
    public static ClassSkillCastTiming instant() {
        return new ClassSkillCastTiming(Mode.STANDARD, 0, 0, 0f);
    }

    /** Pulses sit at the midpoints of equal slices of the duration, rounded up. */
    public int pulseTick(int index) {
        if (mode != Mode.CHANNEL || index < 0 || index >= channelPulses) {
            throw new IllegalArgumentException("Pulse index outside channel");
        }
        // The long multiply avoids int overflow. With duration 20 and 3 pulses, indices 0, 1 and 2
        // give ceil(20/6)=4, ceil(60/6)=10 and ceil(100/6)=17.
        long scaled = durationTicks * (2L * index + 1L);
        return (int) Math.ceilDiv(scaled, 2L * channelPulses);
    }

    public float progress(long elapsed) {
        if (durationTicks == 0) {
            return 1f;
        }
        // For example, 10 of 40 ticks gives 0.25, and anything past the duration clamps to 1.
        return Math.clamp((float) elapsed / durationTicks, 0f, 1f);
    }
}
