/*
 * Runs the per-player quest flow for the Acropolis chapter on the server, working from
 * QuestProgress statuses and the cells and anchors of AcropolisStage.RUNTIME. tick first repairs
 * any legacy boss transition, then strips the quest boss profile from Clawdians that have been
 * released. Next it completes the awakening step once an awake Scylla is seen, binds the boss when
 * awakening is done and the boss field is active, and keeps the awakening target and guidance
 * current. The two refreshWorldTarget overloads publish guidance: one points at live Clawdians or
 * a hunt anchor, the other at a live Scylla or the boss anchor. scyllaLockHint,
 * onUncreditedClawdianDeath and hasActiveChapterQuest answer single queries from the same state.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacore.combat.BossRank;
import com.elneren.megacore.combat.BossRankService;
import com.elneren.megacore.network.QuestGuidancePayload;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestEntityTargetService;
import com.elneren.megacore.quest.QuestGuidanceService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.QuestTargetingService;
import com.elneren.megacore.quest.api.QuestWorldTargetProvider;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

final class AcropolisQuestService {
    /**
     * Only a Clawdian whose base max health equals this value, within ATTRIBUTE_EPSILON, gets its
     * health restored to the type default; any other base value is left alone.
     */
    private static final double LEGACY_PROFILE_MAX_HEALTH = 195.0D;
    private static final double ATTRIBUTE_EPSILON = 1.0E-6D;
    private static final ResourceLocation CLAWDIAN_ROUTE_ICON =
        ResourceLocation.parse("minecraft:textures/item/trident.png");
    private static final int CLAWDIAN_ROUTE_COLOR = 0xFFFFC24B;
    private static final ResourceLocation SCYLLA_MARKER_TEXTURE =
        ResourceLocation.parse("cataclysm:textures/item/storm_eye.png");
    private static final int SCYLLA_MARKER_COLOR = 0xFF65C9FF;
    /**
     * Marker id for the single fallback waypoint that the awakening quest shows when no live
     * Scylla is found.
     */
    private static final String SCYLLA_MARKER_ID = "scylla_anchor";
    /**
     * Objective text that tick passes to the awakening-quest overload of refreshWorldTarget each
     * tick.
     */
    private static final String AWAKEN_OBJECTIVE =
        "@megacore.translate:objective.megacataclysm.scylla_anchor";

    private AcropolisQuestService() {
    }

    /**
     * Publishes targets for the quest in definition, using the Clawdians living in the player's
     * cell. If there are any, every one is offered as an entity target. If there are none, a route
     * waypoint to the hunt anchor is shown. PENDING means nothing could be placed yet, so the
     * caller can try again later.
     */
    static QuestWorldTargetProvider.Result refreshWorldTarget(
        ServerPlayer player,
        QuestDefinition definition
    ) {
        List<LivingEntity> living = AcropolisStage.RUNTIME.livingEntitiesInCell(
            player,
            AcropolisStage.CLAWDIAN_ENTITY
        );
        if (!living.isEmpty()) {
            // Drops any single-entity binding for this quest before showing many targets, so an
            // old binding does not sit beside them.
            QuestProgress.clearTargetEntityBinding(player, definition.id());
            int published = QuestEntityTargetService.showTargets(
                player,
                definition,
                living
            );
            // RESOLVED only if every live Clawdian was published. For example, three living and
            // two published gives PENDING.
            return published == living.size()
                ? QuestWorldTargetProvider.Result.RESOLVED
                : QuestWorldTargetProvider.Result.PENDING;
        }
        // The anchor can be null, for example before the hunt area is known; in that case the
        // method falls through to PENDING.
        QuestTarget fallback = CataclysmQuestHuntAnchorProviders.clawdianAnchor(player);
        if (fallback != null) {
            QuestProgress.clearTargetEntityBinding(player, definition.id());
            QuestBlockTargetService.showRouteWaypoint(
                player,
                definition.id(),
                fallback,
                CLAWDIAN_ROUTE_ICON,
                CLAWDIAN_ROUTE_COLOR,
                definition.objectiveHudText()
            );
            return QuestWorldTargetProvider.Result.RESOLVED;
        }
        return QuestWorldTargetProvider.Result.PENDING;
    }

    /**
     * Called each tick for a player. Step order matters: the repair runs before any status is
     * read, and statuses are read again after steps that can change them.
     */
    static void tick(ServerPlayer player) {
        // Runs first so that a repaired player, with awakening re-activated and the boss quest
        // locked, is handled by the rest of this tick.
        migrateLegacyDirectBossTransition(player);
        for (LivingEntity clawdian : AcropolisStage.RUNTIME.livingEntitiesInCell(
            player,
            AcropolisStage.CLAWDIAN_ENTITY
        )) {
            normalizeRetiredClawdianProfile(clawdian);
        }
        List<LivingEntity> scyllas = AcropolisStage.RUNTIME.livingEntitiesInCell(
            player,
            AcropolisStage.BOSS_ENTITY
        );
        // Read before the trigger fires, so only a Scylla seen while awakening was already ACTIVE
        // can complete it.
        boolean awakeningActive = QuestProgress.status(player, AcropolisStage.AWAKEN_QUEST)
            == QuestStatus.ACTIVE;
        LivingEntity awakened = scyllas.stream()
            .filter(candidate -> AcropolisScyllaAwakeningPolicy.shouldCompleteAwakening(
                awakeningActive,
                AcropolisStage.isScylla(candidate),
                AcropolisStage.scyllaAwakeState(candidate)
            ))
            .findFirst()
            .orElse(null);
        // The trigger fires only when an awake Scylla was found, and the log line is written only
        // if onExternalTrigger reports that it handled it.
        if (awakened != null
            && QuestService.onExternalTrigger(player, AcropolisStage.SCYLLA_AWAKENED_TRIGGER)) {
            MegaCataclysm.LOGGER.info(
                "Completed Scylla awakening step for {} from native boss {}",
                player.getGameProfile().getName(),
                awakened.getUUID()
            );
        }
        // Read again because the trigger above may have completed the awakening during this same
        // tick.
        boolean awakeningCompleted = QuestProgress.status(player, AcropolisStage.AWAKEN_QUEST)
            == QuestStatus.COMPLETED;
        boolean scyllaActive = awakeningCompleted
            && ActTwoQuestRuntimeState.isFieldActive(player, AcropolisStage.BOSS_QUEST);
        // Runs for every Scylla on each tick so its invulnerability keeps following its native
        // awake state and battle phase.
        for (LivingEntity scylla : scyllas) {
            AcropolisStage.refreshAwakening(scylla);
        }
        if (scyllaActive) {
            AcropolisStage.RUNTIME.bindBossIfReady(player);
        }
        // Checked again rather than reusing awakeningActive, since the step may have just
        // completed; a completed step takes the else branch and its waypoints are cleared.
        if (QuestProgress.status(player, AcropolisStage.AWAKEN_QUEST)
            == QuestStatus.ACTIVE) {
            if (AcropolisStage.RUNTIME.isReady(player)) {
                // Uses the first Scylla's live position only when the player is inside the
                // instance dimension and a Scylla exists; otherwise it uses the runtime's boss
                // anchor.
                QuestTarget target = player.level().dimension()
                    .equals(AcropolisStage.INSTANCE_DIMENSION) && !scyllas.isEmpty()
                    ? liveScyllaTarget(scyllas.getFirst())
                    : AcropolisStage.RUNTIME.bossAnchor(player);
                setTarget(player, AcropolisStage.AWAKEN_QUEST, target);
            }
            // Runs even when the runtime is not ready; that overload then returns false and
            // publishes nothing.
            refreshWorldTarget(player, AcropolisStage.AWAKEN_QUEST, AWAKEN_OBJECTIVE);
        } else {
            QuestBlockTargetService.clear(player, AcropolisStage.AWAKEN_QUEST);
        }
    }

    /**
     * Returns a translation-keyed message for a player hitting a locked Scylla, or null when no
     * hint applies. Null comes back outside the instance dimension, for a non-Scylla, or when
     * refreshAwakening reports it damageable. Note that calling this also updates the entity's
     * invulnerability. An active Clawdian quest in the cell takes priority over an active
     * awakening quest.
     */
    static String scyllaLockHint(ServerLevel level, LivingEntity entity) {
        if (!level.dimension().equals(AcropolisStage.INSTANCE_DIMENSION)
            || !AcropolisStage.isScylla(entity)
            || AcropolisStage.refreshAwakening(entity)) {
            return null;
        }
        if (AcropolisStage.RUNTIME.activeQuestOwnerForEntityInCell(
            level,
            entity,
            AcropolisStage.CLAWDIAN_QUEST
        ) != null) {
            return "@megacore.translate:message.megacataclysm.scylla.clawdians_first";
        }
        if (AcropolisStage.RUNTIME.activeQuestOwnerForEntityInCell(
            level,
            entity,
            AcropolisStage.AWAKEN_QUEST
        ) != null) {
            return "@megacore.translate:message.megacataclysm.scylla.awaken_first";
        }
        return "@megacore.translate:message.megacataclysm.scylla.sleeping";
    }

    /**
     * Returns false only for a quest other than the awakening quest, or when the runtime is not
     * ready; every other path publishes guidance and returns true.
     */
    static boolean refreshWorldTarget(ServerPlayer player, ResourceLocation questId, String objectiveText) {
        if (!AcropolisStage.AWAKEN_QUEST.equals(questId) || !AcropolisStage.RUNTIME.isReady(player)) {
            return false;
        }
        // Looks for a live Scylla only inside the instance dimension; from any other dimension the
        // anchor branch is always taken.
        LivingEntity scylla = player.level().dimension().equals(AcropolisStage.INSTANCE_DIMENSION)
            ? AcropolisStage.RUNTIME.livingEntitiesInCell(player, AcropolisStage.BOSS_ENTITY)
                .stream()
                .filter(AcropolisStage::isScylla)
                .findFirst()
                .orElse(null)
            : null;
        if (scylla != null) {
            QuestTarget target = liveScyllaTarget(scylla);
            // Binds the quest to this Scylla's UUID and type key with its current block position,
            // and then publishes the same entity as guidance.
            QuestProgress.bindTargetEntity(
                player,
                questId,
                scylla.getUUID(),
                BuiltInRegistries.ENTITY_TYPE.getKey(scylla.getType()),
                target
            );
            BlockPos pos = scylla.blockPosition();
            QuestGuidanceService.publishEntityIntent(
                player,
                questId,
                List.of(new QuestGuidancePayload.EntityTarget(
                    scylla.getId(),
                    scylla.getUUID(),
                    scylla.getDisplayName().getString(),
                    objectiveText,
                    scylla.level().dimension().location().toString(),
                    pos.getX(),
                    pos.getY(),
                    pos.getZ(),
                    true,
                    false
                ))
            );
            return true;
        }
        // Clears the entity binding so a Scylla that has gone out of reach is no longer treated as
        // the target.
        QuestProgress.clearTargetEntityBinding(player, questId);
        QuestTarget fallback = AcropolisStage.RUNTIME.bossAnchor(player);
        // No live Scylla in reach: point at the boss anchor instead.
        QuestBlockTargetService.showWaypoints(
            player,
            questId,
            List.of(QuestBlockTargetService.Waypoint.objectiveMarker(
                SCYLLA_MARKER_ID,
                fallback,
                SCYLLA_MARKER_TEXTURE,
                SCYLLA_MARKER_COLOR,
                Component.translatable("message.megacataclysm.scylla.anchor")
            ))
        );
        return true;
    }

    /**
     * Credits a Clawdian death that no player was credited for to the player who owns the active
     * Clawdian quest in that entity's cell. Other entity types, or a Clawdian with no owner, are
     * ignored.
     */
    static void onUncreditedClawdianDeath(ServerLevel level, LivingEntity entity) {
        if (!AcropolisStage.CLAWDIAN_ENTITY.equals(
            BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
        )) {
            return;
        }
        ServerPlayer owner = AcropolisStage.RUNTIME.activeQuestOwnerForEntityInCell(
            level,
            entity,
            AcropolisStage.CLAWDIAN_QUEST
        );
        if (owner != null) {
            QuestService.onEntityKilled(owner, entity);
        }
    }

    /**
     * True if any of the five chapter quests is ACTIVE, or if the boss quest's field is active
     * whatever its status. The && binds tighter than ||, so the field check applies only to
     * BOSS_QUEST.
     */
    static boolean hasActiveChapterQuest(ServerPlayer player) {
        return List.of(
            AcropolisStage.LOCATION_QUEST,
            AcropolisStage.ENTRY_QUEST,
            AcropolisStage.CLAWDIAN_QUEST,
            AcropolisStage.AWAKEN_QUEST,
            AcropolisStage.BOSS_QUEST
        ).stream().anyMatch(id -> QuestProgress.status(player, id) == QuestStatus.ACTIVE
            || id.equals(AcropolisStage.BOSS_QUEST)
                && ActTwoQuestRuntimeState.isFieldActive(player, id));
    }

    /**
     * Does nothing unless releaseOwnedQuestBoss reports it released a Clawdian quest boss; such a
     * Clawdian is set back to NORMAL rank. Its health is then changed only if its base max health
     * is still the legacy 195. In that case the base becomes the type default and the health
     * fraction is kept. For example, 97.5 of 195 with a default of 80 becomes 40. Health is never
     * set below 1, so the change cannot kill it.
     */
    private static void normalizeRetiredClawdianProfile(LivingEntity entity) {
        if (!QuestTargetingService.releaseOwnedQuestBoss(entity, AcropolisStage.CLAWDIAN_QUEST)) {
            return;
        }
        BossRankService.assign(entity, BossRank.NORMAL);
        AttributeInstance maxHealth = entity.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null || Math.abs(maxHealth.getBaseValue() - LEGACY_PROFILE_MAX_HEALTH)
            > ATTRIBUTE_EPSILON) {
            return;
        }
        // Taken before setBaseValue changes getMaxHealth. A max of zero or less counts as full
        // health so there is no division by zero.
        float healthFraction = entity.getMaxHealth() <= 0.0F
            ? 1.0F
            : entity.getHealth() / entity.getMaxHealth();
        double nativeMaxHealth = nativeMaxHealth(entity);
        maxHealth.setBaseValue(nativeMaxHealth);
        entity.setHealth(Math.max(
            1.0F,
            Math.min(entity.getMaxHealth(), healthFraction * entity.getMaxHealth())
        ));
    }

    /**
     * Repairs a player whose boss quest went ACTIVE directly after the Clawdian quest without the
     * awakening step. If that step is not already active, it is activated as a continuation of the
     * Clawdian quest. After that, any Scylla in the cell is released, the boss quest target is
     * cleared, the boss quest is LOCKED, and awakening is tracked and synced.
     */
    private static void migrateLegacyDirectBossTransition(ServerPlayer player) {
        QuestStatus awakeningStatus = QuestProgress.status(player, AcropolisStage.AWAKEN_QUEST);
        QuestStatus bossStatus = QuestProgress.status(player, AcropolisStage.BOSS_QUEST);
        boolean combatFinished = ActTwoQuestRuntimeState.isCombatFinished(
            player,
            AcropolisStage.BOSS_QUEST
        );
        if (!AcropolisScyllaAwakeningPolicy.shouldRepairLegacyTransition(
            QuestProgress.everCompleted(player, AcropolisStage.CLAWDIAN_QUEST),
            awakeningStatus,
            bossStatus,
            combatFinished
        )) {
            return;
        }
        // If activation is refused or fails, the method logs and returns before the boss quest is
        // touched. The repair is then attempted again on the next tick.
        if (awakeningStatus != QuestStatus.ACTIVE) {
            QuestActivationIntent.InternalContinuation intent =
                new QuestActivationIntent.InternalContinuation(
                    AcropolisStage.AWAKEN_QUEST,
                    AcropolisStage.CLAWDIAN_QUEST
                );
            if (!QuestActivationAuthority.canActivate(player, intent)
                || !QuestActivationAuthority.activate(player, intent)) {
                MegaCataclysm.LOGGER.error(
                    "Could not activate Scylla awakening stage while repairing legacy quest for {}",
                    player.getGameProfile().getName()
                );
                return;
            }
        }
        for (LivingEntity scylla : AcropolisStage.RUNTIME.livingEntitiesInCell(
            player,
            AcropolisStage.BOSS_ENTITY
        )) {
            QuestTargetingService.releaseOwnedQuestBoss(scylla, AcropolisStage.BOSS_QUEST);
        }
        QuestTargetingService.clearQuestTarget(player, AcropolisStage.BOSS_QUEST);
        QuestProgress.setStatus(player, AcropolisStage.BOSS_QUEST, QuestStatus.LOCKED);
        QuestProgress.trackQuestIfUntracked(player, AcropolisStage.AWAKEN_QUEST);
        QuestService.syncAll(
            player,
            "@megacore.translate:message.megacataclysm.scylla.objective_repaired"
        );
        MegaCataclysm.LOGGER.info(
            "Repaired legacy direct Clawdian-to-Scylla transition for {}",
            player.getGameProfile().getName()
        );
    }

    /**
     * Builds a target from the Scylla's dimension and its block position at this moment.
     */
    private static QuestTarget liveScyllaTarget(LivingEntity scylla) {
        BlockPos pos = scylla.blockPosition();
        return new QuestTarget(scylla.level().dimension().location(), pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Stores and syncs only when the target differs from the stored one, so an unchanged position
     * causes no sync each tick. No stored target counts as different.
     */
    private static void setTarget(ServerPlayer player, ResourceLocation questId, QuestTarget target) {
        if (!target.equals(QuestProgress.target(player, questId).orElse(null))) {
            QuestProgress.setTarget(player, questId, target);
            QuestService.syncAll(player, "");
        }
    }

    /**
     * Reads MAX_HEALTH from the type's default attribute supplier, ignoring modifiers on the
     * entity. The cast holds because the entity is a LivingEntity.
     */
    private static double nativeMaxHealth(LivingEntity entity) {
        @SuppressWarnings("unchecked")
        EntityType<? extends LivingEntity> type = (EntityType<? extends LivingEntity>) entity.getType();
        return DefaultAttributes.getSupplier(type).getBaseValue(Attributes.MAX_HEALTH);
    }
}
