/*
 * Adds a single route-progress objective row to the necklace quest, built from the route service's
 * HUD progress as a current and target count under a fixed row id and label key. When that
 * progress is empty, such as when the player is outside or every route step is revealed, the quest
 * gets no rows.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.api.QuestObjectiveRow;
import com.elneren.megacore.quest.api.QuestObjectiveRowProvider;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Exposes Cursed Pyramid route progress as an optional objective row on the necklace quest.
 */
public final class CursedPyramidRouteObjectiveRowProvider implements QuestObjectiveRowProvider {
    private static final String ROW_ID = "cursed_pyramid_route";
    private static final String LABEL_KEY = "quest.megacataclysm.cursed_pyramid.route";

    @Override
    public ResourceLocation questId() {
        return CursedPyramidStage.NECKLACE_QUEST;
    }

    @Override
    public List<QuestObjectiveRow> rows(ServerPlayer player, QuestDefinition definition) {
        return CursedPyramidRouteService.hudProgress(player)
                .map(progress -> List.of(new QuestObjectiveRow(
                        ROW_ID, LABEL_KEY, progress.current(), progress.target())))
                .orElseGet(List::of);
    }
}
