/*
 * Connects the Soul Forge runtime to the NeoForge event bus. It resets the runtime when the server
 * starts, shuts it down when the server stops, and ticks it on every server tick. On every tenth
 * tick of each server player it makes sure the instance exists while a Soul Forge stage is active
 * and a gateway is saved, then tries to bind the boss.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class SoulForgeEvents {
    private SoulForgeEvents() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SoulForgeEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(SoulForgeEvents::onServerStopping);
        NeoForge.EVENT_BUS.addListener(SoulForgeEvents::onServerTick);
        // HIGH priority makes this run ahead of normal-priority listeners for the same Post player
        // tick.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, SoulForgeEvents::onPlayerTick);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        SoulForgeInstanceService.resetRuntime();
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        SoulForgeInstanceService.shutdownRuntime();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        SoulForgeInstanceService.tick(event.getServer());
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Skips non-server players. The modulo throttles the work to every tenth player tick,
        // which is twice a second at 20 ticks per second.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) {
            return;
        }
        if (QuestProgress.status(player, SoulForgeStage.LOCATION_QUEST) == QuestStatus.ACTIVE
                || QuestProgress.status(player, SoulForgeStage.ENTRY_QUEST) == QuestStatus.ACTIVE
                || ActTwoQuestRuntimeState.isFieldActive(player, SoulForgeStage.BOSS_QUEST)) {
            // The instance is only ensured once a gateway target has been saved for this player in
            // the overworld.
            if (SoulForgeGatewayService.saved(
                    player.getServer().overworld(),
                    player.getUUID()) != null) {
                SoulForgeInstanceService.ensure(player);
            }
        }
        // Runs for every throttled server player, whether or not any Soul Forge stage is active.
        SoulForgeInstanceService.bindBossIfReady(player);
    }
}
