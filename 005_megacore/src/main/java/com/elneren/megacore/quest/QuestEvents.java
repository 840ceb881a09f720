/*
 * Wires the quest system's server-side NeoForge listeners and sends each lifecycle, player, combat
 * and tick event to the matching quest and skill services. Server start clears per-session target
 * state and then loads the repositories. Logout drops the per-player caches. Player respawn and
 * dimension changes re-run arrival checks and resyncs. Deaths give kill and skill credit to a
 * player actor. Bosses are credited from their VICTORY phase event rather than from the plain
 * death event.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.boss.BossEncounterPhase;
import com.elneren.megacore.boss.BossEncounterPhaseEvent;
import com.elneren.megacore.combat.BossActionBudgetService;
import com.elneren.megacore.notification.BossVictoryService;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.skills.ArchersCampaignService;
import com.elneren.megacore.skills.BleedingSkillService;
import com.elneren.megacore.skills.ClassSkillIds;
import com.elneren.megacore.skills.ProgressionBookService;
import com.elneren.megacore.skills.RogueSkillService;
import com.elneren.megacore.skills.WarriorSkillService;
import com.elneren.megacore.skills.WarriorSpellEngineService;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class QuestEvents {
    private QuestEvents() {
    }

    /**
     * This must run once during mod setup. The two campaign services register their own hooks
     * before the bus listeners are added.
     */
    public static void register() {
        ArchersCampaignService.register();
        WarriorSpellEngineService.register();
        IEventBus bus = NeoForge.EVENT_BUS;
        // HIGH priority runs the resets and repository loads ahead of normal-priority
        // ServerStartingEvent listeners.
        bus.addListener(EventPriority.HIGH, QuestEvents::onServerStarting);
        bus.addListener(QuestEvents::onServerStopped);
        bus.addListener(QuestEvents::onPlayerLogin);
        bus.addListener(QuestEvents::onPlayerLogout);
        bus.addListener(QuestEvents::onPlayerClone);
        bus.addListener(QuestEvents::onPlayerRespawn);
        bus.addListener(QuestEvents::onPlayerChangedDimension);
        bus.addListener(EventPriority.LOWEST, false, QuestEvents::onLivingDeath);
        bus.addListener(QuestEvents::onBossPhase);
        bus.addListener(QuestEvents::onLivingDrops);
        bus.addListener(QuestEvents::onEntityJoinLevel);
        bus.addListener(QuestEvents::onServerTick);
        bus.addListener(QuestEvents::onPlayerTick);
        bus.addListener(QuestCommands::register);
        bus.addListener(CampaignPowerCommands::register);
    }

    private static void onServerStarting(ServerStartingEvent event) {
        // Queues and per-player target state are cleared before the repositories are loaded, so
        // the loaded data starts with no leftover targeting state.
        QuestLocationWorkQueue.reset(event.getServer());
        QuestBlockTargetService.reset();
        QuestPortalTargetService.reset();
        QuestTargetingService.resetSuppressedTargets();
        QuestRepository.load(event.getServer());
        QuestTestStageRepository.load(event.getServer());
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        QuestLocationWorkQueue.reset(event.getServer());
        AuthoredLocationChunkService.reset(event.getServer());
    }

    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            QuestService.initializePlayer(player);
            QuestService.reconcileArrival(player);
            ProgressionBookService.repairMissingTrainingBook(player);
            ArchersCampaignService.reconcile(player);
            WarriorSpellEngineService.reconcile(player);
        }
    }

    private static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Queued location work for this UUID is cancelled, and the per-player HUD, block,
            // portal, suppression and route caches are dropped.
            QuestLocationWorkQueue.cancelPlayer(event.getEntity().getServer(), player.getUUID());
            QuestEncounterHudService.forget(player);
            QuestBlockTargetService.forget(player.getUUID());
            QuestPortalTargetService.forget(player.getUUID());
            QuestTargetingService.forgetSuppressedTargets(player.getUUID());
            QuestService.forgetRouteDiagnostic(player.getUUID());
        }
    }

    private static void onPlayerClone(PlayerEvent.Clone event) {
        // The Clone event swaps the old player object for a new one after death or leaving the
        // End. Quest progress and archer state must be carried across, or the new player would
        // start empty.
        QuestProgress.copy(event.getOriginal(), event.getEntity());
        ArchersCampaignService.copyPlayerState(event.getOriginal(), event.getEntity());
    }

    private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            QuestService.reconcileArrival(player);
            QuestService.syncAll(player, "");
            ArchersCampaignService.reconcile(player);
            WarriorSpellEngineService.reconcile(player);
        }
    }

    private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The encounter HUD is forgotten and the guidance resync is prepared before arrival is
            // reconciled and a full sync is sent for the new dimension.
            QuestEncounterHudService.forget(player);
            QuestGuidanceService.prepareDimensionResync(player);
            QuestService.reconcileArrival(player);
            QuestService.syncAll(player, "");
            ArchersCampaignService.reconcile(player);
            WarriorSpellEngineService.reconcile(player);
        }
    }

    /**
     * LOWEST priority with receiveCanceled false means this runs after the other listeners and is
     * skipped if any of them cancelled the death.
     */
    private static void onLivingDeath(LivingDeathEvent event) {
        // A body that BossVictoryService describes counts as a boss. Bosses get no kill credit
        // here; onBossPhase credits them on VICTORY.
        boolean boss = BossVictoryService.describe(event.getEntity()) != null;
        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            if (!boss) {
                creditDeath(player, event.getEntity());
            }
            // Each skill check below is separate, so one kill can report more than one skill to
            // QuestService. The checks other than bleeding need the victim to be a Mob.
            ResourceLocation bleedingSkill = event.getEntity() instanceof Mob mob
                    ? BleedingSkillService.consumeSkillKill(player, mob)
                    : null;
            if (bleedingSkill != null) {
                QuestService.onSkillKill(player, bleedingSkill);
            }
            if (event.getEntity() instanceof Mob
                    && WarriorSkillService.consumeHeavyCleaveKill(player, event.getSource())) {
                QuestService.onSkillKill(player, ClassSkillIds.HEAVY_CLEAVE);
            }
            if (event.getEntity() instanceof Mob
                    && WarriorSpellEngineService.isNativeWhirlwindDamage(player, event.getSource())) {
                QuestService.onSkillKill(player, ClassSkillIds.STEEL_WHIRLWIND);
            }
            if (event.getEntity() instanceof Mob
                    && RogueSkillService.consumeCrimsonDashKill(player, event.getSource())) {
                QuestService.onSkillKill(player, ClassSkillIds.CRIMSON_DASH);
            }
            if (event.getEntity() instanceof Mob
                    && RogueSkillService.isBladeDanceDamage(player, event.getSource())) {
                QuestService.onSkillKill(player, ClassSkillIds.BLADE_DANCE);
            }
            if (event.getEntity() instanceof Mob) {
                ResourceLocation archersSkill =
                        ArchersCampaignService.managedSkillDamageId(player, event.getSource());
                if (archersSkill != null) {
                    QuestService.onSkillKill(player, archersSkill);
                }
            }
        }

        if (!boss) {
            // Player killers were already handled above. For any other killer, an ownable killer's
            // player owner gets credit. Otherwise the credit goes to the quest actor that owns the
            // victim, if there is one.
            if (!(event.getSource().getEntity() instanceof ServerPlayer)) {
                ServerPlayer actor = event.getSource().getEntity() instanceof OwnableEntity owned
                        && owned.getOwner() instanceof ServerPlayer owner
                        ? owner
                        : QuestTargetingService.ownedQuestActor(event.getEntity());
                if (actor != null) {
                    creditDeath(actor, event.getEntity());
                }
            }
            QuestTargetingService.onEntityDeath(event.getEntity());
        } else {
            // A boss death updates target bookkeeping here only when its quest has a configured
            // successor for the boss's entity type. The quest is taken from ownership or, failing
            // that, from the physical encounter.
            ResourceLocation quest = QuestTargetingService.ownedQuestId(event.getEntity());
            if (quest == null) {
                quest = QuestEncounterOutcomeService.physicalEncounterQuest(event.getEntity()).orElse(null);
            }
            if (quest != null && BossActionBudgetService.hasConfiguredSuccessor(
                    quest,
                    BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()))) {
                QuestTargetingService.onEntityDeath(event.getEntity());
            }
        }
    }

    /**
     * Boss kill credit is given on the VICTORY phase; other phases are ignored.
     */
    private static void onBossPhase(BossEncounterPhaseEvent event) {
        // Beyond the phase filter, a body with no server is ignored, so only server-side victories
        // give credit.
        if (event.phase() != BossEncounterPhase.VICTORY
                || event.body().getServer() == null) {
            return;
        }
        ServerPlayer actor = event.body().getKillCredit() instanceof ServerPlayer player
                ? player
                : QuestTargetingService.ownedQuestActor(event.body());
        // When there is no player kill credit and no owning quest actor, credit falls back to the
        // first player in the server's player list. It is skipped if nobody is online.
        if (actor == null) {
            actor = event.body().getServer().getPlayerList().getPlayers().stream().findFirst().orElse(null);
        }
        if (actor != null) {
            creditDeath(actor, event.body());
        }
        QuestTargetingService.onEntityDeath(event.body());
        // The processed event is posted only after credit and target cleanup, so its listeners see
        // the updated quest state.
        NeoForge.EVENT_BUS.post(new BossDefeatProcessedEvent(event.body()));
    }

    private static void creditDeath(ServerPlayer actor, LivingEntity body) {
        // The marked defeat is recorded before QuestService handles the kill, and all three credit
        // paths use this same order.
        QuestEncounterOutcomeService.recordMarkedDefeat(actor, body);
        QuestService.onEntityKilled(actor, body);
    }

    private static void onLivingDrops(LivingDropsEvent event) {
        QuestTargetingService.ensureQuestLootDrop(event);
    }

    private static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // This only acts on the server side. Cancelling the join keeps the entity out of the
        // level: obsolete loot sources and inactive owned quest bosses.
        if (!event.getLevel().isClientSide()
                && (QuestLegacyCompatibility.isObsoleteEnsuredLootSource(event.getEntity())
                || QuestTargetingService.isInactiveOwnedQuestBoss(event.getEntity()))) {
            event.setCanceled(true);
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // This runs after each server tick, first the chunk and structure searches, then the
        // location queue, then test requests.
        AuthoredLocationChunkService.tick(event.getServer());
        NaturalStructureSearchService.tick(event.getServer());
        QuestLocationWorkQueue.tick(event.getServer());
        QuestTestRequestService.tick(event.getServer());
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs after every tick for server players only. Containment runs before quest ticking,
        // and the campaign services are reconciled each tick as well as at login, respawn and
        // dimension change.
        if (event.getEntity() instanceof ServerPlayer player) {
            QuestArenaContainmentService.tick(player);
            QuestService.tick(player);
            QuestPortalTargetService.tick(player);
            ArchersCampaignService.reconcile(player);
            WarriorSpellEngineService.reconcile(player);
        }
    }
}
