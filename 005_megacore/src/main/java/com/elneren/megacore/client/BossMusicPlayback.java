/*
 * Keeps one boss music sound chosen from timed demands that callers must renew. Owners call offer
 * each tick to renew a lease and release to drop it. tick expires stale demands, keeps the current
 * owner while its demand lasts, and fades the playing sound toward that demand's gain. A lost,
 * stalled or unwanted sound is stopped and replaced, with a retry delay after a failed start.
 */
package com.elneren.megacore.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/** Arbitrates boss music demands; the sound keeps playing while any demand's lease remains current. */
public final class BossMusicPlayback<T, S> {
    public interface Audio<T, S> {
        S play(T track, float volume);
        void gain(S sound, float volume);
        boolean started(S sound);
        boolean active(S sound);
        void stop(S sound, String reason);
    }

    public static final int LEASE_TICKS = 40;
    public static final int FADE_TICKS = 20;
    public static final int START_TIMEOUT = 100;
    public static final int RETRY_TICKS = 20;

    /**
     * A demand lasts until tick reaches expires, and is also dropped as soon as valid returns
     * false.
     */
    private record Demand<T>(T track, float gain, int expires, BooleanSupplier valid) {}
    private final Audio<T, S> audio;
    private final Map<String, Demand<T>> demands = new LinkedHashMap<>();
    private String owner;
    private T track;
    private S sound;
    private float gain;
    private int tick;
    private int requestedAt;
    private int retryAt;

    public BossMusicPlayback(Audio<T, S> audio) { this.audio = audio; }

    /**
     * A null track or a non-finite or non-positive gain withdraws the caller's demand. An offer at
     * tick 10 lasts until tick 50 unless renewed.
     */
    public void offer(String owner, T track, float gain, BooleanSupplier valid) {
        if (track == null || !Float.isFinite(gain) || gain <= 0) { release(owner); return; }
        // New owners are refused once 64 are stored, but existing owners can always renew.
        if (demands.containsKey(owner) || demands.size() < 64)
            demands.put(owner, new Demand<>(track, Math.min(1F, gain), tick + LEASE_TICKS, valid));
    }
    public void release(String owner) { demands.remove(owner); }
    public boolean busy() { return sound != null || !demands.isEmpty(); }

    public void tick(boolean blocked, boolean paused) {
        // Paused ticks do not advance the counter, so leases cannot expire during a pause.
        if (paused) return;
        tick++;
        demands.entrySet().removeIf(entry -> entry.getValue().expires <= tick || !entry.getValue().valid.getAsBoolean());
        // The owner stays the same while its demand survives; otherwise the earliest inserted
        // remaining owner takes over.
        if (!demands.containsKey(owner)) owner = demands.isEmpty() ? null : demands.keySet().iterator().next();
        var desired = demands.get(owner);
        if (blocked) { stop("muted-or-priority"); retryAt = 0; return; }
        // A sound not started within 100 ticks, or started and then inactive, is stopped, and a
        // new play waits 20 ticks.
        if (sound != null && (!audio.started(sound) && tick - requestedAt >= START_TIMEOUT
                || audio.started(sound) && !audio.active(sound))) { stop("channel-lost-or-start-timeout"); retryAt = tick + RETRY_TICKS; }
        boolean same = desired != null && Objects.equals(track, desired.track);
        if (sound != null) {
            // Fade toward the desired gain; reaching zero stops the sound once the demand ended or the track changed.
            float target = same ? desired.gain : 0F;
            // Gain moves 0.05 per tick, so rising from 0.05 to 1.0 takes 19 ticks.
            gain = target > gain ? Math.min(target, gain + 0.05F) : Math.max(target, gain - 0.05F);
            audio.gain(sound, gain);
            if (gain <= 0F) stop("demand-ended-or-track-changed");
        }
        // This also runs right after a fade-out stop, so the new track starts in the same tick.
        if (sound == null && desired != null && tick >= retryAt) {
            track = desired.track; gain = Math.min(desired.gain, 0.05F); requestedAt = tick;
            sound = audio.play(track, gain);
        }
    }

    /**
     * Resetting retryAt lets the next tick start again without delay.
     */
    public void reload() { stop("engine-reload"); retryAt = 0; }
    public void clear() { stop("world-or-player-reset"); demands.clear(); owner = null; retryAt = 0; }

    private void stop(String reason) {
        if (sound != null) audio.stop(sound, reason);
        sound = null; track = null; gain = 0F;
    }
}
