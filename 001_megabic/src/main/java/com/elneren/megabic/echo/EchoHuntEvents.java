/*
 * Connects game events to EchoHuntService. Each listener unwraps its event and forwards the
 * relevant entity, level or server to one service method, so the service holds all hunt state.
 * register wires this up and also hands the service's victory descriptor to BossVictoryService as
 * an adapter.
 */
package com.elneren.megabic.echo;

import com.elneren.megacore.notification.BossVictoryService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class EchoHuntEvents {
    private EchoHuntEvents() {}

    public static void register() {
        BossVictoryService.registerAdapter(EchoHuntService::victoryDescriptor);
        NeoForge.EVENT_BUS.addListener(EchoHuntEvents::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(EchoHuntEvents::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(EchoHuntEvents::onEntityLeave);
        NeoForge.EVENT_BUS.addListener(EchoHuntEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(EchoHuntEvents::onServerTick);
    }

    /**
     * No level or entity-type filter is applied here, unlike the join and leave listeners.
     */
    private static void onLivingDeath(LivingDeathEvent event) {
        EchoHuntService.onEchoDefeated(event.getEntity());
    }

    /**
     * Only server-side levels and living entities pass, so client-side copies of entities never
     * reach the service.
     */
    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof LivingEntity living) {
            EchoHuntService.onEntityJoined(level, living);
        }
    }

    private static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof LivingEntity living) {
            EchoHuntService.onEntityLeft(level, living);
        }
    }

    /**
     * Runs once per server start. The tick listener below runs in the Post phase, after each
     * server tick.
     */
    private static void onServerStarted(ServerStartedEvent event) {
        EchoHuntService.reset();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        EchoHuntService.tick(event.getServer());
    }
}
