/*
 * Tags quest encounter entities with their quest id in persistent entity data, and when the tagged
 * entity is killed records the defeat, with its block position, in the killer's level data so it
 * can later be looked up near an anchor point. The tag moves to a replacement entity through
 * inheritPhysicalEncounter together with the reward claim. Defeats are only written or queried for
 * quests whose definitions honour recorded encounter defeats.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Marks physical quest encounters, records their defeats in world data, and looks up recorded defeats near an
 * anchor.
 */
public final class QuestEncounterOutcomeService {

    /**
     * Persistent data key holding the quest id as text; physicalEncounterQuest treats a missing or
     * empty value as no mark.
     */
    private static final String ENCOUNTER_QUEST_KEY = "megacore:physical_encounter_quest";
    /**
     * Search radius in blocks passed to nearestDefeat.
     */
    private static final int MAX_ANCHOR_DISTANCE_BLOCKS = 128;

    private QuestEncounterOutcomeService() {
    }

    public static void markPhysicalEncounter(Entity entity, ResourceLocation questId) {
        entity.getPersistentData().putString(ENCOUNTER_QUEST_KEY, questId.toString());
    }

    /**
     * Returns empty both when no mark is stored and when the stored text does not parse as a
     * resource location.
     */
    public static java.util.Optional<ResourceLocation> physicalEncounterQuest(Entity entity) {
        String stored = entity.getPersistentData().getString(ENCOUNTER_QUEST_KEY);
        return stored.isEmpty() ? java.util.Optional.empty() : java.util.Optional.ofNullable(
                ResourceLocation.tryParse(stored)
        );
    }

    /** Carries the encounter mark and reward claim over to a replacement entity in the same level. */
    public static boolean inheritPhysicalEncounter(Entity previous, Entity replacement) {
        ResourceLocation questId = physicalEncounterQuest(previous).orElse(null);
        // Nothing is copied when the previous entity has no mark or the replacement is in a
        // different level; the return value tells the caller whether inheritance happened.
        if (questId == null || previous.level() != replacement.level()) {
            return false;
        }
        markPhysicalEncounter(replacement, questId);
        QuestRewardChestService.inheritEncounterReward(previous, replacement);
        return true;
    }

    /**
     * Acts only when the mark names a known quest that honours recorded defeats and the killed
     * entity's type matches one of its kill targets; a type mismatch is logged and ignored. The
     * defeat is stored in the killer's level data with the quest id, entity type, entity UUID and
     * block position.
     */
    public static void recordMarkedDefeat(ServerPlayer killer, LivingEntity killed) {
        // A mark that does not parse gives a null quest id here, which ends the method at the
        // definition check.
        ResourceLocation questId = ResourceLocation.tryParse(
                killed.getPersistentData().getString(ENCOUNTER_QUEST_KEY)
        );
        QuestDefinition definition = questId == null ? null : QuestRepository.get(questId).orElse(null);
        if (definition == null || !definition.honorRecordedEncounterDefeat()) {
            return;
        }
        ResourceLocation killedId = BuiltInRegistries.ENTITY_TYPE.getKey(killed.getType());
        boolean matchesObjective = definition.objectiveKillTargets().stream()
                .anyMatch(target -> target.matches(killedId));
        if (!matchesObjective) {
            MegaCore.LOGGER.warn(
                    "Ignored marked physical encounter {} because entity {} does not match its objective",
                    questId, killedId
            );
            return;
        }
        QuestTarget position = new QuestTarget(
                killed.level().dimension().location(), killed.blockPosition().getX(),
                killed.blockPosition().getY(), killed.blockPosition().getZ()
        );
        WorldQuestEncounterData.get(killer.serverLevel()).recordDefeat(
                questId, killedId, killed.getUUID(), position
        );
        MegaCore.LOGGER.info(
                "Recorded physical encounter defeat {} by player {} for quest {} at {} {} {}",
                killed.getUUID(), killer.getGameProfile().getName(), questId,
                position.x(), position.y(), position.z()
        );
    }

    /**
     * Returns empty without reading world data when the quest does not honour recorded defeats;
     * otherwise delegates to nearestDefeat with the quest id, kill target, anchor and
     * MAX_ANCHOR_DISTANCE_BLOCKS.
     */
    public static Optional<WorldQuestEncounterData.RecordedDefeat> recordedDefeatNear(
            ServerPlayer player, QuestDefinition definition, QuestKillTarget target, QuestTarget anchor
    ) {
        if (!definition.honorRecordedEncounterDefeat()) {
            return Optional.empty();
        }
        return WorldQuestEncounterData.get(player.serverLevel())
                .nearestDefeat(definition.id(), target, anchor, MAX_ANCHOR_DISTANCE_BLOCKS);
    }
}
