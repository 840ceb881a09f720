/*
 * Plays client-side sandstorm ambience. Each tick computes a target gain from storm state, camera
 * audibility, armor, shelter, exposure and the user's volume. It moves the shared static gain
 * toward that target. It then cross-fades short, non-looping `Voice` sounds: the outgoing one
 * fades over 20 ticks while a new one starts. All state is static, and `clear` resets it on a
 * level change, a player mismatch or full silence.
 */
package com.elneren.megabossesrise.client;

import com.BreadRes.DesertStorms.client.ClientStormSettings;
import com.BreadRes.DesertStorms.client.StormExposureTracker;
import com.BreadRes.DesertStorms.config.StormConfig;
import com.BreadRes.DesertStorms.logic.SandstormManager;
import com.BreadRes.DesertStorms.logic.SandstormPhase;
import com.BreadRes.DesertStorms.sounds.SandstormSounds;
import com.elneren.megacore.client.BiomeAmbientAudio;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FogType;

public final class AzhariqStormAudio {
    private static ClientLevel world;
    private static Voice current;
    private static Voice previous;
    /**
     * Phase the current voice was chosen for; a different phase from the manager triggers a new
     * voice.
     */
    private static SandstormPhase phase;
    /**
     * Eased gain shared with every `Voice`, whose `tick` multiplies it by its own fade to get its
     * volume.
     */
    private static float gain;

    private AzhariqStormAudio() {
    }

    public static void clear() {
        if (current != null) {
            current.finish();
        }
        if (previous != null) {
            previous.finish();
        }
        current = null;
        previous = null;
        world = null;
        phase = null;
        gain = 0;
        // Tells the biome ambience there is no weather sound, so it is not left holding the last
        // level.
        BiomeAmbientAudio.reportWeather(0);
    }

    public static String status() {
        return "gain=" + gain + ",voices=" + ((current == null ? 0 : 1) + (previous == null ? 0 : 1)) + ",phase=" + phase;
    }

    public static void tick(Player player, float armor, float shelter) {
        Minecraft mc = Minecraft.getInstance();
        if (world != mc.level) {
            clear();
            world = mc.level;
        }
        if (world == null || mc.player != player) {
            clear();
            return;
        }
        if (mc.isPaused()) {
            return;
        }
        var settings = ClientStormSettings.get();
        boolean enabled = StormConfig.ENABLE_STORM_SOUNDS.get() && settings.stormSounds && settings.soundVolume > 0.001f;
        Camera camera = mc.gameRenderer.getMainCamera();
        float proximity = IslandStormRenderer.sandAudibility(camera.getPosition());
        // Example: proximity 1, armor .5 (×.85), shelter .5 (×.59), exposure 1, volume 1 gives
        // about .50. With full exposure and no shelter or armor, the .82 cap applies.
        float target = enabled && SandstormManager.isActive()
                ? Math.min(.82f, proximity * (1 - armor * .30f) * (.18f + (1 - shelter) * .82f)
                * (.12f + .88f * StormExposureTracker.getExposure()) * settings.soundVolume)
                : 0;
        if (camera.getFluidInCamera() != FogType.NONE) {
            // With fluid at the camera the storm is cut to 15%.
            target *= .15f;
        }
        gain = StormApproach.approach(gain, target);
        // The gain is scaled so .50 reports 1; the .82 maximum reports 1.64.
        BiomeAmbientAudio.reportWeather(gain / .50f);
        if (previous != null && previous.isStopped()) {
            previous = null;
        }
        if (current != null && current.isStopped()) {
            current = null;
        }
        // Only a voice more than 10 game ticks old is dropped when the sound manager no longer
        // reports it active, so one that has just been queued is not mistaken for a dead sound.
        if (current != null && world.getGameTime() - current.createdAt > 10 && !mc.getSoundManager().isActive(current)) {
            current.finish();
            current = null;
        }
        if (gain == 0) {
            clear();
            // `clear` nulls `world`; restoring it stops the level-change check from clearing again
            // on every silent tick.
            world = mc.level;
            return;
        }
        SandstormPhase next = SandstormManager.getPhase();
        // No new voice starts while the target is near zero (fading out). It also waits while the
        // current voice matches the phase and has over 20 ticks left, so the next one begins
        // during the last 20 ticks and the fades overlap.
        if (target <= .0001f || current != null && phase == next && current.remaining() > 20) {
            return;
        }
        SoundEvent event = SandstormSounds.pickRandomSoundFor(next);
        if (event == null) {
            return;
        }
        // At most two voices exist: the oldest stops at once, and the current one becomes
        // `previous` and fades out.
        if (previous != null) {
            previous.finish();
        }
        previous = current;
        if (previous != null) {
            previous.retire();
        }
        phase = next;
        // Pitch varies from .95 to 1.05.
        current = new Voice(event, world, .95f + world.random.nextFloat() * .10f);
        mc.getSoundManager().play(current);
        StormDiagnostics.LOG.debug("[storm-audio] recording={} phase={} proximity={} target={}",
                event.getLocation(), phase, proximity, target);
    }

    private static final class Voice extends AbstractTickableSoundInstance {
        private final ClientLevel owner;
        private final int duration;
        private final long createdAt;
        private int age;
        private int retirement = -1;

        Voice(SoundEvent event, ClientLevel owner, float pitch) {
            super(event, SoundSource.AMBIENT, RandomSource.create());
            this.owner = owner;
            this.pitch = pitch;
            this.createdAt = owner.getGameTime();
            // The length in ticks is divided by pitch because faster playback ends sooner; for
            // example, 200 ticks at 1.05 becomes 190. The 40-tick floor leaves room for the
            // 20-tick fade in and fade out.
            this.duration = Math.max(40, (int) (SandstormSounds.getSoundDurationTicks(event) / pitch));
            // Relative with no attenuation makes the sound non-positional. It starts at volume 0
            // and reaches volume only through `tick`; `canStartSilent` lets it begin while silent.
            this.relative = true;
            this.looping = false;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.volume = 0;
        }

        int remaining() {
            return duration - age;
        }

        void retire() {
            retirement = 20;
        }

        void finish() {
            stop();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // Stops once its level is no longer the tracked or current level, once its length runs
            // out, or once the shared gain has reached zero.
            if (owner != world || owner != Minecraft.getInstance().level
                    || ++age >= duration || gain == 0) {
                stop();
                return;
            }
            if (retirement == 0) {
                stop();
                return;
            }
            // Ramps over 20 ticks at each end; at age 10 the factor is .5, and with 5 ticks
            // remaining it is .25.
            float fade = Math.min(1, age / 20f) * Math.min(1, remaining() / 20f);
            if (retirement > 0) {
                // Retirement counts down from 20 and caps the fade; at 0, the check above stops
                // the voice.
                fade = Math.min(fade, retirement-- / 20f);
            }
            volume = gain * fade;
        }
    }
}
