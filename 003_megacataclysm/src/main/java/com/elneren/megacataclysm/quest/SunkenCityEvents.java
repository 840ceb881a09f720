/*
 * Connects the Sunken City stage to NeoForge server events. The shared RUNTIME is reset when the
 * server starts and ticked after each server tick. Living entities joining a server level are
 * checked, so their join can be cancelled. Players are checked every tenth tick to keep their
 * instance ensured and their boss bound.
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

public final class SunkenCityEvents {
    private SunkenCityEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SunkenCityEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(SunkenCityEvents::onServerTick);
        // HIGHEST priority lets the join check run, and cancel, before listeners at lower
        // priorities see the entity.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SunkenCityEvents::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, SunkenCityEvents::onPlayerTick);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        SunkenCityStage.RUNTIME.resetRuntime();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        SunkenCityStage.RUNTIME.tick(event.getServer());
    }

    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof LivingEntity living)) return;
        SunkenCityRitualQuestService.onNativeBossJoin(level, living);
        // The ritual service sees every living join first; the join is cancelled only when
        // RUNTIME.onNativeBossJoin returns false.
        if (!SunkenCityStage.RUNTIME.onNativeBossJoin(level, living)) {
            event.setCanceled(true);
        }
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Work runs only on ticks where tickCount is a multiple of 10, e.g. ticks 10, 20 and 30,
        // which is twice a second at the normal 20 ticks per second.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) return;
        SunkenCityRitualQuestService.tick(player);
        if (SunkenCityRitualQuestService.hasActiveChapterQuest(player)
                || ActTwoQuestRuntimeState.isFieldActive(player, SunkenCityStage.BOSS_QUEST)
                || player.level().dimension().equals(SunkenCityStage.INSTANCE_DIMENSION)) {
            // ensure runs only for a player with a saved gateway, so a player on the chapter
            // quests or in the instance without one is skipped.
            if (SunkenCityGatewayService.saved(player.getServer().overworld(), player.getUUID()) != null) {
                SunkenCityStage.RUNTIME.ensure(player);
            }
        }
        // Boss binding is tried on every tenth tick, whatever the quest checks above found.
        SunkenCityStage.RUNTIME.bindBossIfReady(player);
    }
}
