package com.elneren.megacore.client;

/** Five-second lease with a two-second fade; clear() resets both. */
public final class BossMusicEnvelope {
    public static final int LEASE_TICKS = 100;
    public static final int FADE_TICKS = 40;
    public static final float GAIN = 0.35f;

    private int lease;
    private float gain;

    public void accept(boolean bossNearby) {
        // A nearby report renews the full 100-tick lease. Any other report ends it at once, so
        // fading out starts on the next tick.
        lease = bossNearby ? LEASE_TICKS : 0;
    }

    public boolean desired() {
        return lease > 0;
    }

    public float gain() {
        return gain;
    }

    /** Counts the lease down and moves the gain one fade step; a set flag mutes at once. */
    public void tick(boolean fadePaused) {
        if (lease > 0) {
            lease--;
        }
        if (fadePaused) {
            gain = 0.0f;
            return;
        }
        // Steps 0.35 / 40 = 0.00875 per tick, so a full fade in or out takes 40 ticks.
        float delta = (desired() ? 1 : -1) * GAIN / FADE_TICKS;
        gain = Math.max(0.0f, Math.min(GAIN, gain + delta));
    }

    public void clear() {
        lease = 0;
        gain = 0.0f;
    }
}
