/*
 * Holds the data that describes where a quest location is searched for and how players reach it:
 * the dimension, an optional structure tag and fallbacks, search and arrival radii, distance
 * limits from the origin, separation from another quest, fast travel and follow-up quests. The
 * record has no constructor logic, so values are stored exactly as given.
 */
package com.elneren.megacore.quest;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record QuestLocationDefinition(
        String name,
        ResourceLocation dimension,
        @Nullable ResourceLocation structureTag,
        int searchRadiusChunks,
        int arrivalRadiusBlocks,
        int navigationPrecisionBlocks,
        boolean searchFromWorldSpawn,
        int minimumDistanceFromOriginBlocks,
        int maxDistanceFromOriginBlocks,
        @Nullable ResourceLocation minimumSeparationFromQuest,
        int minimumSeparationBlocks,
        @Nullable ResourceLocation fallbackStructure,
        @Nullable ResourceLocation authoredLocation,
        @Nullable ResourceLocation interestPoint,
        boolean fastTravelEnabled,
        BlockPos fastTravelOffset,
        boolean requiredRoute,
        List<ResourceLocation> anchorFollowupQuests
) {
    /**
     * These explicit accessors only add the Nullable marker for callers; each one returns its
     * field unchanged and may yield null.
     */
    public @Nullable ResourceLocation structureTag() {
        return structureTag;
    }

    public @Nullable ResourceLocation minimumSeparationFromQuest() {
        return minimumSeparationFromQuest;
    }

    public @Nullable ResourceLocation fallbackStructure() {
        return fallbackStructure;
    }

    public @Nullable ResourceLocation authoredLocation() {
        return authoredLocation;
    }

    public @Nullable ResourceLocation interestPoint() {
        return interestPoint;
    }
}
