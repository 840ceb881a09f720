/*
 * Stops the yeti intro track for players tracking the boss when the boss's state enters or leaves
 * INTRO, and records the change in the boss music diagnostics.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.boss.BossMusicDiagnostics;

import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Server-side lifecycle for the yeti intro music track. */
public final class YetiIntroMusic {
    private static final ResourceLocation INTRO =
            ResourceLocation.parse("block_factorys_bosses:music.yeti_intro");

    private YetiIntroMusic() {}

    /**
     * True on a move into or out of INTRO, and always false when current is null. For example,
     * null to INTRO is true, INTRO to IDLE is true, and IDLE to IDLE is false.
     */
    public static boolean finished(String previous, String current) {
        return current != null && ("INTRO".equals(current) && !"INTRO".equals(previous)
                || "INTRO".equals(previous) && !"INTRO".equals(current));
    }

    public static ClientboundStopSoundPacket stopPacket() {
        return new ClientboundStopSoundPacket(INTRO, null);
    }

    public static void onStateChanged(Entity boss, String previous, String current) {
        if (!(boss.level() instanceof ServerLevel level) || !finished(previous, current)) return;
        level.getChunkSource().broadcast(boss, stopPacket());
        BossMusicDiagnostics.changed("server/yeti-intro/" + boss.getUUID(),
                "finished state=" + current + " stop=" + INTRO + " source=any");
    }
}
