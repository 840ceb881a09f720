/*
 * Connects Acropolis quest and instance logic to NeoForge events. No listener runs until register
 * adds them. Server start resets AcropolisStage.RUNTIME and the lock-hint cooldowns, and each
 * server tick advances that runtime. Entity, damage, death and player events are passed on to
 * AcropolisStage, AcropolisQuestService and AcropolisGatewayService. LOCK_HINT_AFTER is the only
 * state this class keeps itself.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacore.quest.QuestMarkerText;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class AcropolisEvents {
    /**
     * Maps each player UUID to the server tick from which that player may see the next lock hint.
     * It is cleared on server start because the stored ticks come from the previous server's tick
     * counter.
     */
    private static final Map<UUID, Integer> LOCK_HINT_AFTER = new HashMap<>();

    private AcropolisEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AcropolisEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(AcropolisEvents::onServerTick);
        // HIGHEST priority lets the join veto run before lower-priority listeners handle the
        // entity.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, AcropolisEvents::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, AcropolisEvents::onClawdianDeath);
        // The false argument is receiveCanceled, so this listener skips damage events that are
        // already canceled.
        NeoForge.EVENT_BUS.addListener(
                EventPriority.HIGHEST,
                false,
                AcropolisEvents::onIncomingDamage
        );
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, AcropolisEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(AcropolisEvents::onBossTick);
    }

    /**
     * Runs after each entity tick. It refreshes awakening only for a living Scylla inside the
     * instance dimension.
     */
    private static void onBossTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity boss
                && boss.level() instanceof ServerLevel level
                && level.dimension().equals(AcropolisStage.INSTANCE_DIMENSION)
                && boss.isAlive()
                && AcropolisStage.isScylla(boss)) {
            AcropolisStage.refreshAwakening(boss);
        }
    }

    private static void onServerStarted(ServerStartedEvent event) {
        AcropolisStage.RUNTIME.resetRuntime();
        LOCK_HINT_AFTER.clear();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        AcropolisStage.RUNTIME.tick(event.getServer());
    }

    /**
     * If onNativeBossJoin returns false, the event is canceled and the entity is not added to the
     * level.
     */
    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof LivingEntity living
                && !AcropolisStage.RUNTIME.onNativeBossJoin(level, living)) {
            event.setCanceled(true);
        }
    }

    private static void onClawdianDeath(LivingDeathEvent event) {
        // Kills credited to a player are skipped. Deaths from mobs, the environment or a null
        // source entity go to onUncreditedClawdianDeath, which receives every such living death.
        if (event.getSource().getEntity() instanceof ServerPlayer) {
            return;
        }
        if (event.getEntity().level() instanceof ServerLevel level) {
            AcropolisQuestService.onUncreditedClawdianDeath(level, event.getEntity());
        }
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        // A non-null hint means the entity is currently locked. The damage is then canceled
        // whatever its source, and only player attackers get the message.
        String hint = AcropolisQuestService.scyllaLockHint(level, event.getEntity());
        if (hint == null) {
            return;
        }
        event.setCanceled(true);
        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            int now = player.getServer().getTickCount();
            // Show the lock hint to each attacker at most once every 40 ticks.
            if (now >= LOCK_HINT_AFTER.getOrDefault(player.getUUID(), 0)) {
                LOCK_HINT_AFTER.put(player.getUUID(), now + 40);
                player.displayClientMessage(QuestMarkerText.resolve(hint), true);
            }
        }
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Work runs on every tenth player tick: tickCount 20 passes, 25 returns early.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) {
            return;
        }
        if (AcropolisQuestService.hasActiveChapterQuest(player)
                || player.level().dimension().equals(AcropolisStage.INSTANCE_DIMENSION)) {
            // Rebuild the runtime only for players with a saved gateway.
            if (AcropolisGatewayService.saved(player.getServer().overworld(), player.getUUID()) != null) {
                AcropolisStage.RUNTIME.ensure(player);
            }
            AcropolisQuestService.tick(player);
        }
        // bindBossIfReady runs for every sampled player, including players outside the quest and
        // the instance.
        AcropolisStage.RUNTIME.bindBossIfReady(player);
    }
}
