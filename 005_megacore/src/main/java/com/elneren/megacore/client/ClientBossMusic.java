/*
 * Plays a looping battle track on the client while the server reports a boss session as playing in
 * the player's current dimension, and gives way to other music. accept feeds the server's playing
 * flag into ENVELOPE, and onTick then starts, stops or re-creates the BattleSound once per
 * unpaused tick. onMusic and onSound mark competing music through nativeSelection and OTHER_MUSIC,
 * which onTick treats as priority. All state is static; clear resets it on logout, on a level
 * change, or when the player is missing, dead or spectating.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.boss.BossMusicConfig;
import com.elneren.megacore.boss.BossMusicContent;
import com.elneren.megacore.boss.BossMusicDiagnostics;
import com.elneren.megacore.boss.BossMusicTracks;
import com.elneren.megacore.network.BossMusicPayload;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Musics;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client presentation for the server-owned boss session and for diagnostics. */
public final class ClientBossMusic {
    /**
     * Holds the server's playing flag; desired() gates starting the music and gain() is copied
     * into the sound's volume every tick.
     */
    private static final BossMusicEnvelope ENVELOPE = new BossMusicEnvelope();
    /**
     * Other music seen by onSound, mapped to the tick it was recorded. The map is keyed by
     * identity, so two distinct instances with equal fields are tracked separately.
     */
    private static final Map<SoundInstance, Integer> OTHER_MUSIC = new IdentityHashMap<>();
    /**
     * Level the current session belongs to; any mismatch with the client's level triggers clear.
     */
    private static ClientLevel level;
    private static BattleSound sound;
    /**
     * Countdown set by onMusic when non-vanilla or End boss music is selected; the battle music
     * yields while it is above zero.
     */
    private static int nativeSelection;
    /**
     * Advances only on unpaused ticks with a valid living player, so the countdowns and grace
     * windows freeze while the game is paused.
     */
    private static int tick;
    /**
     * Earliest tick at which a replacement sound may start after the previous one ended on its
     * own.
     */
    private static int retryAfter;

    private ClientBossMusic() {
    }

    public static boolean activeForAmbience() {
        // True while battle music is wanted, the native player is busy, or a non-vanilla music
        // selection is still counting down.
        return ENVELOPE.desired() || NativeBossMusicPlayer.busy() || nativeSelection > 0;
    }

    public static void register(IEventBus bus) {
        BossMusicAudioDiagnostics.register(bus);
        NativeBossMusicPlayer.register(bus);
        NeoForge.EVENT_BUS.addListener(ClientBossMusic::onTick);
        // The boolean argument makes onMusic receive cancelled events too, and LOWEST priority
        // lets it see the music left by every other listener.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, ClientBossMusic::onMusic);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ClientBossMusic::onSound);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut logout) -> clear());
        // A sound engine reload discards playing instances, so the reference is dropped without
        // calling stop, and the retry delay is reset.
        bus.addListener((SoundEngineLoadEvent loaded) -> {
            sound = null;
            OTHER_MUSIC.clear();
            retryAfter = 0;
        });
    }

    public static void accept(BossMusicPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Payloads for another dimension, or those arriving with no level loaded, are ignored.
        if (minecraft.level == null
                || !minecraft.level.dimension().location().equals(payload.dimension())) {
            return;
        }
        // The first payload after a level change clears the old session before the new flag is
        // applied.
        if (level != minecraft.level) {
            clear();
            level = minecraft.level;
        }
        ENVELOPE.accept(payload.playing());
        BossMusicDiagnostics.changed("client/owned-session",
                "playing=" + payload.playing() + " dimension=" + payload.dimension());
    }

