/*
 * Runs the Sunken City ritual chain for each player tick. It first converts progress from the
 * older single boss quest into the split ritual quests and repairs stale tracking. It then pulls
 * the player straight into the fight if a boss is already alive, and otherwise keeps the altar
 * marker in step with the altar and awaken quests. External triggers fire when the player reaches
 * the altar or the boss is alive. The altar position comes from the instance runtime's boss anchor
 * and is null until that runtime reports ready, so every altar step does nothing before then.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestCompletionIntent;
import com.elneren.megacore.quest.QuestCompletionResult;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestMigrationAuthority;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class SunkenCityRitualQuestService {
    /**
     * This is 5 squared, so arrival counts within 5 blocks of the altar's centre. It is compared
     * against distanceToSqr, which avoids a square root.
     */
    private static final double ALTAR_ARRIVAL_RADIUS_SQUARED = 25.0D;
    private static final ResourceLocation ALTAR_ICON = ResourceLocation.parse("cataclysm:textures/item/abyssal_sacrifice.png");
    private static final int ALTAR_COLOR = 0xFF37B9CF;

    private SunkenCityRitualQuestService() {
    }

    /**
     * Returns false without touching the display when no altar target exists yet. The "use
     * sacrifice" objective text is chosen only for the awaken quest; any other quest id gets the
     * find-altar text.
     */
    static boolean refreshWorldTarget(ServerPlayer player, ResourceLocation questId) {
        QuestTarget altar = altarTarget(player);
        if (altar == null) {
            return false;
        }
        boolean awaitingRitual = SunkenCityStage.AWAKEN_QUEST.equals(questId);

        QuestBlockTargetService.showExpectedBlock(
                player,
                questId,
                altar,
                SunkenCityStage.ALTAR,
                2,
                2,
                ALTAR_ICON,
                ALTAR_COLOR,
                "@megacore.translate:target.megacataclysm.altar_of_abyss",
                awaitingRitual
                        ? "@megacore.translate:objective.megacataclysm.use_abyssal_sacrifice"
                        : "@megacore.translate:objective.megacataclysm.find_altar"
        );
        return true;
    }

    /**
     * Migration and tracking repair run first so the status checks below see the already-converted
     * quest set. If a living boss was just recovered into the boss quest, the ritual handling is
     * skipped for this tick. Each branch clears its marker when its quest is not active, so no
     * marker is left over from a finished stage.
     */
    static void tick(ServerPlayer player) {
        migrateLegacyCompositeQuest(player);
        repairTrackedQuestAfterPartyMigration(player);
        if (recoverAlreadyAwakenedBoss(player)) {
            return;
        }

        if (QuestProgress.status(player, SunkenCityStage.ALTAR_QUEST) == QuestStatus.ACTIVE) {
            maintainAltarTarget(player, SunkenCityStage.ALTAR_QUEST);
            completeAltarArrival(player);
        } else {
            QuestBlockTargetService.clear(player, SunkenCityStage.ALTAR_QUEST);
        }

        if (QuestProgress.status(player, SunkenCityStage.AWAKEN_QUEST) == QuestStatus.ACTIVE) {
            maintainAltarTarget(player, SunkenCityStage.AWAKEN_QUEST);
            // The awakening trigger is attempted only while a living boss exists. The boss is
            // bound only when onExternalTrigger reports that the trigger was accepted.
            if (SunkenCityStage.RUNTIME.hasLivingBoss(player)
                    && QuestService.onExternalTrigger(player, SunkenCityStage.LEVIATHAN_AWAKENED_TRIGGER)) {
                SunkenCityStage.RUNTIME.bindBossIfReady(player);
            }
        } else {
            QuestBlockTargetService.clear(player, SunkenCityStage.AWAKEN_QUEST);
        }
    }

    /**
     * Handles a native boss joining a level by finding the player whose awaken quest is active for
     * that boss. If there is no such owner, the boss is not tied to this quest and nothing
     * happens. A log line is written only when the trigger is accepted.
     */
    static void onNativeBossJoin(ServerLevel level, LivingEntity boss) {
        ServerPlayer owner = SunkenCityStage.RUNTIME.activeQuestOwnerForBoss(
                level,
                boss,
                SunkenCityStage.AWAKEN_QUEST
        );
        if (owner == null) {
            return;
        }

        if (QuestService.onExternalTrigger(owner, SunkenCityStage.LEVIATHAN_AWAKENED_TRIGGER)) {
            MegaCataclysm.LOGGER.info(
                    "Completed the native Leviathan awakening step for {} from boss {}",
                    owner.getGameProfile().getName(),
                    boss.getUUID()
            );
        }
    }

    /**
     * True if any chapter stage is in progress. That covers the location or entry quest being
     * active, the boss quest being field-active in ActTwoQuestRuntimeState, or any of the five
     * ritual quests being active.
     */
    static boolean hasActiveChapterQuest(ServerPlayer player) {
        return QuestProgress.status(player, SunkenCityStage.LOCATION_QUEST) == QuestStatus.ACTIVE
                || QuestProgress.status(player, SunkenCityStage.ENTRY_QUEST) == QuestStatus.ACTIVE
                || ActTwoQuestRuntimeState.isFieldActive(player, SunkenCityStage.BOSS_QUEST)
                || SunkenCityStage.RITUAL_QUESTS.stream()
                        .anyMatch(id -> QuestProgress.status(player, id) == QuestStatus.ACTIVE);
    }

    /**
     * Passes four gates in order: the player is in the instance dimension with a ready runtime, an
     * altar target exists, the block there really is the altar by registry id, and the player is
     * within the radius. Example: with the altar at (10, 60, 10), its centre is (10.5, 60.5,
     * 10.5). A player at (13.5, 60.5, 14.5) gives 9 + 16 = 25, which is not above 25, so the
     * trigger fires.
     */
    private static void completeAltarArrival(ServerPlayer player) {
        if (!player.level().dimension().equals(SunkenCityStage.INSTANCE_DIMENSION)
                || !SunkenCityStage.RUNTIME.isReady(player)) {
            return;
        }

        QuestTarget target = altarTarget(player);
        if (target == null) {
            return;
        }

        BlockPos altar = new BlockPos(target.x(), target.y(), target.z());
        ResourceLocation actualBlock = BuiltInRegistries.BLOCK.getKey(player.serverLevel().getBlockState(altar).getBlock());
        if (!SunkenCityStage.ALTAR.equals(actualBlock)) {
            return;
        }
        if (player.position().distanceToSqr(Vec3.atCenterOf(altar)) > ALTAR_ARRIVAL_RADIUS_SQUARED) {
            return;
        }
        QuestService.onExternalTrigger(player, SunkenCityStage.ALTAR_REACHED_TRIGGER);
    }

    /**
     * The stored target is written only when it differs from the derived one, so an unchanged
     * altar is not rewritten every tick. The display is refreshed either way.
     */
    private static void maintainAltarTarget(ServerPlayer player, ResourceLocation questId) {
        QuestTarget altar = altarTarget(player);
        if (altar == null) {
            QuestBlockTargetService.clear(player, questId);
            return;
        }
        if (!altar.equals(QuestProgress.target(player, questId).orElse(null))) {
            QuestProgress.setTarget(player, questId, altar);
        }
        refreshWorldTarget(player, questId);
    }

    /**
     * Same dimension, x and z as the boss anchor, but 3 blocks lower. For example, anchor (100,
     * 40, -20) gives altar (100, 37, -20).
     */
    private static @Nullable QuestTarget altarTarget(ServerPlayer player) {
        if (!SunkenCityStage.RUNTIME.isReady(player)) {
            return null;
        }
        QuestTarget boss = SunkenCityStage.RUNTIME.bossAnchor(player);
        return new QuestTarget(boss.dimension(), boss.x(), boss.y() - 3, boss.z());
    }

    /**
     * Runs only when the entry quest is completed, no athame quest exists yet and the legacy boss
     * quest is still held.
     */
    private static void migrateLegacyCompositeQuest(ServerPlayer player) {
        if (QuestProgress.status(player, SunkenCityStage.ENTRY_QUEST) != QuestStatus.COMPLETED
                || QuestProgress.hasQuest(player, SunkenCityStage.ATHAME_QUEST)
                || !QuestProgress.hasQuest(player, SunkenCityStage.BOSS_QUEST)) {
            return;
        }

        QuestStatus legacyStatus = QuestProgress.status(player, SunkenCityStage.BOSS_QUEST);
        // If the legacy fight already finished, all five ritual quests are completed. The notice
        // then depends on whether the legacy quest was completed or only its combat finished.
        if (ActTwoQuestRuntimeState.isCombatFinished(player, SunkenCityStage.BOSS_QUEST)) {
            SunkenCityStage.RITUAL_QUESTS.forEach(id -> reconcileMigrationCompletion(player, id));
            syncParty(player, legacyStatus == QuestStatus.COMPLETED
                    ? "@megacore.translate:message.megacataclysm.leviathan.completed_moved"
                    : "@megacore.translate:message.megacataclysm.leviathan.victory_kept");
            MegaCataclysm.LOGGER.info(
                    "Migrated completed legacy composite Leviathan quest for {}",
                    player.getGameProfile().getName()
            );
            return;
        }
        if (legacyStatus != QuestStatus.ACTIVE) {
            return;
        }

        // The sacrifice check covers every online party member, or just this player when
        // PartyContext reports nobody online.
        boolean bossAlreadyExists = SunkenCityStage.RUNTIME.hasLivingBoss(player);
        boolean sacrificeAlreadyCrafted = onlinePartyMembers(player).stream()
                .anyMatch(SunkenCityRitualQuestService::hasRitualItem);
        // With a living boss, every ritual stage is completed and the boss quest is re-activated
        // under migration authority. With a crafted sacrifice, the first three stages are
        // completed and the altar quest starts. Otherwise the chain restarts at the athame quest.
        // Each path returns before its removal, tracking and sync steps if activation is denied.
        if (bossAlreadyExists) {
            SunkenCityStage.RITUAL_QUESTS.forEach(id -> reconcileMigrationCompletion(player, id));
            if (!activateLegacyBoss(player)) {
                return;
            }
            QuestProgress.trackQuestIfUntracked(player, SunkenCityStage.BOSS_QUEST);
            SunkenCityStage.RUNTIME.bindBossIfReady(player);
            syncParty(player, "@megacore.translate:message.megacataclysm.leviathan.spawned_moved");
        } else if (sacrificeAlreadyCrafted) {
            reconcileMigrationCompletion(player, SunkenCityStage.ATHAME_QUEST);
            reconcileMigrationCompletion(player, SunkenCityStage.CORAL_QUEST);
            reconcileMigrationCompletion(player, SunkenCityStage.SACRIFICE_QUEST);
            if (!activateInternal(player, SunkenCityStage.ALTAR_QUEST)) {
                return;
            }
            QuestProgress.removeQuest(player, SunkenCityStage.BOSS_QUEST);
            QuestProgress.trackQuestIfUntracked(player, SunkenCityStage.ALTAR_QUEST);
            maintainAltarTarget(player, SunkenCityStage.ALTAR_QUEST);
            syncParty(player, "@megacore.translate:message.megacataclysm.leviathan.sacrifice_kept");
        } else {
            if (!activateInternal(player, SunkenCityStage.ATHAME_QUEST)) {
                return;
            }
            QuestProgress.removeQuest(player, SunkenCityStage.BOSS_QUEST);
            QuestProgress.trackQuestIfUntracked(player, SunkenCityStage.ATHAME_QUEST);
            syncParty(player, "@megacore.translate:message.megacataclysm.leviathan.athame_first");
        }
        MegaCataclysm.LOGGER.info(
                "Migrated active legacy composite Leviathan quest for {} (boss={}, sacrifice={})",
                player.getGameProfile().getName(), bossAlreadyExists, sacrificeAlreadyCrafted
        );
    }

    /**
     * Returns true once it has moved the player into the boss fight. It applies only when a boss
     * is alive, the boss quest is neither field-active nor combat-finished, and at least one
     * ritual quest is held. All ritual stages are completed, the boss quest is activated and its
     * current progress is reset to 0.
     */
    private static boolean recoverAlreadyAwakenedBoss(ServerPlayer player) {
        if (!SunkenCityStage.RUNTIME.hasLivingBoss(player)
                || ActTwoQuestRuntimeState.isFieldActive(player, SunkenCityStage.BOSS_QUEST)
                || ActTwoQuestRuntimeState.isCombatFinished(player, SunkenCityStage.BOSS_QUEST)
                || SunkenCityStage.RITUAL_QUESTS.stream().noneMatch(id -> QuestProgress.hasQuest(player, id))) {
            return false;
        }

        SunkenCityStage.RITUAL_QUESTS.forEach(id -> reconcileMigrationCompletion(player, id));
        if (!activateLegacyBoss(player)) {
            return false;
        }
        QuestProgress.setCurrent(player, SunkenCityStage.BOSS_QUEST, 0);
        QuestProgress.trackQuestIfUntracked(player, SunkenCityStage.BOSS_QUEST);
        SunkenCityStage.RUNTIME.bindBossIfReady(player);
        syncParty(player, "@megacore.translate:message.megacataclysm.leviathan.combat_activated");
        return true;
    }

    /**
     * Grants the quest through its prerequisite continuation if the player lacks it, then
     * completes it under migration authority. A denied activation or a non-terminal completion
     * result throws IllegalStateException, which propagates out of tick.
     */
    private static void reconcileMigrationCompletion(ServerPlayer player, ResourceLocation questId) {
        if (!QuestProgress.hasQuest(player, questId) && !activateInternal(player, questId)) {
            throw new IllegalStateException("Activation authority denied Sunken City migration stage " + questId);
        }
        QuestCompletionResult result = QuestService.completeQuest(
                player,
                new QuestCompletionIntent.Migration(
                        questId,
                        QuestMigrationAuthority.SUNKEN_CITY_LEGACY_COMPOSITE
                )
        );
        if (!result.terminal()) {
            throw new IllegalStateException(
                    "Completion authority denied Sunken City migration stage " + questId + ": " + result
            );
        }
    }

    /**
     * Returns false when the repository has no definition or the definition has no prerequisite.
     * Otherwise it asks the activation authority for an internal continuation from that
     * prerequisite.
     */
    private static boolean activateInternal(ServerPlayer player, ResourceLocation questId) {
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        return definition != null
                && definition.prerequisite() != null
                && QuestActivationAuthority.activate(
                        player,
                        new QuestActivationIntent.InternalContinuation(questId, definition.prerequisite())
                );
    }

    private static boolean activateLegacyBoss(ServerPlayer player) {
        return QuestActivationAuthority.activate(
                player,
                new QuestActivationIntent.Migration(
                        SunkenCityStage.BOSS_QUEST,
                        QuestMigrationAuthority.SUNKEN_CITY_LEGACY_COMPOSITE
                )
        );
    }

    /**
     * Acts only when the tracked quest is the boss quest but the player no longer holds it, as
     * after migration removes it. Tracking moves to the first active ritual quest in list order,
     * or is cleared if none is active. Both paths sync with an empty notice.
     */
    private static void repairTrackedQuestAfterPartyMigration(ServerPlayer player) {
        ResourceLocation tracked = QuestProgress.trackedQuestId(player);
        if (!SunkenCityStage.BOSS_QUEST.equals(tracked)
                || QuestProgress.hasQuest(player, SunkenCityStage.BOSS_QUEST)) {
            return;
        }
        for (ResourceLocation questId : SunkenCityStage.RITUAL_QUESTS) {
            if (QuestProgress.status(player, questId) == QuestStatus.ACTIVE) {
                QuestProgress.trackQuestIfUntracked(player, questId);
                QuestService.syncAll(player, "");
                return;
            }
        }
        QuestProgress.setTrackedQuest(player, null);
        QuestService.syncAll(player, "");
    }

    /**
     * Scans every slot up to the container size and matches by item registry id, skipping empty
     * stacks.
     */
    private static boolean hasRitualItem(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && SunkenCityStage.RITUAL_ITEM.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * PartyContext is queried with the server, not the player. An empty result falls back to a
     * one-element list holding just this player.
     */
    private static List<ServerPlayer> onlinePartyMembers(ServerPlayer player) {
        List<ServerPlayer> members = PartyContext.onlineMembers(player.getServer());
        return members.isEmpty() ? List.of(player) : members;
    }

    /**
     * Each member's tracking is repaired before syncing, because migration may have removed a boss
     * quest they were tracking. Only the actor receives the notice; the others get an empty
     * string.
     */
    private static void syncParty(ServerPlayer actor, String notice) {
        for (ServerPlayer member : onlinePartyMembers(actor)) {
            repairTrackedQuestAfterPartyMigration(member);
            QuestService.syncAll(member, member == actor ? notice : "");
        }
    }
}
