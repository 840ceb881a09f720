/*
 * Wires the Void Citadel services to server and player events through the NeoForge event bus. On
 * server start both runtimes are cleared, and each server tick drives the instance service. Each
 * living entity joining a server level passes through the instance service's boss check, which may
 * cancel the join. Every tenth player tick prepares the instance when the player is in the citadel
 * flow, then advances the route and tries to bind the boss. Logging out drops the player's route
 * state.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Connects the Void Citadel instance and route services to server and
 * player events. */
public final class VoidCitadelEvents {

    // ═══════════════════════════════════════════════════════════════════
    //  Constructor
    // ═══════════════════════════════════════════════════════════════════

    private VoidCitadelEvents() {
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Registration
    // ═══════════════════════════════════════════════════════════════════

    public static void register() {
        // `register` must run once for the listeners to receive events; calling it again adds each
        // listener a second time.
        NeoForge.EVENT_BUS.addListener(VoidCitadelEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(VoidCitadelEvents::onServerTick);
        // Runs at HIGHEST priority so the boss check can cancel the join before lower-priority
        // listeners see the entity.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                VoidCitadelEvents::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH,
                VoidCitadelEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(
                VoidCitadelEvents::onPlayerLoggedOut);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        // Clears in-memory state from any earlier server run. Saved data from `VoidCitadelData` is
        // held apart from this runtime state.
        VoidCitadelInstanceService.resetRuntime();
        VoidCitadelRouteService.resetRuntime();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // Runs on the Post phase, after the server has finished its own tick work.
        VoidCitadelInstanceService.tick(event.getServer());
    }

    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof LivingEntity living
                && !VoidCitadelInstanceService.onNativeBossJoin(level, living)) {
            // The instance service returns false to reject a join; cancelling keeps that entity
            // out of the level.
            event.setCanceled(true);
        }
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Throttles the work to every tenth tick, about twice a second at the standard 20 ticks
        // per second.
        if (player.tickCount % 10 == 0) {
            // Keep the private instance prepared while any Void Citadel stage
            // is in progress or the player is inside the instance dimension.
            if (QuestProgress.status(player, VoidCitadelStage.LOCATION_QUEST)
                    == QuestStatus.ACTIVE
                    || QuestProgress.status(player, VoidCitadelStage.ENTRY_QUEST)
                    == QuestStatus.ACTIVE
                    || ActTwoQuestRuntimeState.isFieldActive(
                    player,
                    VoidCitadelStage.BOSS_QUEST
            )
                    || player.level().dimension().equals(
                    VoidCitadelInstanceService.INSTANCE_DIMENSION
            )) {
                QuestTarget saved = VoidCitadelGatewayService.saved(
                        player.getServer().overworld(),
                        player.getUUID()
                );
                // Preparation needs the saved overworld Gateway; without one the instance is not
                // ensured on this pass.
                if (saved != null) {
                    VoidCitadelInstanceService.ensure(player);
                }
            }
            // Runs on every tenth tick whatever the quest state is, so the route and boss services
            // must handle players outside the citadel themselves.
            VoidCitadelRouteService.tick(player);
            VoidCitadelInstanceService.bindBossIfReady(player);
        }
    }

    private static void onPlayerLoggedOut(
            PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops only route state. Instance state and saved data stay across logouts.
        VoidCitadelRouteService.forget(event.getEntity().getUUID());
    }
}
