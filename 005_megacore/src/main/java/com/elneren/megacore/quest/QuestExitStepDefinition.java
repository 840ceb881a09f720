/*
 * Holds an exit step that applies in a set of dimensions, checked at construction: a non-empty
 * dimension list, non-blank text, and HUD text passed through the runtime sanitizer.
 */
package com.elneren.megacore.quest;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record QuestExitStepDefinition(List<ResourceLocation> dimensions, String text, String hudText) {
    public QuestExitStepDefinition {
        // The list is copied before the empty check, so later edits to the caller's list have no
        // effect. List.copyOf throws on a null list or null elements.
        dimensions = List.copyOf(dimensions);
        if (dimensions.isEmpty()) {
            throw new IllegalArgumentException("exit_step.dimensions must not be empty");
        }
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("exit_step.text must not be blank");
        }
        hudText = QuestHudTextPolicy.sanitizeForRuntime(hudText, text, "exit_step.hud_text");
    }

    public boolean contains(ResourceLocation dimension) {
        return dimensions.contains(dimension);
    }
}
