/*
 * Client hooks into the boss library's music handling. `hasBattleBar` reads the boss overlay
 * through a mixin accessor and reports whether any displayed music boss bar belongs to a tracked
 * boss that is playing music. The tick handler runs the library's music check on every unpaused
 * client tick while a level and player exist.
 */
package com.elneren.megabossesrise.client;

import com.elneren.megabossesrise.mixin.NativeMusicBossOverlayAccess;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.unusual.block_factorys_bosses.util.BossHandling;

@EventBusSubscriber(modid = "megabossesrise", value = Dist.CLIENT)
public final class BossesRiseMusicClient {
    private BossesRiseMusicClient() {
    }

    public static boolean hasBattleBar() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return false;
        }
        // The cast works because a mixin makes the overlay implement this accessor. The map keys
        // are boss bar UUIDs, which are looked up in the library's tracked bosses.
        NativeMusicBossOverlayAccess overlay = (NativeMusicBossOverlayAccess) mc.gui.getBossOverlay();
        return overlay.megabossesrise$musicBossEvents().keySet().stream().anyMatch(id -> {
            BossHandling.TrackedBoss phase = BossHandling.TRACKED_BOSSES.get(id);
            return phase != null && phase.playingMusic();
        });
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        // The event, built with null arguments, only serves to invoke the library's music check
        // each tick; nothing reads it afterwards.
        BossHandling.ClientHandler.onMusicCheck(new SelectMusicEvent(null, null));
    }
}
