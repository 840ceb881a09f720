/*
 * Rewrites persisted quest data in place. migrate takes the previous data version, the root tag
 * and the per-quest entry tag. It deletes the entries of retired quests and strips stored location
 * or encounter fields from selected quests whose status is ACTIVE. It also drops the tracked quest
 * id when that id points at a retired quest. isObsoleteEnsuredLootSource lets entity handling
 * recognise entities tagged with one retired quest id.
 */
package com.elneren.megacore.quest;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * Compatibility boundary for persisted quest data.
 * Removes the storage rows of retired quests and clears stored targets of certain active quests
 * while preserving every other quest identifier.
 */
final class QuestLegacyCompatibility {
    /**
     * These are keys inside each quest's entry tag and in the root tag; a removal only has an
     * effect when the key matches the stored name exactly.
     */
    private static final String STATUS = "status";
    private static final String TRACKED_QUEST_ID = "tracked_quest_id";
    private static final String TARGET_DIMENSION = "target_dimension";
    private static final String TARGET_X = "target_x";
    private static final String TARGET_Y = "target_y";
    private static final String TARGET_Z = "target_z";
    private static final String HUNT_ANCHOR_DIMENSION = "hunt_anchor_dimension";
    private static final String HUNT_ANCHOR_X = "hunt_anchor_x";
    private static final String HUNT_ANCHOR_Y = "hunt_anchor_y";
    private static final String HUNT_ANCHOR_Z = "hunt_anchor_z";
    private static final String TARGET_ENTITY_UUID = "target_entity_uuid";
    private static final String TARGET_ENTITY_DIMENSION = "target_entity_dimension";
    private static final String TARGET_ENTITY_LAST_X = "target_entity_last_x";
    private static final String TARGET_ENTITY_LAST_Y = "target_entity_last_y";
    private static final String TARGET_ENTITY_LAST_Z = "target_entity_last_z";
    private static final String TARGET_ENTITY_MISSING_TICKS = "target_entity_missing_ticks";
    private static final String TARGET_ENTITY_RECOVERIES = "target_entity_recoveries";
    private static final String ENSURED_LOOT_SOURCE_KEY = "megacore:ensured_loot_source";
    /**
     * These are quest ids used as keys of migratedEntries. The three REMOVED ids name retired
     * quests whose rows are deleted; the others name quests whose stored targets are cleared.
     */
    private static final String REMOVED_SPIRIT_QUEST_ID = "megacore:missing_watch_03_voices_above";
    private static final String REMOVED_DARK_TOWER_GUARDS_QUEST_ID = "megacore:missing_watch_05_tower_of_bones";
    private static final String REMOVED_NECROMANCER_LEGACY_QUEST_ID = "megacore:missing_watch_07_necromancer_legacy";
    private static final String DARK_TOWER_LOCATION_QUEST_ID = "megacore:missing_watch_04_dark_trail";
    private static final String NIGHTMARE_LOCATION_QUEST_ID = "megacore:missing_watch_07_nightmare_trail";
    private static final String SPIDER_LOCATION_QUEST_ID = "megacore:missing_watch_09_infested_farm";
    private static final String MOTHER_SPIDER_QUEST_ID = "megacore:missing_watch_10_mother_spider";

    private QuestLegacyCompatibility() {}

    /**
     * Every step except the version-gated block runs whatever previousDataVersion is. Removing
     * absent keys changes nothing, so running migrate again on data it has already migrated leaves
     * that data as it is.
     */
    static void migrate(int previousDataVersion, CompoundTag root, CompoundTag migratedEntries) {
        migratedEntries.remove(REMOVED_SPIRIT_QUEST_ID);
        migratedEntries.remove(REMOVED_DARK_TOWER_GUARDS_QUEST_ID);
        migratedEntries.remove(REMOVED_NECROMANCER_LEGACY_QUEST_ID);
        clearActiveLocation(migratedEntries, DARK_TOWER_LOCATION_QUEST_ID);
        clearActiveLocation(migratedEntries, NIGHTMARE_LOCATION_QUEST_ID);
        // Spider quests are cleared only for data saved before version 9: data from version 8
        // loses those fields, while data from version 9 keeps them.
        if (previousDataVersion < 9) {
            clearActiveLocation(migratedEntries, SPIDER_LOCATION_QUEST_ID);
            clearActiveEncounter(migratedEntries, MOTHER_SPIDER_QUEST_ID);
        }
        // When no tracked id is stored, the lookup matches none of the retired ids, so the root
        // tag is left alone.
        String trackedQuestId = root.getString(TRACKED_QUEST_ID);
        if (REMOVED_SPIRIT_QUEST_ID.equals(trackedQuestId)
                || REMOVED_DARK_TOWER_GUARDS_QUEST_ID.equals(trackedQuestId)
                || REMOVED_NECROMANCER_LEGACY_QUEST_ID.equals(trackedQuestId)) {
            root.remove(TRACKED_QUEST_ID);
        }
    }

    /**
     * True only for entities whose persistent data names the retired spirit quest under the
     * ensured-loot key; entities without that key never match.
     */
    static boolean isObsoleteEnsuredLootSource(Entity entity) {
        return REMOVED_SPIRIT_QUEST_ID.equals(entity.getPersistentData().getString(ENSURED_LOOT_SOURCE_KEY));
    }

    /**
     * Only an existing entry whose status is exactly ACTIVE loses its target dimension and
     * coordinates; missing entries and all other statuses are skipped.
     */
    private static void clearActiveLocation(CompoundTag entries, String questId) {
        if (!entries.contains(questId)) {
            return;
        }
        CompoundTag state = entries.getCompound(questId);
        if (!QuestStatus.ACTIVE.name().equals(state.getString(STATUS))) {
            return;
        }
        state.remove(TARGET_DIMENSION);
        state.remove(TARGET_X);
        state.remove(TARGET_Y);
        state.remove(TARGET_Z);
    }

    /**
     * Uses the same ACTIVE-only rule as clearActiveLocation, but clears the hunt anchor and all
     * tracked-target fields, including the missing-tick and recovery counters.
     */
    private static void clearActiveEncounter(CompoundTag entries, String questId) {
        if (!entries.contains(questId)) {
            return;
        }
        CompoundTag state = entries.getCompound(questId);
        if (!QuestStatus.ACTIVE.name().equals(state.getString(STATUS))) {
            return;
        }
        state.remove(HUNT_ANCHOR_DIMENSION);
        state.remove(HUNT_ANCHOR_X);
        state.remove(HUNT_ANCHOR_Y);
        state.remove(HUNT_ANCHOR_Z);
        state.remove(TARGET_ENTITY_UUID);
        state.remove(TARGET_ENTITY_DIMENSION);
        state.remove(TARGET_ENTITY_LAST_X);
        state.remove(TARGET_ENTITY_LAST_Y);
        state.remove(TARGET_ENTITY_LAST_Z);
        state.remove(TARGET_ENTITY_MISSING_TICKS);
        state.remove(TARGET_ENTITY_RECOVERIES);
    }
}
