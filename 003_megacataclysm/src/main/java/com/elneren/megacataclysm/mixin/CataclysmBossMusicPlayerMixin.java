/*
 * Takes over the mod's client boss music for tracks that BossMusicTracks contains and routes them
 * through NativeBossMusicPlayer under the owner key cataclysm/<boss UUID>. On play, a diagnostic
 * line is recorded first, and tracks outside that set fall through to the native player untouched.
 * The stop hook releases the same owner key without cancelling the native stop logic, so request
 * and release must build identical keys.
 */
package com.elneren.megacataclysm.mixin;

import com.elneren.megacataclysm.client.NativeBossMusicAccess;
import com.elneren.megacore.boss.BossMusicConfig;
import com.elneren.megacore.boss.BossMusicDiagnostics;
import com.elneren.megacore.boss.BossMusicTracks;
import com.elneren.megacore.client.NativeBossMusicPlayer;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.github.L_Ender.cataclysm.client.sound.BossMusicPlayer", remap = false)
public abstract class CataclysmBossMusicPlayerMixin {
    @Inject(method = "playBossMusic", at = @At("HEAD"), cancellable = true)
    private static void megacataclysm$musicRequest(@Coerce Object nativeBoss, CallbackInfo ci) {
        // The casts assume the boss argument is a Mob that also implements NativeBossMusicAccess,
        // which CataclysmBossMusicSignalMixin arranges for Animation_Monsters.
        Mob boss = (Mob) nativeBoss;
        NativeBossMusicAccess music = (NativeBossMusicAccess) nativeBoss;
        Minecraft mc = Minecraft.getInstance();
        BossMusicDiagnostics.changed("client/cataclysm/" + boss.getUUID(), "request=play track="
                + (music.megacataclysm$musicTrack() == null ? "none" : music.megacataclysm$musicTrack().getLocation())
                + " enabled=" + CataclysmBossMusicConfigAccess.megacataclysm$musicEnabled()
                + " nativeDivisor=" + CataclysmBossMusicConfigAccess.megacataclysm$musicDivisor()
                + " alive=" + boss.isAlive() + " canHear=" + music.megacataclysm$canHearMusic(mc.player)
                + " creative=" + (mc.player != null && mc.player.isCreative())
                + " bossVolume=" + BossMusicConfig.volume()
                + " master=" + mc.options.getSoundSourceVolume(SoundSource.MASTER));
        SoundEvent track = music.megacataclysm$musicTrack();
        if (track == null || !BossMusicTracks.contains(track.getLocation())) {
            return;
        }
        // From here on, native playback is cancelled; if music is disabled in the config, the boss
        // is dead or the player cannot hear it, the owner is released instead of played.
        ci.cancel();
        String owner = "cataclysm/" + boss.getUUID();
        if (!CataclysmBossMusicConfigAccess.megacataclysm$musicEnabled() || !boss.isAlive()
                || !music.megacataclysm$canHearMusic(mc.player)) {
            NativeBossMusicPlayer.release(owner);
            return;
        }
        // The volume is 1 divided by the config value clamped to at least 1, so 4 gives 0.25 and 0
        // gives 1.0. The supplier repeats the gate checks and adds a same-level check and a
        // not-removed check.
        NativeBossMusicPlayer.request(owner, track.getLocation(),
                1.0F / Math.max(1, CataclysmBossMusicConfigAccess.megacataclysm$musicDivisor()),
                () -> boss.level() == mc.level && boss.isAlive() && !boss.isRemoved()
                        && CataclysmBossMusicConfigAccess.megacataclysm$musicEnabled()
                        && music.megacataclysm$canHearMusic(mc.player));
    }

    @Inject(method = "stopBossMusic", at = @At("HEAD"))
    private static void megacataclysm$musicStop(@Coerce Object nativeBoss, CallbackInfo ci) {
        Mob boss = (Mob) nativeBoss;
        BossMusicDiagnostics.changed("client/cataclysm/" + boss.getUUID(),
                "request=stop server-gate=false");
        NativeBossMusicPlayer.release("cataclysm/" + boss.getUUID());
    }
}
