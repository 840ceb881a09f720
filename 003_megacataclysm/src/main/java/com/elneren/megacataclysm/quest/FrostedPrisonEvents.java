/*
 * Connects the Frosted Prison stage to NeoForge's event bus. Server start clears the runtime and
 * each server tick advances it. Living entities joining a server level are passed to the quest
 * service and then to the runtime, which can veto the join. Every tenth player tick drives the
 * stage. register attaches the listeners.
 */
package com.elneren.megacataclysm.quest;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Event adapters for the Frosted Prison stage. */
public final class FrostedPrisonEvents {
    private FrostedPrisonEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(FrostedPrisonEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(FrostedPrisonEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, FrostedPrisonEvents::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, FrostedPrisonEvents::onPlayerTick);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        FrostedPrisonStage.RUNTIME.resetRuntime();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        FrostedPrisonStage.RUNTIME.tick(event.getServer());
    }

    /**
     * The quest service is notified first, then a false result from the runtime cancels the join
     * so the entity never enters the level; HIGHEST priority makes this run before normal-priority
     * listeners.
     */
    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        FrostedPrisonQuestService.onNativeBossJoin(level, living);
        if (!FrostedPrisonStage.RUNTIME.onNativeBossJoin(level, living)) {
            event.setCanceled(true);
        }
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Skips non-server players and runs only when tickCount is a multiple of 10, for example
        // on ticks 0, 10 and 20.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) return;
        if (FrostedPrisonQuestService.hasActiveChapterQuest(player)
                || player.level().dimension().equals(FrostedPrisonStage.INSTANCE_DIMENSION)) {
            // ensure is called only when the gateway service has a record for this player in the
            // overworld, while the quest tick runs either way.
            if (FrostedPrisonGatewayService.saved(player.getServer().overworld(), player.getUUID()) != null) {
                FrostedPrisonStage.RUNTIME.ensure(player);
            }
            FrostedPrisonQuestService.tick(player);
        }
        // Runs for every server player on these ticks, whether or not they have the chapter quest.
        FrostedPrisonStage.RUNTIME.bindBossIfReady(player);
    }
}
