/*
 * Builds an ordered, duplicate-free list of resource kinds for each authored mine and registers it
 * as a grid diagram in the quest journal. resources gathers kinds from the legacy topology's
 * deposit slots or the terminals' manifests, then adds Malum veins; register lays them out and
 * registers the diagram per mine.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.quest.api.QuestJournalIllustrations;
import com.elneren.megacore.quest.api.QuestJournalIllustrations.Cell;
import com.elneren.megacore.quest.api.QuestJournalIllustrations.Diagram;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Resource lists and journal resource diagrams for each authored mine. */
public final class MineJournalResources {
    private MineJournalResources() {}

    public static List<ResourceKind> resources(AuthoredMineDefinition mine) {
        LinkedHashSet<ResourceKind> resources = new LinkedHashSet<>();
        // Topology slot resources are matched to ResourceKind by enum name, so valueOf throws if a
        // name has no matching constant.
        if (mine.legacyOldIron()) OldIronMineTopology.terminals().stream()
                .flatMap(terminal -> OldIronMineTopology.terminalDepositSlots(terminal).stream())
                .forEach(slot -> resources.add(ResourceKind.valueOf(slot.resource().name())));
        else mine.terminals().forEach(terminal -> resources.addAll(terminal.manifest()));
        // Malum veins are added for every mine, legacy or not.
        mine.terminals().stream()
                .flatMap(terminal -> MalumMineResources.forTerminal(mine.path(), terminal.id()).stream())
                .forEach(vein -> resources.add(vein.kind()));
        // The LinkedHashSet keeps first-seen order and drops repeats before the immutable copy.
        return List.copyOf(resources);
    }

    /** Registers a resource diagram for each mine's clear quest. */
    public static void register() {
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            List<ResourceKind> resources = resources(mine);
            List<Cell> cells = new ArrayList<>();
            // At most four columns, with rows rounded up: six resources give four columns and (6 +
            // 3) / 4 = 2 rows, placing the sixth at column 1, row 1.
            int columns = Math.min(4, resources.size());
            for (int index = 0; index < resources.size(); index++) {
                cells.add(new Cell(index % columns, index / columns, resources.get(index).nativeBlockId().toString(), 1));
            }
            Diagram diagram = new Diagram("guide.megamining.resources.title", "guide.megamining.resources.caption",
                    columns, (resources.size() + columns - 1) / columns, cells);
            QuestJournalIllustrations.register(mine.clearQuestId(), diagram);
            // The legacy mine also registers the diagram under its own id.
            if (mine.legacyOldIron()) QuestJournalIllustrations.register(mine.id(), diagram);
        }
    }
}
