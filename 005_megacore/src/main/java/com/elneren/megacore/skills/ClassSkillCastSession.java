/*
 * Runs one cast of a skill over game ticks and turns each tick, release or cancel call into a Step
 * that says whether something is delivered and whether the cast stops. The session keeps the
 * timing, the start tick, the last tick accepted and the next pulse index. Once a call ends the
 * session, every later call returns an idle step. tick needs strictly increasing timestamps, while
 * release and cancel can be called at any tick.
 */
package com.elneren.megacore.skills;

import java.util.Objects;

/** Cast state machine driven by tick timestamps; ticks that do not move forward deliver nothing. */
public final class ClassSkillCastSession {
    public enum Delivery {
        NONE,
        RELEASE,
        PULSE
    }

    public enum Stop {
        NONE,
        RELEASED,
        COMPLETED,
        CANCELLED
    }

    /**
     * progress is the clamped fraction of the duration at the call's tick, and pulseIndex is -1
     * unless this step delivered a pulse.
     */
    public record Step(Delivery delivery, Stop stop, float progress, int pulseIndex) {
        public boolean delivers() {
            return delivery != Delivery.NONE;
        }

        public boolean stops() {
            return stop != Stop.NONE;
        }
    }

    private final ClassSkillCastTiming timing;
    private final long startedAt;
    private final boolean repeatChannel;
    private long lastTick;
    private int nextPulse;
    private boolean ended;

    public ClassSkillCastSession(ClassSkillCastTiming timing, long startedAt) {
        this(timing, startedAt, false);
    }

    /** Repeating channels keep pulsing on this cadence until released or cancelled. */
    public ClassSkillCastSession(ClassSkillCastTiming timing, long startedAt, boolean repeatChannel) {
        this.timing = Objects.requireNonNull(timing);
        // The repeat flag is dropped for any mode other than CHANNEL, so the other modes behave
        // the same whichever constructor is used.
        this.repeatChannel = repeatChannel && timing.mode() == ClassSkillCastTiming.Mode.CHANNEL;
        if (startedAt < 0L) {
            throw new IllegalArgumentException("Negative cast start");
        }
        this.startedAt = startedAt;
        // Starting one below startedAt lets a first tick at startedAt through while tick still
        // rejects repeated or earlier timestamps.
        lastTick = startedAt - 1L;
    }

    public ClassSkillCastTiming timing() {
        return timing;
    }

    public long startedAt() {
        return startedAt;
    }

    public boolean ended() {
        return ended;
    }

    public float progress(long now) {
        return timing.progress(elapsed(now));
    }

    public Step tick(long now) {
        // Ticks before the start, duplicate ticks and ticks after the end change no state and only
        // report progress.
        if (ended || now < startedAt || now <= lastTick) {
            return idle(now);
        }
        lastTick = now;
        long elapsed = elapsed(now);
        return switch (timing.mode()) {
            case STANDARD -> elapsed >= timing.durationTicks()
                ? finish(Delivery.RELEASE, Stop.COMPLETED, now, -1)
                : idle(now);
            case CHANNEL -> {
                // For duration 20 and 2 pulses, the pulse ticks are 5 and 15. When repeating,
                // nextPulse 3 gives (3/2)*20 + pulseTick(1) = 20 + 15 = 35. When not repeating,
                // Long.MAX_VALUE after the last pulse means no pulse is ever due again.
                long pulseAt = repeatChannel
                    ? (nextPulse / timing.channelPulses()) * (long) timing.durationTicks()
                        + timing.pulseTick(nextPulse % timing.channelPulses())
                    : nextPulse < timing.channelPulses() ? timing.pulseTick(nextPulse) : Long.MAX_VALUE;
                // At most one pulse fires per tick even when several are overdue; the rest come
                // out one per later tick.
                int pulse = elapsed >= pulseAt ? nextPulse++ : -1;
                Delivery delivery = pulse < 0 ? Delivery.NONE : Delivery.PULSE;
                // A non-repeating channel completes only when the duration has elapsed and every
                // pulse has been delivered, so a due pulse can arrive on the completing step. A
                // repeating channel never completes here.
                yield !repeatChannel && elapsed >= timing.durationTicks() && nextPulse >= timing.channelPulses()
                    ? finish(delivery, Stop.COMPLETED, now, pulse)
                    : new Step(delivery, Stop.NONE, progress(now), pulse);
            }
            // Charges never deliver or stop on a tick; only release or cancel ends them.
            case CHARGE -> idle(now);
        };
    }

    public Step release(long now) {
        if (ended) {
            return idle(now);
        }
        if (now < startedAt) {
            return finish(Delivery.NONE, Stop.CANCELLED, now, -1);
        }
        return switch (timing.mode()) {
            case STANDARD -> finish(Delivery.NONE, Stop.CANCELLED, now, -1);
            // With minimumCharge 0.5 and duration 40, a release at elapsed 19 (0.475) cancels and
            // a release at elapsed 20 (0.5) delivers.
            case CHARGE -> progress(now) < timing.minimumCharge()
                ? finish(Delivery.NONE, Stop.CANCELLED, now, -1)
                : finish(Delivery.RELEASE, Stop.RELEASED, now, -1);
            // Releasing a channel stops it without a further delivery; pulses already delivered
            // stand.
            case CHANNEL -> finish(Delivery.NONE, Stop.RELEASED, now, -1);
        };
    }

    public Step cancel(long now) {
        return ended ? idle(now) : finish(Delivery.NONE, Stop.CANCELLED, now, -1);
    }

    private Step finish(Delivery delivery, Stop stop, long now, int pulse) {
        ended = true;
        return new Step(delivery, stop, progress(now), pulse);
    }

    private Step idle(long now) {
        return new Step(Delivery.NONE, Stop.NONE, progress(now), -1);
    }

    private long elapsed(long now) {
        // Clamping at zero keeps progress at 0 before the start, or at 1 for a zero duration.
        return now < startedAt ? 0L : now - startedAt;
    }
}
