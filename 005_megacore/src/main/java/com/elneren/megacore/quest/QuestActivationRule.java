/*
 * Immutable record of the normal activation authorities for one quest: an optional NPC role, world
 * trigger ids, internal predecessor ids, migration operation ids, and whether the quest repeats.
 * The compact constructor swaps each set for an unmodifiable copy, which rejects null sets or
 * elements.
 */
package com.elneren.megacore.quest;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Complete normal activation authority for one quest. */
public record QuestActivationRule(
        ResourceLocation questId,
        @Nullable ResourceLocation npcRoleId,
        Set<ResourceLocation> worldTriggers,
        Set<ResourceLocation> internalPredecessors,
        Set<ResourceLocation> migrationOperations,
        boolean repeatable) {

    public QuestActivationRule {
        worldTriggers = Set.copyOf(new LinkedHashSet<>(worldTriggers));
        internalPredecessors = Set.copyOf(new LinkedHashSet<>(internalPredecessors));
        migrationOperations = Set.copyOf(new LinkedHashSet<>(migrationOperations));
    }

    @Nullable
    public ResourceLocation npcRoleId() {
        return npcRoleId;
    }
}
