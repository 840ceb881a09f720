/*
 * Immutable talent whose prerequisite and effect lists are copied and validated at construction.
 * It rejects rows outside 0..9, columns outside 0..8, branch requirements outside 0..20, costs
 * outside 1..3, and talents with no effects.
 */
package com.elneren.megacore.skills;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record ClassTalentDefinition(ResourceLocation id, String titleKey, String descriptionKey,
                                    ResourceLocation icon, String branchId, int row, int column, int cost,
                                    int requiredBranchInvestment, List<ResourceLocation> prerequisites,
                                    List<ClassTalentEffect> effects) {
    public ClassTalentDefinition {
        // The copies are made before the checks, so the emptiness test looks at the stored list;
        // List.copyOf also throws on null elements.
        prerequisites = List.copyOf(prerequisites);
        effects = List.copyOf(effects);
        if (row < 0 || row > 9 || column < 0 || column > 8) {
            throw new IllegalArgumentException("Class talent grid coordinates are outside the supported range");
        }
        if (requiredBranchInvestment < 0 || requiredBranchInvestment > 20) {
            throw new IllegalArgumentException("Class talent branch requirement is outside 0..20");
        }
        if (cost < 1 || cost > 3) {
            throw new IllegalArgumentException("Class talent cost is outside 1..3");
        }
        if (effects.isEmpty()) {
            throw new IllegalArgumentException("Class talent must provide at least one effect");
        }
    }
}
