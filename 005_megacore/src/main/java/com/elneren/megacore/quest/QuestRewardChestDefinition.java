/*
 * Holds a quest's reward chest settings: loot table, display name, anchor choice, block offset
 * from the anchor, and an optional facing.
 */
package com.elneren.megacore.quest;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record QuestRewardChestDefinition(
        ResourceLocation lootTable,
        String name,
        boolean useHuntAnchor,
        int offsetX,
        int offsetY,
        int offsetZ,
        @Nullable Direction facing
) {
    /**
     * Returns null when no facing is configured; callers fall back to a default.
     */
    @Nullable
    public Direction facing() {
        return facing;
    }
}
