package com.elneren.megacore.quest.api;

import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Authored location resolver for one quest family, registered by id with
 * {@link AuthoredQuestLocationRegistry}.
 */
public interface AuthoredQuestLocationProvider {
    /**
     * The registry key. It is also matched against a quest location's authoredLocation.
     */
    ResourceLocation id();

    @Nullable
    QuestTarget resolve(ServerLevel level, ServerPlayer player, QuestDefinition quest,
                        BlockPos startOrigin);

    @Nullable
    default QuestTarget successorAnchor(QuestDefinition quest, QuestTarget exactTarget) {
        return exactTarget;
    }

    /**
     * The anchor that should be carried into the next sequence stage.
     * The entrance anchor is the default.
     */
    @Nullable
    default QuestTarget successorAnchor(ServerPlayer player, QuestDefinition quest, QuestTarget entrance) {
        return successorAnchor(quest, entrance);
    }

    default boolean isPreparing(ServerPlayer player, QuestDefinition quest) {
        return false;
    }

    default void clearSavedLocation(ServerLevel level, ServerPlayer player, QuestDefinition quest) {
    }

    /**
     * Called on every registered provider for each player passed to the registry.
     */
    default void initializePlayer(ServerPlayer player) {
    }
}
