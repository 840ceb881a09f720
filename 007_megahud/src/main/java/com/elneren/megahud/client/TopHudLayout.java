/*
 * Forwards GUI events to BossHudState: the pre-render event starts each frame, boss bar events are
 * captured, and the target HUD asks it for a Y position.
 */
package com.elneren.megahud.client;

import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public final class TopHudLayout {
    private TopHudLayout() {
    }

    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        BossHudState.beginFrame();
    }

    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        BossHudState.capture(event);
    }

    public static int getTargetHudY() {
        return BossHudState.targetHudY();
    }
}
