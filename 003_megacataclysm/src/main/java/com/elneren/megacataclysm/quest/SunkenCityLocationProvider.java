/*
 * Plugs the Sunken City into the authored quest location system. For quests whose location names
 * this stage, it resolves the overworld gateway and ensures the stage runtime once a gateway
 * exists. It points the step after the entry quest at the boss anchor, and it clears both gateway
 * and runtime when the saved location is dropped. initializePlayer restores this state for a
 * player with an active chapter quest, using the world spawn as the fallback origin.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestLocationDefinition;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.AuthoredQuestLocationProvider;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class SunkenCityLocationProvider implements AuthoredQuestLocationProvider {
    @Override
    public ResourceLocation id() {
        // The provider's id comes from ABYSSAL_RIFT, while resolve and clearSavedLocation match
        // quests against SunkenCityStage.AUTHORED_LOCATION.
        return CataclysmAuthoredLocationDefinitions.ABYSSAL_RIFT.id();
    }

    @Override
    @Nullable
    public QuestTarget resolve(ServerLevel level, ServerPlayer player, QuestDefinition definition,
            BlockPos origin) {
        QuestLocationDefinition location = definition.location();
        // Any quest without a location, with another authored location, or resolved outside the
        // overworld gets null.
        if (location == null
                || !SunkenCityStage.AUTHORED_LOCATION.equals(location.authoredLocation())
                || !level.dimension().equals(Level.OVERWORLD)) {
            return null;
        }
        QuestTarget gate = SunkenCityGatewayService.resolve(level, player, origin);
        // The runtime is ensured only when a gateway was found; a null gate is returned unchanged.
        if (gate != null) SunkenCityStage.RUNTIME.ensure(player);
        return gate;
    }

    @Override
    public boolean isPreparing(ServerPlayer player, QuestDefinition definition) {
        return SunkenCityGatewayService.isPreparing(player.getUUID());
    }

    @Override
    public QuestTarget successorAnchor(ServerPlayer player, QuestDefinition definition,
            QuestTarget entrance) {
        // Only the entry quest is redirected to the runtime's boss anchor; every other quest
        // continues from the entrance it was given.
        return SunkenCityStage.ENTRY_QUEST.equals(definition.id())
                ? SunkenCityStage.RUNTIME.bossAnchor(player)
                : entrance;
    }

    @Override
    public void clearSavedLocation(ServerLevel level, ServerPlayer player, QuestDefinition definition) {
        QuestLocationDefinition location = definition.location();
        // Quests tied to other locations are ignored; for this stage both the saved gateway and
        // the player's runtime state are cleared.
        if (location == null || !SunkenCityStage.AUTHORED_LOCATION.equals(location.authoredLocation())) return;
        SunkenCityGatewayService.remove(level, player.getUUID());
        SunkenCityStage.RUNTIME.reset(player);
    }

    @Override
    public void initializePlayer(ServerPlayer player) {
        boolean locationActive = QuestProgress.status(player, SunkenCityStage.LOCATION_QUEST)
                == QuestStatus.ACTIVE;
        boolean entryActive = QuestProgress.status(player, SunkenCityStage.ENTRY_QUEST)
                == QuestStatus.ACTIVE;
        boolean bossActive = ActTwoQuestRuntimeState.isFieldActive(player, SunkenCityStage.BOSS_QUEST);
        // Players with no active chapter quest are left alone; no gateway is resolved for them.
        if (!SunkenCityRitualQuestService.hasActiveChapterQuest(player)) return;
        ServerLevel overworld = player.getServer().overworld();
        QuestTarget gate = SunkenCityGatewayService.resolve(overworld, player,
                overworld.getSharedSpawnPos());
        if (gate == null) return;
        // The gateway and the runtime are both ensured before the quest system is told the
        // location is ready.
        SunkenCityGatewayService.ensureGateway(overworld, gate);
        SunkenCityStage.RUNTIME.ensure(player);
        // While the boss field is active, the boss quest targets the gate and hunts from the
        // runtime's boss anchor.
        if (bossActive) {
            QuestProgress.setTarget(player, SunkenCityStage.BOSS_QUEST, gate);
            QuestProgress.setHuntAnchor(player, SunkenCityStage.BOSS_QUEST,
                    SunkenCityStage.RUNTIME.bossAnchor(player));
        }
        QuestService.authoredLocationReady(player, SunkenCityStage.AUTHORED_LOCATION, gate);
    }
}
