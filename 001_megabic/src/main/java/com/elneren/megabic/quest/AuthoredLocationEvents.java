/*
 * Wires the server lifecycle to the authored-location services. Planning data is set up while the
 * server is starting, and every service's session state is reset once it has started. Each post
 * tick then drives planning, void safety, gateway repairs, builds, encounters and rituals, and
 * planning stops when the server shuts down. When a player logs out, their pending builds and
 * rituals are cancelled by UUID. The services share no state through this class; it only fixes
 * when and in what order each one is called.
 */
package com.elneren.megabic.quest;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class AuthoredLocationEvents {
    private AuthoredLocationEvents() {}

    /**
     * Call this once: each call adds another listener for every event, so a second call would run
     * every handler twice.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(AuthoredLocationEvents::onServerStarting);
        NeoForge.EVENT_BUS.addListener(AuthoredLocationEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(AuthoredLocationEvents::onServerStopping);
        NeoForge.EVENT_BUS.addListener(AuthoredLocationEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(AuthoredLocationEvents::onPlayerLogout);
    }

    /**
     * Runs before play begins, so the saved plan is created and flagged as enabled or disabled
     * before any tick can read it.
     */
    private static void onServerStarting(ServerStartingEvent event) {
        CampaignLocationPlanningService.initializeBeforePlay(event.getServer());
    }

    private static void onServerStarted(ServerStartedEvent event) {
        // The shared work budget is reset first. The planning service is restarted before the
        // build and encounter services are cleared, and resetAndStart also runs one planning
        // evaluation straight away.
        AuthoredLocationWorkBudget.reset(event.getServer());
        SpiderLairLocationProvider.reset();
        InstancedDungeonGatewayBuildService.resetExteriorRepairs();
        CampaignLocationPlanningService.resetAndStart(event.getServer());
        InstancedDungeonBuildService.reset();
        HoundSanctuaryBuildService.reset();
        DefiledChapelBuildService.reset();
        DefiledChapelEncounterService.reset();
        PumpkinManorBuildService.reset();
        PumpkinManorEncounterService.reset();
        PumpkinRitualEvents.reset();
        LifestealerCryptBuildService.reset();
        LifestealerCryptEncounterService.reset();
        LifestealerRitualEvents.reset();
        HarvestCitadelBuildService.reset();
        HarvestCitadelEncounterService.reset();
        LordPumpkinRitualEvents.reset();
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        CampaignLocationPlanningService.stop(event.getServer());
    }

    /**
     * Runs in the post phase of each server tick. Planning, void safety, exterior gateway repairs
     * and the instanced dungeon builder always run before the five rotating surface build
     * services.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        CampaignLocationPlanningService.tick(server);
        DungeonVoidSafetyService.tick(server);
        InstancedDungeonGatewayBuildService.tickExteriorRepairs(server);
        InstancedDungeonBuildService.tick(server);
        // Rotate the build service order so each one gets the first slot in turn.
        switch (Math.floorMod(server.getTickCount(), 5)) {
            case 0 -> {
                HoundSanctuaryBuildService.tick(server);
                DefiledChapelBuildService.tick(server);
                PumpkinManorBuildService.tick(server);
                LifestealerCryptBuildService.tick(server);
                HarvestCitadelBuildService.tick(server);
            }
            case 1 -> {
                DefiledChapelBuildService.tick(server);
                PumpkinManorBuildService.tick(server);
                LifestealerCryptBuildService.tick(server);
                HarvestCitadelBuildService.tick(server);
                HoundSanctuaryBuildService.tick(server);
            }
            case 2 -> {
                PumpkinManorBuildService.tick(server);
                LifestealerCryptBuildService.tick(server);
                HarvestCitadelBuildService.tick(server);
                HoundSanctuaryBuildService.tick(server);
                DefiledChapelBuildService.tick(server);
            }
            case 3 -> {
                LifestealerCryptBuildService.tick(server);
                HarvestCitadelBuildService.tick(server);
                HoundSanctuaryBuildService.tick(server);
                DefiledChapelBuildService.tick(server);
                PumpkinManorBuildService.tick(server);
            }
            // Reached only for remainder 4, when the citadel builder takes the first slot.
            default -> {
                HarvestCitadelBuildService.tick(server);
                HoundSanctuaryBuildService.tick(server);
                DefiledChapelBuildService.tick(server);
                PumpkinManorBuildService.tick(server);
                LifestealerCryptBuildService.tick(server);
            }
        }
        // Encounter and ritual services run after every build service, in the same fixed order on
        // each tick.
        DefiledChapelEncounterService.tick(server);
        PumpkinManorEncounterService.tick(server);
        PumpkinRitualEvents.tick(server);
        LifestealerCryptEncounterService.tick(server);
        LifestealerRitualEvents.tick(server);
        HarvestCitadelEncounterService.tick(server);
        LordPumpkinRitualEvents.tick(server);
    }

    private static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side players are handled. Their pending chapel, manor, crypt and citadel
        // builds and the three ritual trackers are cancelled under the player's UUID.
        if (event.getEntity() instanceof ServerPlayer player) {
            MinecraftServer server = player.getServer();
            DefiledChapelBuildService.cancelPlayer(server, player.getUUID());
            PumpkinManorBuildService.cancelPlayer(server, player.getUUID());
            PumpkinRitualEvents.cancelPlayer(player.getUUID());
            LifestealerCryptBuildService.cancelPlayer(server, player.getUUID());
            LifestealerRitualEvents.cancelPlayer(player.getUUID());
            HarvestCitadelBuildService.cancelPlayer(server, player.getUUID());
            LordPumpkinRitualEvents.cancelPlayer(player.getUUID());
        }
    }
}
