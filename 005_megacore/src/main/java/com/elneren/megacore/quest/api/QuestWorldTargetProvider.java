/*
 * Lets a quest supply its own world-target logic: refresh reports whether the target is resolved,
 * still pending or invalidated, and both objective texts default to the quest definition's own
 * strings unless overridden.
 */
package com.elneren.megacore.quest.api;

import com.elneren.megacore.quest.QuestDefinition;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface QuestWorldTargetProvider {
    Result refresh(ServerPlayer player, QuestDefinition quest);

    default String objectiveText(ServerPlayer player, QuestDefinition quest) {
        return quest.objectiveText();
    }

    default String objectiveHudText(ServerPlayer player, QuestDefinition quest) {
        return quest.objectiveHudText();
    }

    enum Result {
        RESOLVED,
        PENDING,
        INVALIDATED
    }
}