    private static void onTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Each tick that fails this check resets everything and adopts the client's current level,
        // so the envelope's flag is lost until the server sends it again.
        if (minecraft.level == null || minecraft.player == null || !minecraft.player.isAlive()
                || minecraft.player.isSpectator() || level != minecraft.level) {
            clear();
            level = minecraft.level;
            return;
        }
        if (minecraft.isPaused()) {
            return;
        }
        tick++;
        if (nativeSelection > 0) {
            nativeSelection--;
        }
        // An entry is kept for at least three ticks whatever isActive says, so a sound just
        // recorded by onSound is not pruned before the manager reports it. For example, one seen
        // at tick 10 can go at tick 13 once it is inactive.
        OTHER_MUSIC.entrySet().removeIf(entry -> tick - entry.getValue() > 2
                && !minecraft.getSoundManager().isActive(entry.getKey()));
        boolean priority = NativeBossMusicPlayer.busy()
                || nativeSelection > 0
                || !OTHER_MUSIC.isEmpty();
        boolean muted = BossMusicConfig.volume() <= 0 || minecraft.options
                .getSoundSourceVolume(SoundSource.MASTER) <= 0;
        ENVELOPE.tick(priority || muted);
        if (ENVELOPE.desired() || sound != null) {
            BossMusicDiagnostics.changed("client/owned-gate",
                    "desired=" + ENVELOPE.desired()
                            + " nativePriority=" + priority
                            + " muted=" + muted);
        }
        // No battle sound runs while it is gated or silent, and none is started.
        if (priority || muted || ENVELOPE.gain() <= 0) {
            stop();
            return;
        }
        // If the sound ended or the manager dropped it, a replacement waits 20 ticks. For example,
        // a drop at tick 100 means the new instance starts at tick 120.
        if (sound != null && (sound.isStopped()
                || !minecraft.getSoundManager().isActive(sound))) {
            stop();
            retryAfter = tick + 20;
        }
        if (sound == null && tick >= retryAfter) {
            sound = new BattleSound();
            minecraft.getSoundManager().play(sound);
        }
    }

    private static void onMusic(SelectMusicEvent event) {
        // Unmodified selections that are null or vanilla-namespace music other than END_BOSS count
        // as ordinary background music. && binds tighter than ||, so the null case skips the
        // namespace test.
        if (event.getMusic() == event.getOriginalMusic()
                && (event.getMusic() == null
                || event.getMusic().getEvent().value().getLocation().getNamespace().equals("minecraft")
                && event.getMusic() != Musics.END_BOSS)) {
            // Background music is suppressed while a battle sound exists, or while one is wanted
            // and no other music is pending.
            if (sound != null || ENVELOPE.desired() && nativeSelection == 0
                    && OTHER_MUSIC.isEmpty()) {
                event.setMusic(null);
            }
            return;
        }
        // Other music takes over: the countdown reads 2 and then 1 on the next two ticks, still
        // counting as priority, and reaches 0 on the third.
        nativeSelection = 3;
        stop();
    }

    private static void onSound(PlaySoundEvent event) {
        SoundInstance incoming = event.getSound();
        if (incoming == null || incoming instanceof BattleSound) {
            return;
        }
        // Listed boss tracks, anything on the RECORDS source, and MUSIC outside the vanilla
        // namespace all count as competing music and stop the battle sound.
        if (BossMusicTracks.contains(incoming.getLocation())
                || incoming.getSource() == SoundSource.RECORDS
                || incoming.getSource() == SoundSource.MUSIC
                && !incoming.getLocation().getNamespace().equals("minecraft")) {
            OTHER_MUSIC.put(incoming, tick);
            stop();
        }
    }

    /**
     * Stops the instance in the manager, marks it stopped itself through finish, and forgets it,
     * so the next allowed tick builds a fresh instance.
     */
    private static void stop() {
        if (sound != null) {
            Minecraft.getInstance().getSoundManager().stop(sound);
            sound.finish();
            sound = null;
        }
    }

    private static void clear() {
        stop();
        ENVELOPE.clear();
        OTHER_MUSIC.clear();
        level = null;
        nativeSelection = 0;
        retryAfter = 0;
    }

    /**
     * Looping, relative and without attenuation, so it plays at the same level wherever the player
     * stands. Its volume follows the envelope's gain.
     */
    private static final class BattleSound extends AbstractTickableSoundInstance {
        BattleSound() {
            super(BossMusicContent.TRACK.get(), SoundSource.MUSIC,
                    SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.volume = ENVELOPE.gain();
        }

        @Override
        public boolean canStartSilent() {
            // Lets playback begin even when the volume is zero at play time.
            return true;
        }

        @Override
        public void tick() {
            this.volume = ENVELOPE.gain();
        }

        void finish() {
            // Calls the inherited stop, which marks this instance stopped; it is exposed because
            // that method is protected.
            stop();
        }
    }
}
