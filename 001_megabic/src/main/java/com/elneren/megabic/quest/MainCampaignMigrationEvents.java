/*
 * On each server-side player login, retired quests are removed from the player's quest progress
 * and a set of one-time migrations runs, each guarded by a boolean flag in the player's
 * "PlayerPersisted" tag. The tracked quest and every gated decision are read before any removal,
 * so redirects depend on what the player had when they logged in. After removal the flags are
 * persisted. If anything changed, the quest service is re-initialised, tracking moves to a
 * replacement main quest or back to the first quest, and one chat message explains the change.
 */
package com.elneren.megabic.quest;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRewardChestService;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTargetingService;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class MainCampaignMigrationEvents {
    /**
     * Each key names a boolean in "PlayerPersisted"; once it is true, the matching one-time step
     * (affected check, tracking redirect or first-quest repair) is skipped on later logins.
     */
    private static final String SIR_QUEST_REMOVAL_MIGRATION_KEY = "megabic.sir_quest_removal_v1";
    private static final String FORGE_QUEST_REMOVAL_MIGRATION_KEY = "megabic.forge_quest_removal_v2";
    private static final String FIRST_WATCH_AUTO_TRACKING_KEY = "megabic.first_watch_auto_tracking_v1";
    private static final ResourceLocation FIRST_WATCH_QUEST = megacore("first_corruption");
    private static final ResourceLocation LIFESTEALER_CRYPT_QUEST =
            megabic("missing_watch_17_lifestealer_crypt");

    // Retired nightmare main quests.
    private static final List<ResourceLocation> REMOVED_NIGHTMARE_MAIN_QUESTS = List.of(
            megacore("missing_watch_07_nightmare_trail"),
            megacore("missing_watch_08_nightmare_stalker"));

    /**
     * Unlike the flag keys, none of these lists is gated: removeLegacyQuests runs for every list
     * on every login, so a quest that reappears is removed again.
     */
    private static final List<ResourceLocation> REMOVED_SIR_MAIN_GATES = List.of(
            megabic("missing_watch_forge_after_sir_pumpkinhead"));

    // Removed Sir Pumpkinhead and Manor side quests.
    private static final List<ResourceLocation> REMOVED_SIR_SIDE_QUESTS = List.of(
            megabic("missing_watch_15_pumpkin_manor"),
            megabic("missing_watch_15_enter_manor_rift"),
            megabic("missing_watch_16_sir_pumpkinhead"));

    // Retired forge quests, including the generated cataclysm forge.
    private static final List<ResourceLocation> REMOVED_FORGE_QUESTS = List.of(
            megabic("missing_watch_forge_after_gatekeeper"),
            megabic("missing_watch_forge_after_summoner"),
            megabic("missing_watch_forge_after_mother_spider"),
            megabic("missing_watch_forge_after_dire_hound"),
            megabic("missing_watch_forge_after_missioner"),
            megabic("missing_watch_forge_after_lifestealer"),
            megabic("missing_watch_forge_after_lord_pumpkinhead"),
            megacataclysm("act2_01_forge"));

    // Main quest to track in place of each removed forge quest.
    private static final Map<ResourceLocation, ResourceLocation> REMOVED_FORGE_TO_DIRECT_MAIN = Map.ofEntries(
            Map.entry(megabic("missing_watch_forge_after_gatekeeper"), megacore("missing_watch_04_dark_trail")),
            Map.entry(megabic("missing_watch_forge_after_summoner"), megacore("missing_watch_09_infested_farm")),
            Map.entry(megabic("missing_watch_forge_after_mother_spider"), megacore("missing_watch_11_hound_mound")),
            Map.entry(megabic("missing_watch_forge_after_dire_hound"), megacore("missing_watch_13_defiled_firewell")),
            Map.entry(megabic("missing_watch_forge_after_missioner"), LIFESTEALER_CRYPT_QUEST),
            Map.entry(megabic("missing_watch_forge_after_lifestealer"), megabic("missing_watch_19_harvest_citadel")),
            Map.entry(megabic("missing_watch_forge_after_lord_pumpkinhead"),
                    megacataclysm("act2_01_find_soul_forge_rift")));

    /**
     * Static-only holder; never instantiated.
     */
    private MainCampaignMigrationEvents() {
    }

    /**
     * Each call adds another login listener, so this should run once during setup.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(MainCampaignMigrationEvents::onPlayerLoggedIn);
    }

    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Non-server players, such as client-side entities, are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag root = player.getPersistentData();
        // When the key is absent, getCompound hands back a fresh empty tag that is not attached to
        // root; the put further down stores it back.
        CompoundTag persisted = root.getCompound("PlayerPersisted");
        boolean firstSirQuestRemoval = !persisted.getBoolean(SIR_QUEST_REMOVAL_MIGRATION_KEY);
        boolean firstForgeQuestRemoval = !persisted.getBoolean(FORGE_QUEST_REMOVAL_MIGRATION_KEY);
        boolean firstWatchAutoTrackingMigration =
                !persisted.getBoolean(FIRST_WATCH_AUTO_TRACKING_KEY);
        // Only on the first run of this migration, and only when the first quest is ACTIVE but
        // nothing is tracked, is tracking repaired later.
        boolean repairUntrackedFirstWatch = firstWatchAutoTrackingMigration
                && QuestProgress.status(player, FIRST_WATCH_QUEST) == QuestStatus.ACTIVE
                && QuestProgress.trackedQuestId(player) == null;
        // Captured before the removals so that redirect choices reflect the quest the player was
        // tracking on login.
        ResourceLocation trackedBeforeMigration = QuestProgress.trackedQuestId(player);
        boolean redirectRemovedSirTracking = firstSirQuestRemoval
                && trackedBeforeMigration != null
                && REMOVED_SIR_SIDE_QUESTS.contains(trackedBeforeMigration);
        // True on the first run if the player holds any of the Sir side quests; it forces the
        // reinitialisation and message even if removal had already happened.
        boolean sirQuestRemovalAffected = firstSirQuestRemoval && REMOVED_SIR_SIDE_QUESTS.stream()
                .anyMatch(questId -> QuestProgress.hasQuest(player, questId));
        // The map lookup gives null for any tracked quest without a mapping. Example: on the first
        // run, with tracked missing_watch_forge_after_summoner, this yields
        // megacore:missing_watch_09_infested_farm.
        ResourceLocation directMainTracking = firstForgeQuestRemoval && trackedBeforeMigration != null
                ? REMOVED_FORGE_TO_DIRECT_MAIN.get(trackedBeforeMigration)
                : null;
        boolean forgeQuestRemovalAffected = firstForgeQuestRemoval && REMOVED_FORGE_QUESTS.stream()
                .anyMatch(questId -> QuestProgress.hasQuest(player, questId));

        // Each call returns true only if it removed at least one quest held by the player.
        boolean nightmareChanged = removeLegacyQuests(player, REMOVED_NIGHTMARE_MAIN_QUESTS);
        boolean sirRouteChanged = removeLegacyQuests(player, REMOVED_SIR_MAIN_GATES);
        boolean sirSideQuestsChanged = removeLegacyQuests(player, REMOVED_SIR_SIDE_QUESTS);
        boolean forgeQuestsChanged = removeLegacyQuests(player, REMOVED_FORGE_QUESTS);
        if (firstSirQuestRemoval) {
            persisted.putBoolean(SIR_QUEST_REMOVAL_MIGRATION_KEY, true);
        }
        if (firstForgeQuestRemoval) {
            persisted.putBoolean(FORGE_QUEST_REMOVAL_MIGRATION_KEY, true);
        }
        if (firstWatchAutoTrackingMigration) {
            persisted.putBoolean(FIRST_WATCH_AUTO_TRACKING_KEY, true);
        }
        // Writes the flags back; without this, a newly created "PlayerPersisted" tag would be lost
        // and the migrations would repeat.
        root.put("PlayerPersisted", persisted);

        // Nothing removed, redirected or repaired: skip reinitialisation, tracking changes and the
        // message.
        if (!nightmareChanged && !sirRouteChanged && !sirSideQuestsChanged
                && !sirQuestRemovalAffected
                && !forgeQuestsChanged && !forgeQuestRemovalAffected
                && !repairUntrackedFirstWatch && !redirectRemovedSirTracking) {
            return;
        }

        // The stale tracked id is cleared before reinitialisation only when a replacement will be
        // offered.
        if (redirectRemovedSirTracking || directMainTracking != null) {
            QuestProgress.setTrackedQuest(player, null);
        }
        QuestService.initializePlayer(player);
        // A forge mapping takes precedence over the Sir redirect. Example: tracked
        // missing_watch_15_pumpkin_manor with no forge mapping gives LIFESTEALER_CRYPT_QUEST.
        ResourceLocation preferredTracking = directMainTracking != null
                ? directMainTracking
                : redirectRemovedSirTracking ? LIFESTEALER_CRYPT_QUEST : null;
        // The replacement is tracked only if it is ACTIVE after initialisation; otherwise the
        // first-quest repair, when pending, applies instead.
        if (preferredTracking != null
                && QuestProgress.status(player, preferredTracking) == QuestStatus.ACTIVE) {
            QuestProgress.setTrackedQuest(player, preferredTracking);
            // Tracking was set directly on QuestProgress, so the player is synced explicitly here;
            // the repair branch goes through QuestService.setTrackedQuest instead.
            QuestService.syncAll(player, "");
        } else if (repairUntrackedFirstWatch) {
            QuestService.setTrackedQuest(player, FIRST_WATCH_QUEST);
        }
        // Only quest removals trigger a message, not a tracking repair. Key precedence: Sir side
        // quests, then forge, then the Sir gate, else nightmare. Example: nightmare and forge
        // quests both removed gives power_optional.
        if (nightmareChanged || sirRouteChanged || sirSideQuestsChanged || sirQuestRemovalAffected
                || forgeQuestsChanged || forgeQuestRemovalAffected) {
            player.displayClientMessage(Component.translatable(
                    (sirSideQuestsChanged || sirQuestRemovalAffected)
                            ? "message.megabic.main_campaign.sir_removed"
                            : forgeQuestRemovalAffected || forgeQuestsChanged
                            ? "message.megabic.main_campaign.power_optional"
                            : sirRouteChanged
                            ? "message.megabic.main_campaign.sir_removed"
                            : "message.megabic.main_campaign.nightmare_removed"), false);
        }
    }

    /**
     * For each quest the player holds, the reward-chest seal and the owned target are cleared
     * before the quest is removed. It returns false for an empty list or when none is held.
     */
    private static boolean removeLegacyQuests(ServerPlayer player, List<ResourceLocation> questIds) {
        boolean changed = false;
        for (ResourceLocation questId : questIds) {
            if (!QuestProgress.hasQuest(player, questId)) {
                continue;
            }
            QuestRewardChestService.removeSeal(player, questId);
            // Drop any target the quest owns before removing the quest itself.
            QuestTargetingService.discardOwnedQuestTarget(player, questId);
            QuestProgress.removeQuest(player, questId);
            changed = true;
        }
        return changed;
    }

    /**
     * The three helpers build ids in a fixed namespace from the given path.
     */
    private static ResourceLocation megacore(String path) {
        return ResourceLocation.fromNamespaceAndPath("megacore", path);
    }

    private static ResourceLocation megabic(String path) {
        return ResourceLocation.fromNamespaceAndPath("megabic", path);
    }

    private static ResourceLocation megacataclysm(String path) {
        return ResourceLocation.fromNamespaceAndPath("megacataclysm", path);
    }
}
