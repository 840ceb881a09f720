/*
 * Follows bird sound requests on the client from the play-sound event to actual channel start and
 * logs each stage through AudioDiagnostics. `requested` logs the outcome and records an Attempt
 * for the instance that will be played. The channel listeners call `started`, which logs channel
 * details and marks that Attempt. `tick` drops entries once they stop playing, or logs and drops
 * them if no channel opened within 100 unpaused ticks. Logging out and sound-engine loads clear
 * all entries.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.audio.AudioDiagnostics;
import com.mojang.blaze3d.audio.Channel;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;

/** Separates request cancellation, resource loading, engine acceptance, and attenuation. */
public final class BirdAudioDiagnostics {
    /**
     * Keys are compared by identity, so only the exact instance that was accepted matches later
     * channel events. The map is wrapped synchronized, and `tick` also locks it while iterating.
     */
    private static final Map<SoundInstance, Attempt> ATTEMPTS =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Counts unpaused client ticks. Each Attempt copies it on creation as its request time.
     */
    private static int tick;

    private static final class Attempt {
        final int requested = tick;
        boolean started;
    }

    private BirdAudioDiagnostics() {
    }

    public static void register(IEventBus modBus) {
        // LOWEST priority runs after other listeners, so the event already holds the final
        // canceled or replaced sound.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .addListener(EventPriority.LOWEST, BirdAudioDiagnostics::requested);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .addListener((PlaySoundSourceEvent event) -> started(event.getSound(), event.getChannel()));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .addListener((PlayStreamingSourceEvent event) -> started(event.getSound(), event.getChannel()));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(BirdAudioDiagnostics::tick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .addListener((net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event)
                        -> ATTEMPTS.clear());
        modBus.addListener((SoundEngineLoadEvent event) -> ATTEMPTS.clear());
    }

    private static void requested(PlaySoundEvent event) {
        SoundInstance original = event.getOriginalSound();
        if (!AudioDiagnostics.birdEvent(original.getLocation().toString())) {
            return;
        }
        // Logging and tracking stop here when AudioDiagnostics.allow refuses this location's key.
        if (!AudioDiagnostics.allow("bird-client/" + original.getLocation(), 4)) {
            return;
        }
        SoundInstance accepted = event.getSound();
        Minecraft minecraft = Minecraft.getInstance();
        // `result` records whether listeners canceled, kept or swapped the sound. `resource` is
        // whether the sound manager knows the event at all. `canPlay` is reported only for a
        // non-null accepted sound.
        AudioDiagnostics.log("client-request", "sound=" + original.getLocation()
                + " result=" + (accepted == null ? "canceled"
                        : accepted == original ? "unchanged"
                        : "replaced:" + accepted.getLocation())
                + " category=" + original.getSource()
                + " categoryVolume=" + minecraft.options.getSoundSourceVolume(original.getSource())
                + " master=" + minecraft.options.getSoundSourceVolume(SoundSource.MASTER)
                + " resource=" + (minecraft.getSoundManager().getSoundEvent(original.getLocation()) != null)
                + " canPlay=" + (accepted != null && accepted.canPlaySound())
                + " distance=" + (minecraft.player == null ? "no-player"
                        : Math.sqrt(minecraft.player.distanceToSqr(
                                original.getX(), original.getY(), original.getZ()))));
        // Tracking is capped at 64 entries. Requests past that are still logged but get no channel
        // follow-up.
        if (accepted != null && ATTEMPTS.size() < 64) {
            ATTEMPTS.put(accepted, new Attempt());
        }
    }

    private static void started(SoundInstance sound, Channel channel) {
        // Only instances recorded by `requested` are followed, which also filters out every
        // non-bird sound.
        Attempt attempt = ATTEMPTS.get(sound);
        if (attempt == null) {
            return;
        }
        if (channel instanceof BossMusicChannelAccess access) {
            access.megacore$observeBossMusic(sound.getLocation().toString(), sound.getSound().getPath().toString());
        }
        AudioDiagnostics.log("client-channel", "sound=" + sound.getLocation()
                + " started asset=" + sound.getSound().getPath()
                + " volume=" + sound.getVolume() + " pitch=" + sound.getPitch()
                + " attenuation=" + sound.getAttenuation()
                + " range=" + sound.getSound().getAttenuationDistance()
                + " relative=" + sound.isRelative());
        // The flag is set in a task queued on the client rather than directly.
        Minecraft.getInstance().execute(() -> attempt.started = true);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.isPaused()) {
            return;
        }
        tick++;
        synchronized (ATTEMPTS) {
            // Started sounds stay until the sound manager reports them inactive. Unstarted ones
            // wait 100 ticks: one requested at tick 10 is logged and removed at tick 110.
            ATTEMPTS.entrySet().removeIf(entry -> {
                Attempt attempt = entry.getValue();
                if (attempt.started) {
                    return !minecraft.getSoundManager().isActive(entry.getKey());
                }
                if (tick - attempt.requested < 100) {
                    return false;
                }
                AudioDiagnostics.log("client-channel", "sound=" + entry.getKey().getLocation()
                        + " no-channel-after-100-ticks");
                return true;
            });
        }
    }
}
