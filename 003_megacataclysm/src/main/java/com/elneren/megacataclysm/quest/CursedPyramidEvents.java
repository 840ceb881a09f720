/*
 * Wires the Cursed Pyramid into NeoForge's server events. Server start clears the stage runtime,
 * the route service and the hint cooldowns, and each server tick advances the stage runtime. Join
 * events let the stage runtime veto native boss spawns. Damage to the ancient remnant inside the
 * instance dimension is cancelled until the remnant is activated, its battle phase has begun, or
 * the relevant player's route is complete. Attacks on or interactions with a remnant awaiting its
 * necklace give the player a throttled hint or a refusal. Player ticks keep the stage and quest
 * service current, while clone and logout hand route state to the route service.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacore.boss.BossEncounterPhases;
import com.elneren.megacore.quest.QuestMarkerText;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Registers the Cursed Pyramid's server event listeners: runtime resets and ticking, native boss
 * spawn gating, and guarding the ancient remnant against damage until the route is complete.
 */
public final class CursedPyramidEvents {
    /**
     * Player UUID mapped to the server tick before which showRouteHint stays silent. Entries are
     * written there, dropped on logout and cleared on server start.
     */
    private static final Map<UUID, Integer> ACTIVATION_HINT_AFTER = new HashMap<>();

    private CursedPyramidEvents() {
    }

    /**
     * Each call adds another full set of listeners, so a second call would run every handler
     * twice.
     */
    public static void register() {
        var bus = NeoForge.EVENT_BUS;
        bus.addListener(CursedPyramidEvents::onServerStarted);
        bus.addListener(CursedPyramidEvents::onServerTick);
        // HIGHEST priority lets the boss gate cancel a join before lower-priority listeners react
        // to the entity.
        bus.addListener(EventPriority.HIGHEST, CursedPyramidEvents::onEntityJoin);
        // The false argument is receiveCanceled, so this handler is skipped for damage that an
        // earlier listener already cancelled.
        bus.addListener(EventPriority.HIGHEST, false, CursedPyramidEvents::onIncomingDamage);
        bus.addListener(EventPriority.HIGH, CursedPyramidEvents::onAttackEntity);
        bus.addListener(EventPriority.HIGHEST, CursedPyramidEvents::onEntityInteract);
        bus.addListener(EventPriority.HIGH, CursedPyramidEvents::onPlayerTick);
        bus.addListener(CursedPyramidEvents::onPlayerClone);
        bus.addListener(CursedPyramidEvents::onPlayerLoggedOut);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        CursedPyramidStage.RUNTIME.resetRuntime();
        CursedPyramidRouteService.resetRuntime();
        ACTIVATION_HINT_AFTER.clear();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        CursedPyramidStage.RUNTIME.tick(event.getServer());
    }

