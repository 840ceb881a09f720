/*
 * Tracks boss-music tracks on the client from request, through replacement or cancellation, to
 * channel start and stop, reporting each stage through BossMusicDiagnostics.changed. `register`
 * also sets up the bird diagnostics and refreshes boss volume when the boss music config loads.
 * `requested` and `started` record and mark Attempts inside Minecraft.execute tasks. `tick` then
 * reports when a started track stops or an unstarted one never got a channel, and removes the
 * entry. `clear` resets both this map and BossMusicDiagnostics' client state.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.boss.BossMusicConfig;
import com.elneren.megacore.boss.BossMusicDiagnostics;
import com.elneren.megacore.boss.BossMusicTracks;
import com.mojang.blaze3d.audio.Channel;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;

/** Separates request replacement, loadability, engine acceptance, and volume. */
public final class BossMusicAudioDiagnostics {
    /**
     * An identity map, so each exact SoundInstance is followed separately.
     */
    private static final Map<SoundInstance, Attempt> ATTEMPTS = new IdentityHashMap<>();
    private static int tick;

    private static final class Attempt {
        final int requested = tick;
        boolean started;
    }

    private BossMusicAudioDiagnostics() {
    }

    public static void register(IEventBus modBus) {
        // Registering boss-music diagnostics also registers bird diagnostics.
        BirdAudioDiagnostics.register(modBus);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .addListener(EventPriority.LOWEST, BossMusicAudioDiagnostics::requested);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .addListener((PlaySoundSourceEvent event) -> started(event.getSound(), event.getChannel()));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .addListener((PlayStreamingSourceEvent event) -> started(event.getSound(), event.getChannel()));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(BossMusicAudioDiagnostics::tick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) -> clear("logout"));
        // The clear on engine load is queued onto the client rather than run in the event
        // callback.
        modBus.addListener((SoundEngineLoadEvent event) -> Minecraft.getInstance().execute(() -> clear("engine-load")));
        modBus.addListener((ModConfigEvent event) -> {
            // Only this mod's boss music spec triggers a volume refresh. Other config loads are
            // ignored.
            if (event.getConfig().getSpec() == BossMusicConfig.SPEC) {
                Minecraft.getInstance().execute(BossMusicSettings::refreshVolume);
            }
        });
    }

    private static void requested(PlaySoundEvent event) {
        SoundInstance original = event.getOriginalSound();
        SoundInstance acceptedByCancel = event.getSound();
        // This reports when another listener canceled a boss track or swapped it for another
        // sound.
        if (acceptedByCancel != original && BossMusicTracks.contains(event.getOriginalSound().getLocation())) {
            BossMusicDiagnostics.changed("client/intercept/" + event.getOriginalSound().getLocation(),
                    acceptedByCancel == null
                            ? "canceled-by-sound-event"
                            : "replaced-with=" + acceptedByCancel.getLocation());
        }
        SoundInstance sound = acceptedByCancel;
        // Only a final sound that is itself a boss track is followed. A boss track replaced with a
        // non-boss sound stops being tracked here.
        if (sound == null || !BossMusicTracks.contains(sound.getLocation())) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (ATTEMPTS.size() < 64) {
                // `computeIfAbsent` keeps the first request tick if the same instance is requested
                // again. The size cap of 64 stops new entries only.
                ATTEMPTS.computeIfAbsent(sound, ignored -> new Attempt());
            }
            BossMusicDiagnostics.changed("client/request/" + sound.getLocation(),
                    "source=" + sound.getSource()
                            + " boss=" + BossMusicConfig.volume()
                            + " master=" + minecraft.options.getSoundSourceVolume(SoundSource.MASTER)
                            + " canPlay=" + sound.canPlaySound()
                            + " resource=" + (minecraft.getSoundManager().getSoundEvent(sound.getLocation()) != null));
        });
    }

    private static void started(SoundInstance sound, Channel channel) {
        if (!BossMusicTracks.contains(sound.getLocation())) {
            return;
        }
        // Unlike the bird path, a channel without the probe is reported explicitly.
        if (channel instanceof BossMusicChannelAccess access) {
            access.megacore$observeBossMusic(sound.getLocation().toString(), sound.getSound().getPath().toString());
        } else {
            BossMusicDiagnostics.changed("client/openal/" + sound.getLocation(),
                    "channel-probe-unavailable");
        }
        // Only instances with an Attempt are marked. Boss tracks that were never recorded, for
        // example past the 64 cap, are ignored here.
        Minecraft.getInstance().execute(() -> {
            Attempt attempt = ATTEMPTS.get(sound);
            if (attempt == null) {
                return;
            }
            attempt.started = true;
            BossMusicDiagnostics.changed("client/channel/" + sound.getLocation(), "started source=" + sound.getSource());
        });
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.isPaused()) {
            return;
        }
        tick++;
        // Two outcomes end an entry: a started track that the sound manager no longer reports
        // active, or an unstarted one 100 ticks after its request. Each is logged with the current
        // boss and master volume.
        ATTEMPTS.entrySet().removeIf(entry -> {
            SoundInstance sound = entry.getKey();
            Attempt attempt = entry.getValue();
            if (attempt.started && !minecraft.getSoundManager().isActive(sound)) {
                BossMusicDiagnostics.changed("client/channel/" + sound.getLocation(),
                        "stopped boss=" + BossMusicConfig.volume()
                                + " master=" + minecraft.options.getSoundSourceVolume(SoundSource.MASTER)
                                + " canPlay=" + sound.canPlaySound());
                return true;
            }
            if (!attempt.started && tick - attempt.requested >= 100) {
                BossMusicDiagnostics.changed("client/channel/" + sound.getLocation(),
                        "no-channel-after-100-ticks"
                                + " boss=" + BossMusicConfig.volume()
                                + " master=" + minecraft.options.getSoundSourceVolume(SoundSource.MASTER)
                                + " canPlay=" + sound.canPlaySound());
                return true;
            }
            return false;
        });
    }

    /**
     * Drops all Attempts without logging them, clears the client diagnostics state, then records
     * why the reset happened.
     */
    private static void clear(String reason) {
        ATTEMPTS.clear();
        BossMusicDiagnostics.clearClient();
        BossMusicDiagnostics.changed("client/reset", reason);
    }
}
