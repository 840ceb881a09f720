/*
 * Connects boss action budgets to the NeoForge event bus. A reload listener loads profiles through
 * BossActionBudgetRepository, joining entities go to BossActionBudgetService and
 * BossPhaseIntroductionService, and tick, death and stop events are passed to those services.
 * Damage goes through two listeners. The HIGHEST one may claim a tracked quest boss for the
 * attacking player, cancel damage to a protected boss, or rewrite the amount of a player's arrow.
 * The LOWEST one, which also gets cancelled events, runs effect suppression and clears arrow
 * state. Server stop clears the loaded profiles and the introduction state.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.quest.QuestTargetingService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** NeoForge-only registration seam for action-budget resources and combat events. */
public final class BossActionBudgetEvents {
    private BossActionBudgetEvents() {
    }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(BossActionBudgetEvents::onAddReloadListeners);
        bus.addListener(BossActionBudgetEvents::onEntityJoinLevel);
        // receiveCanceled false makes this handler skip damage that a listener running before it
        // has already cancelled.
        bus.addListener(EventPriority.HIGHEST, false, BossActionBudgetEvents::onIncomingDamage);
        bus.addListener(EventPriority.HIGHEST, false, BossActionBudgetEvents::onLivingDeath);
        // receiveCanceled true makes cleanup run even when the damage was cancelled, including by
        // onIncomingDamage itself.
        bus.addListener(EventPriority.LOWEST, true, BossActionBudgetEvents::onIncomingDamageComplete);
        bus.addListener(BossActionBudgetEvents::onServerTick);
        bus.addListener(BossActionBudgetEvents::onServerStopped);
    }

    private static void onAddReloadListeners(AddReloadListenerEvent event) {
        // The cast turns the method reference into a single-method reload listener that calls load
        // with the resource manager on each data reload.
        event.addListener((ResourceManagerReloadListener) BossActionBudgetRepository::load);
    }

    private static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Arrows are marked only in server levels; living entities first resume any introduction,
        // then get their budget applied.
        if (event.getEntity() instanceof AbstractArrow arrow && event.getLevel() instanceof ServerLevel) {
            BossActionBudgetService.markEligibleArrow(arrow);
        }
        if (event.getEntity() instanceof LivingEntity living && event.getLevel() instanceof ServerLevel) {
            BossPhaseIntroductionService.resume(living);
            BossActionBudgetService.applyOnEntityJoin(living);
        }
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel)) return;
        ServerPlayer attacker = event.getSource().getEntity() instanceof ServerPlayer player
                ? player
                : null;
        if (attacker != null) {
            // The claim comes before the protection check, so it still happens when the hit is
            // then cancelled.
            QuestTargetingService.claimTrackedQuestBossAtDamageIngress(attacker, event.getEntity());
        }
        if (BossPhaseIntroductionService.isProtected(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        // Only arrows shot by a ServerPlayer are normalized. The callback caps the new amount at
        // Float.MAX_VALUE before the float cast, so a huge double does not become infinity.
        if (event.getSource().getDirectEntity() instanceof AbstractArrow arrow && attacker != null) {
            BossActionBudgetService.normalizeFullDrawArrow(event.getEntity(), event.getSource(), arrow,
                    attacker, event.getAmount(), value -> event.setAmount((float) Math.min(Float.MAX_VALUE, value)));
            return;
        }
    }

    private static void onLivingDeath(LivingDeathEvent event) {
        // Cancelling the death event keeps the entity alive when the introduction service reports
        // that it rescued it.
        if (BossPhaseIntroductionService.rescuePrematureDeath(event.getEntity())) event.setCanceled(true);
    }

    private static void onIncomingDamageComplete(LivingIncomingDamageEvent event) {
        if (event.getEntity().level() instanceof ServerLevel) {
            BossActionBudgetService.suppressConfiguredEffects(event.getEntity());
        }
        // Runs on either side and for cancelled events, so arrow state tied to this damage source
        // is cleared for every hit.
        BossActionBudgetService.clearNormalizedArrow(event.getSource());
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        BossActionBudgetRepository.clear();
        BossPhaseIntroductionService.clear();
    }

    /**
     * Post phase advances active introductions once per server tick, after the tick's world
     * updates.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        BossPhaseIntroductionService.tickActive();
    }
}