    private static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only living entities joining a server level are checked. When onNativeBossJoin returns
        // false the join is cancelled and the entity is not added; all other joins pass.
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof LivingEntity living
                && !CursedPyramidStage.RUNTIME.onNativeBossJoin(level, living)) {
            event.setCanceled(true);
        }
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        var target = event.getEntity();
        // Damage to anything that is not an ancient remnant in the instance dimension is left
        // alone.
        if (!target.level().dimension().equals(CursedPyramidStage.INSTANCE_DIMENSION)
                || !CursedPyramidStage.isAncientRemnant(target)) {
            return;
        }
        // The attacker counts only when the damage source is a server player. Otherwise route
        // completion is judged by the player whose boss cell holds this remnant. Example: a mob
        // hits an unactivated remnant and no owner is found, so routeComplete is false, the damage
        // is cancelled and no hint is sent.
        ServerPlayer attacker = event.getSource().getEntity() instanceof ServerPlayer player ? player : null;
        ServerPlayer encounterOwner = encounterOwner(target);
        boolean routeComplete = attacker != null
                ? CursedPyramidRouteService.isComplete(attacker)
                : encounterOwner != null && CursedPyramidRouteService.isComplete(encounterOwner);
        if (CursedPyramidStage.isActivated(target)) {
            // An activated remnant enters the battle phase and takes the damage.
            BossEncounterPhases.begin(target, "remnant-native-necklace");
            return;
        }
        // An ongoing battle phase or a finished route lets the damage through.
        if (BossEncounterPhases.battle(target) || routeComplete) {
            return;
        }
        event.setCanceled(true);
        if (attacker != null) {
            showRouteHint(attacker);
        }
    }

    /**
     * This only shows the hint and never cancels; blocking happens in onIncomingDamage. One hit
     * can reach showRouteHint from both handlers, and the 40-tick cooldown shows the hint only
     * once.
     */
    private static void onAttackEntity(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof LivingEntity target
                && player.level().dimension().equals(CursedPyramidStage.INSTANCE_DIMENSION)
                && CursedPyramidStage.awaitingNecklace(target)) {
            showRouteHint(player);
        }
    }

    /**
     * Rejects interaction with the remnant awaiting its necklace until the player's route is complete.
     */
    private static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof LivingEntity target
                && player.level().dimension().equals(CursedPyramidStage.INSTANCE_DIMENSION)
                && CursedPyramidStage.awaitingNecklace(target)
                && !CursedPyramidRouteService.isComplete(player)) {
            player.displayClientMessage(
                    Component.translatable("message.megacataclysm.pyramid.route_first", CursedPyramidStage.routeSpan()),
                    true
            );
            // The FAIL result is what the interaction reports, and cancelling stops the
            // interaction from going ahead.
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs on every 10th tick of the player's own tickCount: 20 runs, 25 is skipped.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) {
            return;
        }
        if (CursedPyramidQuestService.hasActiveChapterQuest(player)
                || player.level().dimension().equals(CursedPyramidStage.INSTANCE_DIMENSION)) {
            if (CursedPyramidGatewayService.saved(player.getServer().overworld(), player.getUUID()) != null) {
                // The stage is only ensured once this player has a saved gateway.
                CursedPyramidStage.RUNTIME.ensure(player);
            }
            CursedPyramidQuestService.tick(player);
        }
        // This check runs whether or not the quest branch above ran, so a completed route can bind
        // the boss from any dimension.
        if (CursedPyramidRouteService.isComplete(player)) {
            CursedPyramidStage.RUNTIME.bindBossIfReady(player);
        }
    }

    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().getUUID();
        ACTIVATION_HINT_AFTER.remove(playerId);
        CursedPyramidRouteService.forget(playerId);
    }

    /**
     * Copies the persisted route state onto the replacement server player.
     */
    private static void onPlayerClone(PlayerEvent.Clone event) {
        // Both entities must be server players, so non-server clones are ignored.
        if (event.getOriginal() instanceof ServerPlayer original
                && event.getEntity() instanceof ServerPlayer replacement) {
            CursedPyramidRouteService.copyPersisted(original, replacement);
        }
    }

    /**
     * Scans online players in the same level, compared by reference, and returns the first whose
     * boss cell holds an entity with the target's UUID. Returns null when none does.
     */
    private static ServerPlayer encounterOwner(LivingEntity target) {
        for (ServerPlayer player : target.getServer().getPlayerList().getPlayers()) {
            if (player.serverLevel() != target.level()) {
                continue;
            }
            boolean ownsCell = CursedPyramidStage.RUNTIME.livingEntitiesInCell(player, CursedPyramidStage.BOSS_ENTITY)
                    .stream()
                    .anyMatch(candidate -> candidate.getUUID().equals(target.getUUID()));
            if (ownsCell) {
                return player;
            }
        }
        return null;
    }

    private static void showRouteHint(ServerPlayer player) {
        // A missing entry defaults to 0, so a player's first hint always shows. Example: a hint at
        // tick 1000 stores 1040, a hit at 1020 is suppressed, and a hit at 1040 shows again and
        // stores 1080.
        int now = player.getServer().getTickCount();
        if (now < ACTIVATION_HINT_AFTER.getOrDefault(player.getUUID(), 0)) {
            return;
        }
        ACTIVATION_HINT_AFTER.put(player.getUUID(), now + 40);
        player.displayClientMessage(QuestMarkerText.resolve(CursedPyramidQuestService.activationHint(player)), true);
    }
}
