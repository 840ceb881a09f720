/*
 * Runs after the boss mod's client music check and takes over boss music playback. It logs each
 * bar on the boss overlay alongside its tracked-boss entry and the chosen music. When the chosen
 * music is the boss mod's BossMusic, that sound's location is requested from NativeBossMusicPlayer
 * and the event's music is cleared. Any other choice releases the bossesrise request.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megacore.boss.BossMusicDiagnostics;
import com.elneren.megacore.client.NativeBossMusicPlayer;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.unusual.block_factorys_bosses.util.BossHandling;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.unusual.block_factorys_bosses.util.BossHandling$ClientHandler",
        remap = false)
public abstract class NativeBossMusicSelectionMixin {
    /**
     * Logs the tracked boss bars and hands selected native boss music to the
     * shared music player instead of the vanilla music slot.
     */
    @Inject(method = "onMusicCheck", at = @At("RETURN"))
    private static void megabossesrise$musicSelection(SelectMusicEvent event, CallbackInfo ci) {
        NativeMusicBossOverlayAccess overlay = (NativeMusicBossOverlayAccess) Minecraft.getInstance()
                .gui.getBossOverlay();
        StringBuilder state = new StringBuilder("bars=[");
        // This builds a line such as bars=[id:tracked;] battle=location, with one entry per bar. A
        // bar missing from TRACKED_BOSSES appears as null, and any non-BossMusic choice is logged
        // as none.
        overlay.megabossesrise$musicBossEvents().forEach((id, bar) ->
                state.append(id).append(':').append(BossHandling.TRACKED_BOSSES.get(id)).append(';'));
        state.append("] battle=").append(event.getMusic() instanceof BossHandling.ClientHandler.BossMusic
                ? event.getMusic().getEvent().value().getLocation() : "none");
        BossMusicDiagnostics.changed("client/bossesrise-selection", state.toString());

        if (event.getMusic() instanceof BossHandling.ClientHandler.BossMusic) {
            NativeBossMusicPlayer.request("bossesrise",
                    event.getMusic().getEvent().value().getLocation(), 1F, () -> true);
            event.setMusic(null);
        } else {
            // A null music choice also lands here, so the request is released whenever no
            // BossMusic is chosen.
            NativeBossMusicPlayer.release("bossesrise");
        }
    }
}
