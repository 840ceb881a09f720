/*
 * Wires the mechanical factory runtime into NeoForge events. It clears runtime state when the
 * server starts, advances the runtime on every server tick and lets it veto living entities
 * joining server levels. Every tenth player tick it ensures the instance for players who need it
 * and binds the boss when ready. None of this runs until register is called.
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

public final class MechanicalFactoryEvents {
    private MechanicalFactoryEvents() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(MechanicalFactoryEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(MechanicalFactoryEvents::onServerTick);
        // HIGHEST priority runs this veto before listeners of lower priority handle the join.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, MechanicalFactoryEvents::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, MechanicalFactoryEvents::onPlayerTick);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        MechanicalFactoryStage.RUNTIME.resetRuntime();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        MechanicalFactoryStage.RUNTIME.tick(event.getServer());
    }

    private static void onEntityJoin(EntityJoinLevelEvent event) {
        // Client levels and non-living entities pass through untouched. A false result from
        // onNativeBossJoin cancels the join, so the entity never enters the level.
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof LivingEntity entity
                && !MechanicalFactoryStage.RUNTIME.onNativeBossJoin(level, entity)) {
            event.setCanceled(true);
        }
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Throttles the work to one pass in ten ticks per player, keyed on that player's own
        // tickCount.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) {
            return;
        }
        // True while the location or entry quest is active, while the boss quest field state is
        // active, or while the player already stands in the instance dimension. Calling ensure
        // also requires a saved gateway, so a player without one is skipped.
        boolean arrivalVisible = QuestProgress.status(player, MechanicalFactoryStage.LOCATION_QUEST)
                == QuestStatus.ACTIVE
                || QuestProgress.status(player, MechanicalFactoryStage.ENTRY_QUEST) == QuestStatus.ACTIVE
                || ActTwoQuestRuntimeState.isFieldActive(player, MechanicalFactoryStage.BOSS_QUEST)
                || player.level().dimension().equals(MechanicalFactoryStage.INSTANCE_DIMENSION);
        if (arrivalVisible && MechanicalFactoryGatewayService.saved(
                player.getServer().overworld(), player.getUUID()) != null) {
            MechanicalFactoryStage.RUNTIME.ensure(player);
        }
        // Runs on every throttled pass, whatever the checks above decided.
        MechanicalFactoryStage.RUNTIME.bindBossIfReady(player);
    }
}
