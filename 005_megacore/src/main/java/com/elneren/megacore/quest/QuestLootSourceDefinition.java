/*
 * Defines which entities count as a quest loot source, an optional ensured entity with its counts,
 * and an optional anchor structure tag with its search radius.
 */
package com.elneren.megacore.quest;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record QuestLootSourceDefinition(
        List<ResourceLocation> entityIds,
        @Nullable ResourceLocation ensuredEntityId,
        int ensuredCount,
        int maximumEnsuredSpawns,
        @Nullable ResourceLocation anchorStructureTag,
        int anchorSearchRadiusChunks
) {
    /**
     * Clamps the values: ensuredCount is at least 0, maximumEnsuredSpawns is never below
     * ensuredCount, and the radius is at least 1. For example, ensured 3 and maximum 1 become 3
     * and 3. List.copyOf rejects a null list or null ids.
     */
    public QuestLootSourceDefinition {
        entityIds = List.copyOf(entityIds);
        ensuredCount = Math.max(0, ensuredCount);
        maximumEnsuredSpawns = Math.max(ensuredCount, maximumEnsuredSpawns);
        anchorSearchRadiusChunks = Math.max(1, anchorSearchRadiusChunks);
    }

    public boolean matches(ResourceLocation entityId) {
        return entityIds.contains(entityId);
    }

    public @Nullable ResourceLocation ensuredEntityId() {
        return ensuredEntityId;
    }

    public @Nullable ResourceLocation anchorStructureTag() {
        return anchorStructureTag;
    }
}
