/*
 * Turns candidate entities into the entity guidance targets published to one player for a quest.
 * Candidates are checked against the quest's kill objectives, reduced to identities of UUID,
 * squared distance to the player and liveness, and handed to QuestEntityTargetSetPolicy, which
 * picks the selection and marks which picks are primary. The selection size is checked against the
 * kills still outstanding, then each pick becomes a payload entry with position, name, objective
 * text and a boss marker flag. An empty selection clears the player's targeting intent instead of
 * publishing.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.combat.BossArmorTags;
import com.elneren.megacore.combat.BossRank;
import com.elneren.megacore.combat.BossRankService;
import com.elneren.megacore.network.QuestGuidancePayload;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;

public final class QuestEntityTargetService {

    private QuestEntityTargetService() {
    }

    /**
     * Returns the number of targets published, or 0 when the intent was cleared. Null candidates
     * are skipped, but an entity type the kill objective does not declare, or a selection larger
     * than the remaining kills, throws IllegalArgumentException.
     */
    public static int showTargets(ServerPlayer player, QuestDefinition definition,
            Collection<? extends Entity> candidates) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(candidates, "candidates");

        // Insertion-ordered map used to resolve the policy's chosen UUIDs back to entities;
        // putIfAbsent keeps the first entity seen for a repeated UUID.
        Map<UUID, Entity> entities = new LinkedHashMap<>();
        // Validation runs inside the stream, so the first undeclared entity aborts the call before
        // anything is selected or published.
        List<QuestEntityTargetSetPolicy.Candidate> identities = candidates.stream()
                .filter(Objects::nonNull)
                .peek(entity -> validateObjectiveEntity(definition, entity))
                .map(entity -> {
                    entities.putIfAbsent(entity.getUUID(), entity);
                    return new QuestEntityTargetSetPolicy.Candidate(entity.getUUID(),
                            entity.distanceToSqr(player), entity.isAlive() && !entity.isRemoved());
                })
                .toList();
        List<QuestEntityTargetSetPolicy.Selected> selected =
                QuestEntityTargetSetPolicy.select(identities);
        // Runs before publishing, so a selection that exceeds the remaining kills throws and
        // nothing is sent.
        validateRemainingCardinality(player, definition, selected.size());
        if (selected.isEmpty()) {
            QuestGuidanceService.clearTargetingIntent(player);
            return 0;
        }

        List<QuestGuidancePayload.EntityTarget> targets = selected.stream()
                .map(choice -> networkTarget(definition, entities.get(choice.entityUuid()),
                        choice.primary()))
                .toList();
        QuestGuidanceService.publishEntityIntent(player, definition.id(), targets);
        return targets.size();
    }

    /**
     * Only kill_entity and kill_entities objectives are checked, using matchesHighlight; for any
     * other objective type every entity is accepted.
     */
    private static void validateObjectiveEntity(QuestDefinition definition, Entity entity) {
        if (!"kill_entity".equals(definition.objectiveType())
                && !"kill_entities".equals(definition.objectiveType())) {
            return;
        }
        ResourceLocation entityType = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        boolean declared = definition.objectiveKillTargets().stream()
                .anyMatch(target -> target.matchesHighlight(entityType));
        if (!declared) {
            throw new IllegalArgumentException("Concrete entity target " + entityType
                    + " is not declared by quest " + definition.id());
        }
    }

    private static void validateRemainingCardinality(ServerPlayer player,
            QuestDefinition definition, int selectedCount) {
        if (!"kill_entity".equals(definition.objectiveType())
                && !"kill_entities".equals(definition.objectiveType())) {
            return;
        }
        // Sums, per kill target, the required count minus kills so far, floored at 0 so an
        // overfilled target cannot lower the total; e.g. targets needing 3 and 2 with 5 and 1
        // kills give 0 + 1 = 1 remaining, so selecting 2 entities throws.
        int remaining = definition.objectiveKillTargets().stream()
                .mapToInt(target -> Math.max(0, target.count()
                        - QuestProgress.killCount(player, definition.id(), target.entityId())))
                .sum();
        if (selectedCount > remaining) {
            throw new IllegalArgumentException("Quest " + definition.id()
                    + " published " + selectedCount + " concrete entity targets with only "
                    + remaining + " objectives remaining");
        }
    }

    private static QuestGuidancePayload.EntityTarget networkTarget(QuestDefinition definition,
            Entity entity, boolean primary) {
        BlockPos position = entity.blockPosition();
        // Item entities are named after their item stack's hover name instead of the entity
        // display name.
        String name = entity instanceof ItemEntity item
                ? item.getItem().getHoverName().getString()
                : entity.getDisplayName().getString();
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Objective text comes from the first kill target returning non-null for this entity type;
        // a blank result falls back to the quest's general objective text.
        String objective = entityObjectiveText(definition, entityId);
        if (objective.isBlank()) {
            objective = definition.objectiveText();
        }
        // Each entry carries both the numeric entity id and the UUID, plus the dimension id and
        // block coordinates.
        return new QuestGuidancePayload.EntityTarget(
                entity.getId(),
                entity.getUUID(),
                name,
                objective,
                entity.level().dimension().location().toString(),
                position.getX(),
                position.getY(),
                position.getZ(),
                primary,
                usesBossMarker(definition, entity)
        );
    }

    /**
     * Returns the empty string when no kill target supplies text, which the caller treats as
     * blank.
     */
    private static String entityObjectiveText(QuestDefinition definition, ResourceLocation entityId) {
        for (QuestKillTarget target : definition.objectiveKillTargets()) {
            String text = target.objectiveText(entityId);
            if (text != null) {
                return text;
            }
        }
        return "";
    }

    /**
     * The boss marker is set when the quest has any boss HUD type, when the entity type is tagged
     * as boss or mini boss, or for a living entity whose boss rank is not NORMAL; && binds tighter
     * than ||, so the instanceof pattern only guards the rank check.
     */
    private static boolean usesBossMarker(QuestDefinition definition, Entity entity) {
        return definition.bossHudType() != QuestBossHudType.NONE
                || entity.getType().is(BossArmorTags.BOSSES)
                || entity.getType().is(BossArmorTags.MINI_BOSSES)
                || entity instanceof LivingEntity living
                && BossRankService.rank(living) != BossRank.NORMAL;
    }
}
