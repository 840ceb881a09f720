/*
 * Plays client-side boss music. Producers call request with an owner, a track and a validity
 * check, and a shared BossMusicPlayback decides what plays through the Audio adapter, which
 * starts, re-gains and stops looping Loop sounds. A client tick handler advances the playback and
 * passes it a gate flag, set while audio is muted or while competing music or records seen through
 * PlaySoundEvent are still tracked in PRIORITY. Vanilla background music is cleared while playback
 * is busy. A level change, a dead or spectating player, logging out and sound-engine reloads all
 * reset the shared state.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.boss.BossMusicConfig;
import com.elneren.megacore.boss.BossMusicContent;
import com.elneren.megacore.boss.BossMusicDiagnostics;
import com.elneren.megacore.boss.BossMusicTracks;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client player state for boss music. A request is a demand that stays only
 * while its producer's validity check holds; the sound instance itself is
 * never considered authoritative.
 */
public final class NativeBossMusicPlayer {
    /**
     * Level that the current demands belong to; when it differs from the client's level, every
     * demand and competing-sound record is cleared before anything else runs.
     */
    private static ClientLevel level;
    /**
     * Counts only unpaused, valid ticks and is used only to age PRIORITY entries.
     */
    private static int tick;
    /**
     * Competing sounds mapped to the tick value when they were seen. Identity keys keep separate
     * instances apart even if they compare equal.
     */
    private static final Map<SoundInstance, Integer> PRIORITY = new IdentityHashMap<>();
    private static final BossMusicPlayback<ResourceLocation, Loop> PLAYER = new BossMusicPlayback<>(new BossMusicPlayback.Audio<>() {
        @Override
        public Loop play(ResourceLocation track, float gain) {
            Minecraft mc = Minecraft.getInstance();
            Loop loop = new Loop(track, gain);
            BossMusicDiagnostics.changed("client/player/" + track, "direct-play-request");
            // Vanilla music is stopped before the loop starts so the two do not overlap.
            mc.getMusicManager().stopPlaying();
            mc.getSoundManager().play(loop);
            return loop;
        }

        @Override
        public void gain(Loop loop, float gain) {
            loop.gain(gain);
        }

        @Override
        public boolean started(Loop loop) {
            // The flag is set only after the engine opens a source for this loop; see
            // started(SoundInstance).
            return loop.started;
        }

        @Override
        public boolean active(Loop loop) {
            // A loop counts as active only if it has not been finished and the sound manager still
            // holds it.
            return !loop.isStopped() && Minecraft.getInstance().getSoundManager().isActive(loop);
        }

        @Override
        public void stop(Loop loop, String reason) {
            // Marking the instance stopped first makes active() return false from here on,
            // whatever the manager does.
            loop.finish();
            Minecraft.getInstance().getSoundManager().stop(loop);
            BossMusicDiagnostics.changed("client/player/" + loop.getLocation(), "stop reason=" + reason);
        }
    });

    private NativeBossMusicPlayer() {
    }

