/*
 * Traces ambient sound episodes that are flagged for tracing through their lifetime, and writes
 * each stage to AudioDiagnostics. A request is logged at the lowest PlaySoundEvent priority and
 * then kept as an Attempt keyed by the final sound instance. When a source or streaming channel
 * starts for that instance, the attempt is marked as started and the channel is logged. A per-tick
 * sweep drops attempts that stopped after starting, or that never got a channel within 100
 * unpaused ticks. Logging out or reloading the sound engine clears all pending attempts.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.audio.AudioDiagnostics;
import com.mojang.blaze3d.audio.Channel;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;
import net.neoforged.neoforge.common.NeoForge;

import team.creative.ambientsounds.sound.AmbientSound;

public final class AmbientAudioDiagnostics {
    /**
     * Source of episode numbers; the first call to nextEpisode returns 1.
     */
    private static final AtomicLong IDS = new AtomicLong();
    /**
     * Keys compare by identity, so an attempt only matches the exact SoundInstance object that was
     * requested. The map is synchronized because it is read and written from several event
     * listeners.
     */
    private static final Map<SoundInstance, Attempt> ATTEMPTS = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Counts unpaused client ticks and is used as the clock for attempt ages.
     */
    private static int tick;

    private AmbientAudioDiagnostics() {
    }

    public static long nextEpisode() {
        return IDS.incrementAndGet();
    }

    public static String identity(SoundInstance sound) {
        // The cast assumes the caller passes a sound that implements AmbientEpisodeAccess; any
        // other sound makes the cast fail.
        return "episode=" + ((AmbientEpisodeAccess)sound).megacore$ambientEpisode() + " event=" + sound.getLocation();
    }

    /**
     * Returns false for sounds that do not implement AmbientEpisodeAccess, so the other methods
     * can call this on any sound.
     */
    public static boolean traced(SoundInstance sound) {
        return sound instanceof AmbientEpisodeAccess access && access.megacore$traceAmbientEpisode();
    }

    /**
     * All listeners except one go on the NeoForge game bus; SoundEngineLoadEvent is registered on
     * the bus passed in.
     */
    public static void register(IEventBus bus) {
        // The lowest priority lets this listener see the sound as other listeners left it, whether
        // canceled, replaced or unchanged.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, AmbientAudioDiagnostics::requested);
        NeoForge.EVENT_BUS.addListener((PlaySoundSourceEvent e) -> started(e.getSound(), e.getChannel()));
        NeoForge.EVENT_BUS.addListener((PlayStreamingSourceEvent e) -> started(e.getSound(), e.getChannel()));
        NeoForge.EVENT_BUS.addListener(AmbientAudioDiagnostics::tick);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> reset("logout"));
        bus.addListener((SoundEngineLoadEvent e) -> reset("sound-engine-load"));
    }

    private static void requested(PlaySoundEvent event) {
        SoundInstance original = event.getOriginalSound();
        if (!traced(original)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The original sound supplies the identity and the requested settings, while
        // event.getSound() is what will actually play or is null when canceled.
        SoundInstance sound = event.getSound(); String id = identity(original);
        AudioDiagnostics.log(
                "ambient-request",
                id + " result=" + (sound == null ? "canceled" : sound == original ? "unchanged" : "replaced:" + sound.getLocation())
                        + " category=" + original.getSource() + " categoryVolume=" + mc.options.getSoundSourceVolume(original.getSource())
                        + " master=" + mc.options.getSoundSourceVolume(SoundSource.MASTER) + " requestedVolume=" + original.getVolume()
                        + " resource=" + (mc.getSoundManager().getSoundEvent(original.getLocation()) != null)
                        + " canPlay=" + (sound != null && sound.canPlaySound()));
        // Tracking stops at 32 pending attempts, so a burst of requests cannot grow the map
        // without limit; requests past the cap are only logged.
        if (sound != null && ATTEMPTS.size() < 32) {
            ATTEMPTS.put(sound, new Attempt(id));
        }
    }

    /**
     * Untracked sounds return early, so only sounds that passed through requested() are logged
     * here.
     */
    private static void started(SoundInstance sound, Channel channel) {
        Attempt attempt = ATTEMPTS.get(sound);
        if (attempt == null) {
            return;
        }
        if (channel instanceof BossMusicChannelAccess probe) {
            // The boss-music probe is reused with an "ambient/" prefix when the channel exposes
            // it.
            probe.megacore$observeBossMusic("ambient/" + attempt.identity, sound.getSound().getPath().toString());
        } else {
            AudioDiagnostics.log("ambient-channel", attempt.identity + " probe-unavailable");
        }
        attempt.started = true;
        AudioDiagnostics.log(
                "ambient-channel",
                attempt.identity + " started asset=" + sound.getSound().getPath() + " effectiveVolume=" + sound.getVolume()
                        + " pitch=" + sound.getPitch() + " relative=" + sound.isRelative() + " attenuation=" + sound.getAttenuation());
    }

    public static void nativeState(AmbientSound.SoundStream sound, String phase, String detail) {
        if (sound == null || !traced(sound)) {
            return;
        }
        AudioDiagnostics.log(
                "ambient-episode",
                identity(sound) + " phase=" + phase + " playedTicks=" + sound.ticksPlayed + " durationTicks=" + sound.duration
                        + " remainingTicks=" + sound.remaining() + " nativeVolume=" + sound.effectiveVolume
                        + " transition=" + sound.transitionVolume + " effectiveVolume=" + sound.getVolume() + " " + detail);
    }

    /**
     * While the game is paused the counter does not advance, so time spent paused never counts
     * toward the 100-tick limit.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) {
            return;
        }

        tick++;
        // Iterating a synchronized map's view needs a manual lock on the map itself, otherwise a
        // concurrent put could break removeIf.
        synchronized (ATTEMPTS) {
            ATTEMPTS.entrySet().removeIf(entry -> {
                Attempt attempt = entry.getValue();
                // A started attempt is kept while the sound manager still reports it as active,
                // and it is logged and removed once it stops.
                if (attempt.started) {
                    if (mc.getSoundManager().isActive(entry.getKey())) {
                        return false;
                    }
                    AudioDiagnostics.log("ambient-channel", attempt.identity + " inactive-after-start elapsedTicks=" + (tick - attempt.requested));
                    return true;
                }
                // An attempt requested at tick 40 is kept through tick 139 and dropped at tick 140
                // with the no-channel message.
                if (tick - attempt.requested < 100) {
                    return false;
                }
                AudioDiagnostics.log("ambient-channel", attempt.identity + " no-channel-after-100-ticks");
                return true;
            });
        }
    }

    /**
     * Logs how many attempts were still pending before clearing them, under the same lock that the
     * tick sweep uses.
     */
    private static void reset(String reason) {
        synchronized (ATTEMPTS) {
            AudioDiagnostics.log("ambient-reset", "reason=" + reason + " trackedAttempts=" + ATTEMPTS.size());
            ATTEMPTS.clear();
        }
    }

    /**
     * Pending state for one requested sound: its log identity, the tick at which it was created,
     * and whether a channel has started.
     */
    private static final class Attempt {
        final String identity;
        /**
         * Captures the tick counter when the attempt is built, which is the same tick in which the
         * request was logged.
         */
        final int requested = tick;
        /**
         * Volatile, so a write from the channel listener is visible to the tick sweep on another
         * thread.
         */
        volatile boolean started;

        Attempt(String identity) {
            this.identity = identity;
        }
    }
}
