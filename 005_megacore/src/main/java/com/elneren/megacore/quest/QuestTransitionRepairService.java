/*
 * Runs a one-time repair per player, versioned by a key in the player's persistent data. It finds
 * completed structure-location quests whose prerequisite is a completed kill quest. For each such
 * quest it checks the stored target or hunt anchor of every active direct successor against
 * matching structures in the world. An anchor found in no matching structure reopens the location
 * quest and removes that successor. Anchors in unloaded chunks or dimensions hold back the version
 * stamp, so later calls check again; the result is an empty string or a player message.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jetbrains.annotations.Nullable;

public final class QuestTransitionRepairService {
    private static final String REPAIR_VERSION_KEY = "megacore:quest_transition_repair_version";
    /**
     * Raising this value makes players already stamped with a lower version run the repair again,
     * because of the >= check below.
     */
    private static final int CURRENT_REPAIR_VERSION = 1;

    private QuestTransitionRepairService() {
    }

    public static String repair(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (persistent.getInt(REPAIR_VERSION_KEY) >= CURRENT_REPAIR_VERSION) {
            return "";
        }
        boolean pendingLoadedAnchor = false;
        int repaired = 0;
        for (QuestDefinition locationQuest : QuestRepository.all()) {
            if (!isCompletedStructureLocationAfterBoss(player, locationQuest)) {
                continue;
            }
            // At most one successor is repaired per location quest because of the break below.
            // PENDING and VALID anchors move on to the next successor.
            for (QuestDefinition successor : directActiveSuccessors(player, locationQuest)) {
                QuestTarget inherited = inheritedTarget(player, successor);
                if (inherited == null) {
                    continue;
                }
                AnchorValidation validation = validateStructureAnchor(player, locationQuest, inherited);
                if (validation == AnchorValidation.PENDING) {
                    pendingLoadedAnchor = true;
                    continue;
                }
                if (validation == AnchorValidation.VALID) {
                    continue;
                }
                QuestActivationIntent.Migration repairIntent = new QuestActivationIntent.Migration(
                        locationQuest.id(), QuestMigrationAuthority.LOCATION_TRANSITION_REPAIR);
                // The activation authority must accept the migration intent before any state is
                // removed; a rejection is only logged.
                if (!QuestActivationAuthority.activate(player, repairIntent)) {
                    MegaCore.LOGGER.error("Activation authority rejected validated location transition repair for {}", locationQuest.id());
                    continue;
                }
                // The successor's seal, target and progress are removed first. The location quest
                // is then set back to 0 with its target and hunt state cleared.
                QuestRewardChestService.removeSeal(player, successor.id());
                QuestTargetingService.discardOwnedQuestTarget(player, successor.id());
                QuestProgress.removeQuest(player, successor.id());
                QuestProgress.setCurrent(player, locationQuest.id(), 0);
                QuestProgress.clearTarget(player, locationQuest.id());
                QuestProgress.clearHuntState(player, locationQuest.id());
                QuestProgress.trackQuestIfUntracked(player, locationQuest.id());
                repaired++;
                MegaCore.LOGGER.warn("Reopened location quest {} for player {} after rejecting inherited {} anchor {}",
                        locationQuest.id(), player.getGameProfile().getName(), successor.id(), inherited);
                break;
            }
        }
        // The stamp is written even when repairs happened, but never while any anchor was pending.
        if (!pendingLoadedAnchor) {
            persistent.putInt(REPAIR_VERSION_KEY, CURRENT_REPAIR_VERSION);
        }
        if (repaired == 0) {
            return "";
        }
        // One repair yields the route_restored translation key; two or more yield the stages
        // message with the count, for example "3".
        return repaired == 1
                ? "@megacore.translate:message.megacore.quest_repair.route_restored"
                : QuestMarkerText.compose("message.megacore.quest_repair.stages",
                Integer.toString(repaired));
    }

    /**
     * Qualifies only with all of these: a structure-tag location, COMPLETED status, a prerequisite
     * present in the repository, and that prerequisite being a completed kill_entity or
     * kill_entities quest.
     */
    private static boolean isCompletedStructureLocationAfterBoss(ServerPlayer player, QuestDefinition locationQuest) {
        if (locationQuest.location() == null
                || locationQuest.location().structureTag() == null
                || QuestProgress.status(player, locationQuest.id()) != QuestStatus.COMPLETED
                || locationQuest.prerequisite() == null) {
            return false;
        }
        QuestDefinition predecessor = QuestRepository.get(locationQuest.prerequisite()).orElse(null);
        return predecessor != null
                && isKillObjective(predecessor)
                && QuestProgress.status(player, predecessor.id()) == QuestStatus.COMPLETED;
    }

    /**
     * A direct successor names this quest as its prerequisite, is ACTIVE, and has a location or
     * uses entity targeting.
     */
    private static List<QuestDefinition> directActiveSuccessors(ServerPlayer player, QuestDefinition definition) {
        return QuestRepository.all().stream()
                .filter(successor -> definition.id().equals(successor.prerequisite()))
                .filter(successor -> QuestProgress.status(player, successor.id()) == QuestStatus.ACTIVE)
                .filter(successor -> successor.location() != null || QuestTargetingService.usesEntityTargeting(successor))
                .toList();
    }

    /**
     * Located successors use their stored target and the others their hunt anchor; null when
     * nothing is stored.
     */
    private static @Nullable QuestTarget inheritedTarget(ServerPlayer player, QuestDefinition successor) {
        return successor.location() != null
                ? QuestProgress.target(player, successor.id()).orElse(null)
                : QuestProgress.huntAnchor(player, successor.id()).orElse(null);
    }

    /**
     * A dimension mismatch or an unknown structure tag gives INVALID. A missing level or an
     * unloaded anchor chunk gives PENDING, so the check can run again once the chunk is available.
     */
    private static AnchorValidation validateStructureAnchor(ServerPlayer player, QuestDefinition locationQuest, QuestTarget inherited) {
        QuestLocationDefinition location = locationQuest.location();
        if (location == null
                || location.structureTag() == null
                || !location.dimension().equals(inherited.dimension())) {
            return AnchorValidation.INVALID;
        }
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, inherited.dimension());
        ServerLevel level = player.getServer().getLevel(dimension);
        BlockPos anchor = new BlockPos(inherited.x(), inherited.y(), inherited.z());
        if (level == null || !level.hasChunkAt(anchor)) {
            return AnchorValidation.PENDING;
        }
        TagKey<Structure> expectedTag = TagKey.create(Registries.STRUCTURE, location.structureTag());
        HolderSet.Named<Structure> expectedHolders =
                level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                        .getTag(expectedTag).orElse(null);
        if (expectedHolders == null) {
            return AnchorValidation.INVALID;
        }
        Set<Structure> expected = new HashSet<>();
        expectedHolders.forEach(holder -> expected.add(holder.value()));
        ChunkPos center = new ChunkPos(anchor);
        // Example: an arrival radius of 40 blocks gives ceilDiv 3, so a 7×7 chunk square is
        // scanned. A radius of 0 or 10 gives a radius of 1, so a 3×3 square.
        int chunkRadius = Math.max(1, Math.ceilDiv(location.arrivalRadiusBlocks(), 16));
        for (int chunkX = center.x - chunkRadius; chunkX <= center.x + chunkRadius; chunkX++) {
            for (int chunkZ = center.z - chunkRadius; chunkZ <= center.z + chunkRadius; chunkZ++) {
                ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
                // Unloaded neighbouring chunks are skipped, so they can only lead to INVALID,
                // never PENDING.
                if (!level.hasChunk(chunkX, chunkZ)) {
                    continue;
                }
                for (StructureStart start : level.structureManager().startsForStructure(chunk, expected::contains)) {
                    // Only x and z are compared, so an anchor above or below a matching
                    // structure's box still counts as valid.
                    if (containsHorizontally(start.getBoundingBox(), inherited)) {
                        return AnchorValidation.VALID;
                    }
                }
            }
        }
        return AnchorValidation.INVALID;
    }

    /**
     * Bounds are inclusive on both ends.
     */
    private static boolean containsHorizontally(BoundingBox box, QuestTarget target) {
        return target.x() >= box.minX()
                && target.x() <= box.maxX()
                && target.z() >= box.minZ()
                && target.z() <= box.maxZ();
    }

    private static boolean isKillObjective(QuestDefinition definition) {
        return "kill_entity".equals(definition.objectiveType())
                || "kill_entities".equals(definition.objectiveType());
    }

    /**
     * VALID keeps the inherited anchor, INVALID triggers a reopen, and PENDING defers the decision
     * and the version stamp.
     */
    private enum AnchorValidation {
        VALID,
        INVALID,
        PENDING
    }
}