    public static void register(IEventBus bus) {
        // LOWEST priority lets other listeners act first. The music listener's true argument means
        // it also receives events that were already cancelled.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, NativeBossMusicPlayer::tick);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, NativeBossMusicPlayer::music);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, NativeBossMusicPlayer::sound);
        // Both the plain and the streaming source events mark a Loop as started once the engine
        // really plays it.
        NeoForge.EVENT_BUS.addListener((PlaySoundSourceEvent e) -> started(e.getSound()));
        NeoForge.EVENT_BUS.addListener((PlayStreamingSourceEvent e) -> started(e.getSound()));
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clear());
        // The reset goes through Minecraft.execute, so playback and PRIORITY change on the client
        // thread, where the tick handler also uses them.
        bus.addListener((SoundEngineLoadEvent e) -> Minecraft.getInstance().execute(() -> {
            PLAYER.reload();
            PRIORITY.clear();
        }));
    }

    /**
     * Records or refreshes a demand for owner, which lasts only while valid holds. A change of
     * level first wipes all earlier demands. Requests from a missing, dead or spectating player,
     * or for a track not in BossMusicTracks, are dropped without a diagnostic.
     */
    public static void request(String owner, ResourceLocation track, float gain, BooleanSupplier valid) {
        Minecraft mc = Minecraft.getInstance();
        if (level != mc.level) {
            clear();
            level = mc.level;
        }
        if (mc.level == null || mc.player == null || !mc.player.isAlive() || mc.player.isSpectator()) {
            return;
        }
        if (!BossMusicTracks.contains(track)) {
            return;
        }
        PLAYER.offer(owner, track, gain, valid);
        BossMusicDiagnostics.changed("client/demand/" + owner, "track=" + track + " gain=" + gain);
    }

    public static void release(String owner) {
        PLAYER.release(owner);
        BossMusicDiagnostics.changed("client/demand/" + owner, "released");
    }

    public static boolean busy() {
        return PLAYER.busy();
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A level change, or a missing, dead or spectating player, resets everything and skips
        // this tick. The level is then adopted, so the next tick goes ahead if the player is in a
        // normal state.
        if (level != mc.level || mc.level == null || mc.player == null || !mc.player.isAlive() || mc.player.isSpectator()) {
            clear();
            level = mc.level;
            return;
        }
        // While paused, neither the tick counter nor the playback advances.
        if (mc.isPaused()) {
            return;
        }

        tick++;
        // Example: a record seen at tick 10 survives the checks at ticks 11 and 12, and from tick
        // 13 on it is removed once the sound manager no longer reports it active.
        PRIORITY.entrySet().removeIf(e -> tick - e.getValue() > 2 && !mc.getSoundManager().isActive(e.getKey()));
        // Counts as muted when either the boss-music volume setting or the master volume is zero
        // or below.
        boolean muted = BossMusicConfig.volume() <= 0 || mc.options.getSoundSourceVolume(SoundSource.MASTER) <= 0;
        if (busy()) {
            BossMusicDiagnostics.changed("client/player-gate", "muted=" + muted + " priority=" + !PRIORITY.isEmpty());
        }
        // The gate is raised while muted or while any competing sound is still tracked; the second
        // argument is always false here.
        PLAYER.tick(muted || !PRIORITY.isEmpty(), false);
    }

    private static void music(SelectMusicEvent event) {
        // Clearing the selected music keeps vanilla background music from starting while boss
        // music is busy.
        if (busy()) {
            event.setMusic(null);
        }
    }

    private static void sound(PlaySoundEvent event) {
        SoundInstance incoming = event.getSound();
        // Our own loops and the BossMusicContent.TRACK_ID sound are never counted as competition.
        if (incoming == null || incoming instanceof Loop || incoming.getLocation().equals(BossMusicContent.TRACK_ID)) {
            return;
        }
        // Competing sounds are a boss-music track played some other way, anything on RECORDS, or
        // MUSIC outside the minecraft namespace. Putting the same instance again refreshes its
        // tick.
        if (BossMusicTracks.contains(incoming.getLocation())
                || incoming.getSource() == SoundSource.RECORDS
                || incoming.getSource() == SoundSource.MUSIC && !incoming.getLocation().getNamespace().equals("minecraft")) {
            PRIORITY.put(incoming, tick);
        }
    }

    private static void started(SoundInstance sound) {
        if (sound instanceof Loop loop) {
            // The flag is set through Minecraft.execute, so it changes on the client thread where
            // the Audio adapter reads it.
            Minecraft.getInstance().execute(() -> loop.started = true);
        }
    }

    /**
     * Resets playback, competing-sound records and the remembered level together; the next request
     * or tick adopts the current level again.
     */
    private static void clear() {
        PLAYER.clear();
        PRIORITY.clear();
        level = null;
    }

    /**
     * Looping, non-positional sound on the MASTER source whose volume is the playback gain. Its
     * tick does nothing, so volume changes only through gain().
     */
    private static final class Loop extends AbstractTickableSoundInstance {
        private boolean started;

        Loop(ResourceLocation track, float gain) {
            super(SoundEvent.createVariableRangeEvent(track), SoundSource.MASTER, SoundInstance.createUnseededRandom());
            looping = true;
            delay = 0;
            // A relative sound with no attenuation plays at full gain wherever the listener
            // stands.
            relative = true;
            attenuation = Attenuation.NONE;
            volume = gain;
        }

        void gain(float gain) {
            volume = gain;
        }

        void finish() {
            stop();
        }

        /**
         * Lets the engine start the loop even at zero volume, so the gain can rise later without a
         * restart.
         */
        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
        }
    }
}
