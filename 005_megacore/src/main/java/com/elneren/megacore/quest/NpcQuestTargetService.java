/*
 * Points a player's quest guidance at an NPC picked by role. syncCurrent works out the role from
 * the player's tracked active quest and its stage. showLoaded then searches every loaded level for
 * a matching live NPC, records where it stands in NpcLocationData, stores a QuestTarget and
 * publishes an entity intent. show tries that same loaded path first. If no entity is found, it
 * falls back to the remembered location and publishes a block marker there instead. targetRole
 * holds the stage-to-role mapping that both syncCurrent and rememberedLocation rely on.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.network.QuestGuidancePayload;
import com.elneren.megacore.npc.NpcDialogueBodyRegistry;
import com.elneren.megacore.npc.NpcLocationData;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.npc.NpcRoleRegistry;

import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public final class NpcQuestTargetService {
    private NpcQuestTargetService() {
    }

    /**
     * Returns false if there is no tracked quest, its definition is missing, it is not ACTIVE, or
     * its stage has no NPC role. Unlike show, it never falls back to a remembered location. The
     * TURN_IN stage uses the turn-in HUD text, and every other stage uses the objective text.
     */
    static boolean syncCurrent(ServerPlayer player) {
        ResourceLocation trackedId = QuestProgress.trackedQuestId(player);
        QuestDefinition definition = trackedId == null ? null : QuestRepository.get(trackedId).orElse(null);
        if (definition == null || QuestProgress.status(player, trackedId) != QuestStatus.ACTIVE) {
            return false;
        }
        QuestStagePolicy.Stage stage = QuestService.currentStage(player, definition);
        ResourceLocation roleId = targetRole(definition, stage);
        if (roleId == null) {
            return false;
        }
        return showLoaded(player, definition.id(), roleId, stage == QuestStagePolicy.Stage.TURN_IN
            ? definition.turnInHudText()
            : definition.objectiveHudText());
    }

    public static boolean show(
        ServerPlayer player,
        ResourceLocation questId,
        ResourceLocation roleId,
        Component action
    ) {
        // The text is converted once so the entity path and the block fallback show the same
        // label.
        String text = QuestMarkerText.fromComponent(action);
        if (showLoaded(player, questId, roleId, text)) {
            return true;
        }

        // This runs only when no loaded NPC qualified. The remembered location is read through the
        // player's current level, so the marker can point into another dimension.
        NpcLocationData.Location remembered = NpcLocationData.get(player.serverLevel()).location(roleId).orElse(null);
        if (remembered == null) {
            return false;
        }

        BlockPos p = remembered.position();
        // The target keeps whole block coordinates, while the marker below sits at the block
        // centre, offset by 0.5 on each axis.
        QuestTarget target = new QuestTarget(remembered.dimension(), p.getX(), p.getY(), p.getZ());
        QuestProgress.setTarget(player, questId, target);
        QuestGuidanceService.publishBlockIntent(
            player,
            questId,
            List.of(new QuestGuidancePayload.BlockTarget(
                "npc",
                QuestGuidancePayload.BlockKind.PHYSICAL,
                target.dimension().toString(),
                p.getX(),
                p.getY(),
                p.getZ(),
                p.getX() + 0.5D,
                p.getY() + 0.5D,
                p.getZ() + 0.5D,
                false,
                true,
                "megacore:textures/gui/quest_target_marker.png",
                0xFFD84A,
                text,
                "",
                text,
                false,
                false,
                0
            ))
        );
        return true;
    }

    private static boolean showLoaded(
        ServerPlayer player,
        ResourceLocation questId,
        ResourceLocation roleId,
        String action
    ) {
        // A null result covers both an unregistered role and a role with no qualifying entity.
        Entity target = loadedNpc(player, roleId);
        if (target == null) {
            return false;
        }

        BlockPos position = target.blockPosition();
        ServerLevel targetLevel = (ServerLevel) target.level();
        // Refreshing the remembered position here keeps later fallbacks and loadedNpc scoring
        // anchored to where the NPC was last actually seen.
        NpcLocationData.get(targetLevel).remember(roleId, targetLevel, position);
        QuestProgress.setTarget(
            player,
            questId,
            new QuestTarget(
                targetLevel.dimension().location(),
                position.getX(),
                position.getY(),
                position.getZ()
            )
        );
        // The payload carries both the runtime entity id and the UUID, along with the same block
        // coordinates stored in the QuestTarget.
        QuestGuidanceService.publishEntityIntent(
            player,
            questId,
            List.of(new QuestGuidancePayload.EntityTarget(
                target.getId(),
                target.getUUID(),
                target.getDisplayName().getString(),
                action,
                target.level().dimension().location().toString(),
                position.getX(),
                position.getY(),
                position.getZ(),
                true,
                false
            ))
        );
        return true;
    }

    @Nullable
    static ResourceLocation targetRole(QuestDefinition definition, QuestStagePolicy.Stage stage) {
        // TURN_IN returns the definition's turn-in NPC, which may itself be null. OBJECTIVE yields
        // a role only when the world target kind is NPC. Every other stage yields null.
        if (stage == QuestStagePolicy.Stage.TURN_IN) {
            return definition.turnInNpc();
        }
        return stage == QuestStagePolicy.Stage.OBJECTIVE
            && definition.worldTarget().kind() == QuestWorldTargetDefinition.Kind.NPC
            ? definition.worldTarget().npcRole()
            : null;
    }

    @Nullable
    static NpcLocationData.Location rememberedLocation(
        ServerPlayer player,
        QuestDefinition definition,
        QuestStagePolicy.Stage stage
    ) {
        ResourceLocation roleId = targetRole(definition, stage);
        return roleId == null
            ? null
            : NpcLocationData.get(player.serverLevel()).location(roleId).orElse(null);
    }

    /**
     * Scans every entity in every server level and keeps those that are alive, not removed, have a
     * supported dialogue body, match the role, and that the role lets this player interact with.
     * The lowest score wins, and on ties the first one found stays.
     */
    private static Entity loadedNpc(ServerPlayer player, ResourceLocation roleId) {
        NpcRole role = NpcRoleRegistry.find(roleId).orElse(null);
        if (role == null) {
            return null;
        }
        NpcLocationData.Location remembered = NpcLocationData.get(player.serverLevel()).location(roleId).orElse(null);
        Entity best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (ServerLevel level : player.getServer().getAllLevels()) {
            for (Entity entity : StreamSupport.stream(level.getAllEntities().spliterator(), false)
                .filter(candidate -> candidate.isAlive() && !candidate.isRemoved())
                .filter(NpcDialogueBodyRegistry::supports)
                .filter(candidate -> roleId.equals(NpcDialogueBodyRegistry.roleId(candidate)))
                .filter(candidate -> role.canInteract(player, candidate))
                .toList()) {
                double score = targetScore(player, remembered, entity);
                if (score < bestScore) {
                    bestScore = score;
                    best = entity;
                }
            }
        }
        return best;
    }

    private static double targetScore(
        ServerPlayer player,
        NpcLocationData.Location remembered,
        Entity entity
    ) {
        // Scores fall into three tiers. Same dimension as the remembered spot: the squared
        // distance to that block's centre, so an entity at (10.5, 64, 10.5) remembered at (10, 64,
        // 10) scores 0.25. Otherwise, same level as the player: 1e12 plus the squared distance to
        // the player, so it loses to the first tier unless that tier's squared distance exceeds
        // 1e12. Anything else scores a flat 2e12, so the first such entity found is kept.
        if (remembered != null && remembered.dimension().equals(entity.level().dimension().location())) {
            return entity.distanceToSqr(
                remembered.position().getX() + 0.5D,
                remembered.position().getY() + 0.5D,
                remembered.position().getZ() + 0.5D
            );
        }
        if (player.level() == entity.level()) {
            return 1_000_000_000_000.0D + player.distanceToSqr(entity);
        }
        return 2_000_000_000_000.0D;
    }
}
