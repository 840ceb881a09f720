/*
 * Wires the arena services into the game's event bus. Server start clears runtime state, each
 * server tick advances the instance service, and entity joins go through the boss-join check,
 * which can cancel the spawn. Every tenth player tick it makes sure the player's instance exists
 * while the player is on the arena quests or inside the instance dimension. That only happens once
 * a surface gateway is saved. It then tries to bind the boss.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class AshenArenaEvents {
    private AshenArenaEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AshenArenaEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(AshenArenaEvents::onServerTick);
        // HIGHEST priority so the boss-join check sees each living entity early and can cancel its
        // join before lower-priority listeners act.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, AshenArenaEvents::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, AshenArenaEvents::onPlayerTick);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        AshenArenaInstanceService.resetRuntime();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        AshenArenaInstanceService.tick(event.getServer());
    }

    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof LivingEntity entity
                && !AshenArenaInstanceService.onNativeBossJoin(level, entity)) {
            // A false result from onNativeBossJoin cancels the event, so the entity never enters
            // the level.
            event.setCanceled(true);
        }
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs on one tick in ten: tickCount 20 passes, 25 returns early.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % 10 != 0) {
            return;
        }
        // Any active arena quest, or standing in the instance dimension, qualifies, but only when
        // a gateway is already saved for the player.
        if ((QuestProgress.status(player, AshenArenaStage.LOCATION_QUEST) == QuestStatus.ACTIVE
                || QuestProgress.status(player, AshenArenaStage.ENTRY_QUEST) == QuestStatus.ACTIVE
                || ActTwoQuestRuntimeState.isFieldActive(player, AshenArenaStage.BOSS_QUEST)
                || player.level().dimension().equals(AshenArenaInstanceService.INSTANCE_DIMENSION))
                && AshenArenaGatewayService.saved(player.getServer().overworld(), player.getUUID()) != null) {
            AshenArenaInstanceService.ensure(player);
        }
        // Called on every tenth tick even when the ensure condition above fails.
        AshenArenaInstanceService.bindBossIfReady(player);
    }
}
