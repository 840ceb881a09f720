/*
 * Immutable talent branch whose talent list is copied at construction, so later changes to the
 * caller's list do not reach it.
 */
package com.elneren.megacore.skills;

import java.util.List;

public record ClassTalentBranchDefinition(String id, String titleKey, int accentColor, List<ClassTalentDefinition> talents) {
    public ClassTalentBranchDefinition {
        talents = List.copyOf(talents);
    }
}
