/*
 * Hooks three server lifecycle listeners onto the NeoForge event bus. The gateway service is reset
 * both when the server has started and when it begins stopping, and it is ticked at the end of
 * each server tick.
 */
package com.elneren.megacataclysm.quest;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Forwards server start, stop and tick events to the campaign gateway service. */
public final class CampaignGatewayEvents {
    private CampaignGatewayEvents() {}
    public static void register() {
        NeoForge.EVENT_BUS.addListener(CampaignGatewayEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(CampaignGatewayEvents::onServerStopping);
        NeoForge.EVENT_BUS.addListener(CampaignGatewayEvents::onServerTick);
    }
    /**
     * The reset also runs at stopping (see onServerStopping), so each start begins from reset
     * state even if the previous stop did not finish.
     */
    private static void onServerStarted(ServerStartedEvent event) {
        CampaignGatewayService.resetRuntime(event.getServer());
    }
    private static void onServerStopping(ServerStoppingEvent event) { CampaignGatewayService.resetRuntime(event.getServer()); }
    /**
     * Post fires after the server's own tick work for that tick.
     */
    private static void onServerTick(ServerTickEvent.Post event) { CampaignGatewayService.tick(event.getServer()); }
}
