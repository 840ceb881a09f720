/*
 * Probes one OpenAL source for a single sound: a snapshot at start, snapshots after set tick
 * counts, and one at release, each logged with the running total of processed buffers. `started`
 * must come first; `tick` and `finish` do nothing toward sampling until it has. The
 * package-private constructor accepts any reader and logger, so the schedule can run without a
 * live OpenAL source.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.audio.AudioDiagnostics;
import com.elneren.megacore.boss.BossMusicDiagnostics;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/**
 * Samples one OpenAL source at start, at a few tick offsets and on release,
 * counting the buffers it has consumed.
 */
public final class BossMusicChannelDiagnostics {
    /**
     * Index 0 is the start sample. After it, `tick` compares its own count against the next entry,
     * so samples fall at ticks 20, 60 and 100 after start.
     */
    private static final int[] SAMPLE_TICKS = {0, 20, 60, 100};

    private final String key;
    private final String asset;
    private final IntFunction<Snapshot> reader;
    private final BiConsumer<String, String> logger;
    private int ticks;
    private int samples;
    private long consumedBuffers;
    private boolean finished;

    public BossMusicChannelDiagnostics(String eventId, String assetPath) {
        // Bird events and events starting with "ambient/" go to AudioDiagnostics.log. All others
        // go to BossMusicDiagnostics.changed.
        this(eventId, assetPath, BossMusicChannelDiagnostics::capture,
                AudioDiagnostics.birdEvent(eventId) || eventId.startsWith("ambient/")
                        ? AudioDiagnostics::log : BossMusicDiagnostics::changed);
    }

    BossMusicChannelDiagnostics(String eventId, String assetPath,
                                IntFunction<Snapshot> reader, BiConsumer<String, String> logger) {
        key = "client/openal/" + eventId;
        asset = assetPath;
        this.reader = reader;
        this.logger = logger;
    }

    public void started(int source) {
        // Only the first call takes the start sample. Repeated starts are ignored.
        if (!finished && samples == 0) {
            sample(source, "start");
            samples++;
        }
    }

    public void tick(int source) {
        // Ticks stop counting once all four scheduled samples are taken or after `finish`.
        if (finished || samples == 0 || samples >= SAMPLE_TICKS.length) {
            return;
        }
        ticks++;
        if (ticks >= SAMPLE_TICKS[samples]) {
            sample(source, "tick-" + ticks);
            samples++;
        }
    }

    public void processed(int count) {
        // Zero or negative counts and anything after `finish` leave the total unchanged.
        if (!finished && count > 0) {
            consumedBuffers += count;
        }
    }

    public void finish(int source) {
        if (finished) {
            return;
        }
        finished = true;
        // A release sample is taken only if a start sample was. `finish` always marks the probe
        // done either way.
        if (samples != 0) {
            sample(source, "release");
        }
    }

    private void sample(int source, String stage) {
        Snapshot snapshot = reader.apply(source);
        logger.accept(key, "stage=" + stage
                + " sourceId=" + source
                + " asset=" + asset
                + " consumedBuffers=" + consumedBuffers
                + " " + snapshot.describe());
    }

    /**
     * Each snapshot queries the OpenAL state of the given source and the listener gain.
     */
    private static Snapshot capture(int source) {
        return new Snapshot(
                AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE),
                AL10.alGetSourcef(source, AL10.AL_GAIN), AL10.alGetListenerf(AL10.AL_GAIN),
                AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED),
                AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED),
                AL10.alGetSourcef(source, AL11.AL_SEC_OFFSET),
                AL10.alGetSourcei(source, AL10.AL_SOURCE_RELATIVE) == AL10.AL_TRUE,
                AL10.alGetSourcef(source, AL10.AL_ROLLOFF_FACTOR), AL10.alGetSourcef(source, AL10.AL_PITCH));
    }

    record Snapshot(int state, float sourceGain, float listenerGain, int queued, int processed,
                    float offsetSeconds, boolean relative, float rolloff, float pitch) {
        String describe() {
            // States outside the four known ones are printed with their raw number.
            String stateName = switch (state) {
                case AL10.AL_INITIAL -> "INITIAL";
                case AL10.AL_PLAYING -> "PLAYING";
                case AL10.AL_PAUSED -> "PAUSED";
                case AL10.AL_STOPPED -> "STOPPED";
                default -> "UNKNOWN(" + state + ')';
            };
            // Locale.ROOT keeps a dot as the decimal separator in every locale. `gainProduct`
            // multiplies source and listener gain: 0.35 and 1.0 give 0.35000.
            return String.format(Locale.ROOT,
                    "state=%s sourceGain=%.5f listenerGain=%.5f gainProduct=%.5f queued=%d processed=%d"
                            + " offsetSeconds=%.3f relative=%s rolloff=%.3f pitch=%.3f",
                    stateName, sourceGain, listenerGain, sourceGain * listenerGain, queued, processed,
                    offsetSeconds, relative, rolloff, pitch);
        }
    }
}
