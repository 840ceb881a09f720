/*
 * Holds one class's talent tree as an unmodifiable branch list and rejects a wrong branch count
 * when it is built.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.classes.PlayerClass;

import java.util.List;

public record ClassTalentTreeDefinition(PlayerClass playerClass, List<ClassTalentBranchDefinition> branches) {
    public ClassTalentTreeDefinition {
        // The copy keeps later edits to the caller's list out of the record. ADVENTURER must have
        // exactly one branch, and every other class exactly three.
        branches = List.copyOf(branches);
        int expectedBranches = playerClass == PlayerClass.ADVENTURER ? 1 : 3;
        if (branches.size() != expectedBranches) {
            throw new IllegalArgumentException("Talent tree for " + playerClass.id()
                    + " must define " + expectedBranches + " branch(es)");
        }
    }
}
