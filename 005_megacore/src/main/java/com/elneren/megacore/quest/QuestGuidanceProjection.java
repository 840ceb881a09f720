/*
 * Read-only helpers that each check the snapshot's mode or quest id and then filter its target
 * lists in their stored order. routeBlock builds on physicalBlocks, and objective builds on
 * primaryEntity.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.network.QuestGuidancePayload;

import java.util.List;
import java.util.Optional;

/**
 * Selects target roles (primary entity, physical blocks, route block, objective text) from a guidance snapshot.
 */
public final class QuestGuidanceProjection {
    private QuestGuidanceProjection() {
    }

    /**
     * Only ENTITY and LAST_KNOWN modes yield a result: the first target flagged primary, or empty
     * if none is flagged.
     */
    public static Optional<QuestGuidancePayload.EntityTarget> primaryEntity(QuestGuidancePayload snapshot) {
        if (snapshot.mode() != QuestGuidancePayload.Mode.ENTITY
                && snapshot.mode() != QuestGuidancePayload.Mode.LAST_KNOWN) {
            return Optional.empty();
        }
        return snapshot.entityTargets().stream()
                .filter(QuestGuidancePayload.EntityTarget::primary)
                .findFirst();
    }

    /** Physical and portal block targets. */
    public static List<QuestGuidancePayload.BlockTarget> physicalBlocks(QuestGuidancePayload snapshot) {
        if (snapshot.mode() != QuestGuidancePayload.Mode.BLOCK) {
            return List.of();
        }
        return snapshot.blockTargets().stream()
                .filter(target -> target.kind() == QuestGuidancePayload.BlockKind.PHYSICAL
                        || target.kind() == QuestGuidancePayload.BlockKind.PORTAL)
                .toList();
    }

    /**
     * A single physical or portal target is returned directly. Otherwise the first ROUTE target is
     * used, then the first block target of any kind. For example, two physical targets and no
     * route target give the first block in the list. Outside BLOCK mode the physical list is
     * empty, so the route search still runs.
     */
    public static Optional<QuestGuidancePayload.BlockTarget> routeBlock(QuestGuidancePayload snapshot) {
        List<QuestGuidancePayload.BlockTarget> physical = physicalBlocks(snapshot);
        if (physical.size() == 1) {
            return Optional.of(physical.getFirst());
        }
        return snapshot.blockTargets().stream()
                .filter(target -> target.kind() == QuestGuidancePayload.BlockKind.ROUTE)
                .findFirst()
                .or(() -> snapshot.blockTargets().stream().findFirst());
    }

    /**
     * A snapshot for another quest yields nothing. Non-blank primary entity text wins. Block text
     * is used only in BLOCK mode, taking the first non-blank entry in list order.
     */
    public static Optional<String> objective(QuestGuidancePayload snapshot, String requestedQuestId) {
        if (!snapshot.questId().equals(requestedQuestId)) {
            return Optional.empty();
        }
        Optional<String> entityObjective = primaryEntity(snapshot)
                .map(QuestGuidancePayload.EntityTarget::objectiveText)
                .filter(text -> !text.isBlank());
        if (entityObjective.isPresent()) {
            return entityObjective;
        }
        if (snapshot.mode() != QuestGuidancePayload.Mode.BLOCK) {
            return Optional.empty();
        }
        return snapshot.blockTargets().stream()
                .map(QuestGuidancePayload.BlockTarget::objectiveText)
                .filter(text -> !text.isBlank())
                .findFirst();
    }
}
