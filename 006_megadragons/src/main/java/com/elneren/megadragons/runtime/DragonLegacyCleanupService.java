/*
 * Runs save repairs for one player's dragon quests at each login and sends a single quest resync
 * with one notice if any repair changed something. onLogin calls the steps in a fixed order. The
 * orphaned-encounter check has no flag and runs on every login. The retreat report and egg report
 * steps are each guarded by their own flag in the player's persistent data, and so is guardian
 * quest removal. Each flag is set whether or not its step finds anything. The player's quest
 * progress, the world-level DragonWorldData and the party quest data are all changed in place.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.PartyQuestData;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestMigrationAuthority;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/// Removes guardian quests and repairs incompatible save states on login.
final class DragonLegacyCleanupService {
    /**
     * Flags are looked up by these exact strings, so renaming a key makes every player run that
     * step once more.
     */
    private static final String MIGRATION_KEY = "megadragons_guardian_branch_removed_v1";
    private static final String RETREAT_REPORT_MIGRATION_KEY = "megadragons_retreat_reports_v1";
    private static final String EGG_REPORT_MIGRATION_KEY = "megadragons_egg_reports_v2";
    /**
     * Raw NBT keys used to read the tracked quest id straight from the player's persistent data
     * rather than through a QuestProgress getter.
     */
    private static final String QUEST_PROGRESS_ROOT = "megacore:quest_progress";
    private static final String TRACKED_QUEST_ID = "tracked_quest_id";
    /**
     * Ids under the megadragons namespace. Set.of throws at class load if an id is listed twice.
     */
    private static final Set<ResourceLocation> REMOVED_GUARDIAN_QUESTS = Set.of(
        id("find_guardian_sanctuary"), id("inspect_guardian_sanctuary"),
        id("awaken_fire_clutch"), id("awaken_ice_clutch"), id("awaken_storm_clutch"));

    private DragonLegacyCleanupService() {}

    /**
     * Runs the egg restore before the guarded guardian removal. When several steps report true,
     * the notice follows a fixed priority: orphaned encounter, then retreat, then victory, then
     * guardians removed. For example, a login that restores a retreat report and also removes
     * guardian quests shows only retreat_recorded, with a single syncAll.
     */
    static void onLogin(ServerPlayer player) {
        boolean repairedOrphanedStaffEncounter = repairOrphanedStaffEncounter(player);
        boolean restoredRetreatReport = restoreSkippedRetreatReport(player);
        boolean removedGuardianState = false;
        boolean restoredEggReport = restoreLatestMissingEggReport(player);
        // The flag is written after removeGuardianState returns, whatever that result is, so a
        // player who never had guardian quests is also marked done.
        if (!player.getPersistentData().getBoolean(MIGRATION_KEY)) {
            removedGuardianState = removeGuardianState(player);
            player.getPersistentData().putBoolean(MIGRATION_KEY, true);
        }
        if (repairedOrphanedStaffEncounter || restoredRetreatReport || removedGuardianState
            || restoredEggReport) {
            String notice = repairedOrphanedStaffEncounter
                ? "@megacore.translate:message.megadragons.orphaned_encounter"
                : restoredRetreatReport
                    ? "@megacore.translate:message.megadragons.retreat_recorded"
                    : restoredEggReport
                        ? "@megacore.translate:message.megadragons.victory_recorded"
                        : "@megacore.translate:message.megadragons.guardians_removed";
            QuestService.syncAll(player, notice);
        }
    }

    /**
     * Resets the shared world encounter when the first dragon (index 0) is AT_LAIR but this player
     * holds none of that profile's four quests. The state is world-wide, so one such player's
     * login resets it for everyone. Returns true only when the reset happened.
     */
    private static boolean repairOrphanedStaffEncounter(ServerPlayer player) {
        DragonWorldData data = DragonWorldData.get(player.serverLevel());
        DragonEncounterProfile profile = data.currentProfile();
        if (profile == null || data.currentDragonIndex() != 0
            || data.phase() != DragonEncounterPhase.AT_LAIR
            || QuestProgress.hasQuest(player, profile.appearanceQuest())
            || QuestProgress.hasQuest(player, profile.lairQuest())
            || QuestProgress.hasQuest(player, profile.defeatQuest())
            || QuestProgress.hasQuest(player, profile.recoveryQuest())) {
            return false;
        }
        data.resetOrphanedStaffEncounter();
        return true;
    }

    private static boolean restoreSkippedRetreatReport(ServerPlayer player) {
        // The flag is set before any condition is checked, so the step runs at most once per
        // player even when the checks fail or activation is refused.
        if (player.getPersistentData().getBoolean(RETREAT_REPORT_MIGRATION_KEY)) return false;
        player.getPersistentData().putBoolean(RETREAT_REPORT_MIGRATION_KEY, true);
        DragonWorldData data = DragonWorldData.get(player.serverLevel());
        DragonEncounterProfile profile = data.currentProfile();
        // Matches the stuck case: appearance completed without a prepared turn-in, while the lair
        // quest is already ACTIVE with zero progress. Any other state is left alone.
        if (profile == null || data.phase() != DragonEncounterPhase.AT_LAIR
            || QuestProgress.status(player, profile.appearanceQuest()) != QuestStatus.COMPLETED
            || QuestProgress.turnInPrepared(player, profile.appearanceQuest())
            || QuestProgress.status(player, profile.lairQuest()) != QuestStatus.ACTIVE
            || QuestProgress.current(player, profile.lairQuest()) > 0) return false;
        // Nothing has been changed yet at this point, so a refused activation can simply return
        // false.
        if (!QuestActivationAuthority.activate(player, new QuestActivationIntent.Migration(
            profile.appearanceQuest(), QuestMigrationAuthority.RESTORE_SKIPPED_RETREAT_REPORT)))
            return false;
        // Order matters. The lair quest is dropped first, then the appearance quest is set to
        // progress 1 and marked ready to turn in. It is tracked only if the player is tracking
        // nothing.
        QuestProgress.removeQuest(player, profile.lairQuest());
        QuestProgress.setCurrent(player, profile.appearanceQuest(), 1);
        QuestProgress.setTurnInPrepared(player, profile.appearanceQuest());
        QuestProgress.trackQuestIfUntracked(player, profile.appearanceQuest());
        return true;
    }

    /**
     * Reports a change if the player held any listed quest or was tracking one. The listed ids are
     * still removed from both the player and the party data even when the player held none.
     */
    private static boolean removeGuardianState(ServerPlayer player) {
        boolean removed = QuestProgress.questIds(player).stream().anyMatch(REMOVED_GUARDIAN_QUESTS::contains);
        PartyQuestData partyData = PartyQuestData.get(player.serverLevel());
        for (ResourceLocation questId : REMOVED_GUARDIAN_QUESTS) {
            QuestProgress.removeQuest(player, questId);
            partyData.removeQuest(PartyContext.partyId(player), questId);
        }
        // getCompound gives an empty tag when the root is absent. A missing or malformed id makes
        // tryParse return null, so the tracked quest is only cleared for a listed guardian id.
        CompoundTag progressRoot = player.getPersistentData().getCompound(QUEST_PROGRESS_ROOT);
        ResourceLocation rawTracked = ResourceLocation.tryParse(progressRoot.getString(TRACKED_QUEST_ID));
        if (rawTracked != null && REMOVED_GUARDIAN_QUESTS.contains(rawTracked)) {
            QuestProgress.setTrackedQuest(player, null);
            removed = true;
        }
        return removed;
    }

    /**
     * Uses currentDragonIndex as the number of dragons defeated and looks up the profile one below
     * it. For example, an index of 2 checks profile 1.
     */
    private static boolean restoreLatestMissingEggReport(ServerPlayer player) {
        if (player.getPersistentData().getBoolean(EGG_REPORT_MIGRATION_KEY)) return false;
        player.getPersistentData().putBoolean(EGG_REPORT_MIGRATION_KEY, true);
        int defeatedCount = DragonWorldData.get(player.serverLevel()).currentDragonIndex();
        DragonEncounterProfile defeated = DragonEncounterProfile.atIndex(defeatedCount - 1);
        // Restores only when that dragon's defeat quest is COMPLETED and the player has not yet
        // received any quest of the next profile. The result of restoreRecoveryAfterLegacyDefeat
        // decides the return value.
        if (defeated == null || QuestProgress.status(player, defeated.defeatQuest()) != QuestStatus.COMPLETED
            || successorAlreadyStarted(player, defeatedCount)) return false;
        return DragonCompanionService.restoreRecoveryAfterLegacyDefeat(player, defeated);
    }

    /**
     * With no profile at successorIndex this returns false, so after the last dragon the restore
     * is not blocked.
     */
    private static boolean successorAlreadyStarted(ServerPlayer player, int successorIndex) {
        DragonEncounterProfile successor = DragonEncounterProfile.atIndex(successorIndex);
        return successor != null && (QuestProgress.hasQuest(player, successor.appearanceQuest())
            || QuestProgress.hasQuest(player, successor.lairQuest())
            || QuestProgress.hasQuest(player, successor.defeatQuest())
            || QuestProgress.hasQuest(player, successor.recoveryQuest()));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megadragons", path);
    }
}
