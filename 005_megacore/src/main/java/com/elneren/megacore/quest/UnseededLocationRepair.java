/*
 * Reviews each repository quest whose overworld location comes from a spawn-anchored structure
 * search with a fallback structure, where the authored site has no overland approach, and undoes a
 * stuck placement failure for it. repairSafeFailure makes the world-wide decision once per quest
 * and stores it in WorldQuestTargetData. After that, each lifecycle owner gets at most one
 * restore, gated by canRestore, which reactivates the quest and requests planning again.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationQuestReferences;
import com.elneren.megacore.location.LocationKey;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

final class UnseededLocationRepair {
    private UnseededLocationRepair() {}

    /**
     * Runs for one player but writes world-wide repair state, so the first caller decides the
     * repair for every eligible quest; a translatable message key is returned only when this
     * player had at least one quest reactivated.
     */
    static String repair(ServerPlayer player) {
        ServerLevel level = player.getServer().overworld();
        WorldQuestTargetData data = WorldQuestTargetData.get(level);
        int restored = 0;
        for (QuestDefinition quest : QuestRepository.all()) {
            QuestLocationDefinition location = quest.location();
            ResourceLocation siteId = AuthoredLocationQuestReferences.definitionId(quest).orElse(null);
            if (location == null
                    || location.structureTag() == null
                    || location.fallbackStructure() == null
                    || !location.searchFromWorldSpawn()
                    || !location.dimension().equals(Level.OVERWORLD.location())
                    || siteId == null
                    || AuthoredLocationCatalog.require(siteId).hasOverlandApproach()) {
                continue;
            }
            String safeKey = QuestLocationWorkQueue.placementFailureKey(
                    Level.OVERWORLD, quest.id(), new java.util.UUID(0L, 0L));
            // State 0 means the quest was never evaluated; evaluation records 1 or 2, so this
            // block runs at most once per quest per world.
            if (data.unseededRepairState(quest.id()) == 0) {
                boolean repaired = repairSafeFailure(data, quest.id(), safeKey,
                                QuestLocationWorkQueue.authoredPlacementFailureKey(siteId),
                                AuthoredLocationAuthority.record(level.getServer(), LocationKey.worldSingleton(siteId)).isPresent(),
                                WorldQuestLocationPlanning.target(level, quest.id()).isPresent());
                if (repaired) {
                    MegaCore.LOGGER.warn("Repaired legacy unseeded location preflight for {} ({})", quest.id(), siteId);
                }
            }
            UUID owner = QuestProgress.lifecycleOwner(player, quest.id());
            // Only a quest whose evaluation found a repair (state 2) is restored, and each owner
            // is handled once.
            if (data.unseededRepairState(quest.id()) != 2 || data.unseededRepairConsumed(quest.id(), owner)) {
                continue;
            }
            boolean restore = canRestore(QuestProgress.hasRetainedLifecycle(player, quest.id()),
                    QuestProgress.status(player, quest.id()),
                    QuestProgress.current(player, quest.id()),
                    QuestProgress.everCompleted(player, quest.id()),
                    QuestService.prerequisiteSatisfied(player, quest));
            // A refused owner is marked consumed, so the check is not rerun even if their progress
            // later becomes restorable.
            if (!restore) {
                data.consumeUnseededRepair(quest.id(), owner);
                continue;
            }
            // If activation fails, the owner stays unconsumed and the next call retries.
            if (QuestActivationAuthority.activate(player, new QuestActivationIntent.Migration(
                    quest.id(), QuestMigrationAuthority.UNSEEDED_LOCATION_REPAIR))) {
                data.consumeUnseededRepair(quest.id(), owner);
                WorldQuestLocationPlanning.request(level, quest.id());
                restored++;
                MegaCore.LOGGER.warn("Restored accepted quest {} after legacy preflight failure for {}",
                        quest.id(), player.getGameProfile().getName());
            }
        }
        return restored == 0 ? "" : "@megacore.translate:message.megacore.quest_repair.site_restored";
    }

    /**
     * Repairs only when all conditions hold: terminal failure with at least three safe failures,
     * no authority record, no planned target, and a non-terminal physical key. For example, a
     * terminal status with 2 safe failures records state 1 and returns false.
     */
    static boolean repairSafeFailure(WorldQuestTargetData data, ResourceLocation quest, String safeKey,
            String physicalKey, boolean authorityExists, boolean targetExists) {
        if (data.unseededRepairState(quest) != 0) {
            return false;
        }
        PlacementFailureLedger.FailureStatus failure = data.placementFailureStatus(safeKey);
        boolean repair = failure.terminal()
                && failure.safeFailures() >= 3
                && !authorityExists
                && !targetExists
                && !data.placementFailureStatus(physicalKey).terminal();
        // The outcome is recorded either way, which makes the evaluation one-shot.
        data.recordUnseededRepair(quest, repair);
        if (repair) {
            data.clearPlacementFailures(safeKey);
        }
        return repair;
    }

    /**
     * Restores only a quest the player still holds a lifecycle for, locked with zero progress,
     * never completed, and with its prerequisite met.
     */
    static boolean canRestore(boolean retained, QuestStatus status, int current, boolean completed,
            boolean prerequisite) {
        return retained && status == QuestStatus.LOCKED && current == 0 && !completed && prerequisite;
    }

}
