/*
 * Plugs the Acropolis into MegaCore's authored quest locations under the STORM_RIFT definition id.
 * It resolves a location only for quests whose location names the Acropolis authored location, and
 * only in the overworld. A resolved gateway also starts the player's instance runtime. Clearing
 * removes the saved gateway and resets the runtime. initializePlayer restores the gateway for
 * players already in the chapter and then reports the location as ready.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestLocationDefinition;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.AuthoredQuestLocationProvider;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class AcropolisLocationProvider implements AuthoredQuestLocationProvider {
    @Override
    public ResourceLocation id() {
        return CataclysmAuthoredLocationDefinitions.STORM_RIFT.id();
    }

    @Override
    @Nullable
    public QuestTarget resolve(
            ServerLevel level,
            ServerPlayer player,
            QuestDefinition quest,
            BlockPos searchOrigin
    ) {
        QuestLocationDefinition location = quest.location();
        // A null result means this provider gives no target for the quest in this level.
        if (location == null || !AcropolisStage.AUTHORED_LOCATION.equals(location.authoredLocation())
                || !level.dimension().equals(Level.OVERWORLD)) {
            return null;
        }
        QuestTarget gate = AcropolisGatewayService.resolve(level, player, searchOrigin);
        if (gate != null) {
            // The runtime is started only once a gateway exists. A null gate leaves it untouched
            // and passes null on.
            AcropolisStage.RUNTIME.ensure(player);
        }
        return gate;
    }

    @Override
    public boolean isPreparing(ServerPlayer player, QuestDefinition quest) {
        return AcropolisGatewayService.isPreparing(player.getUUID());
    }

    @Override
    @Nullable
    public QuestTarget successorAnchor(
            ServerPlayer player,
            QuestDefinition quest,
            QuestTarget location
    ) {
        // The entry quest's successor is anchored at the Clawdian hunt anchor. Every other quest
        // keeps the given location.
        return AcropolisStage.ENTRY_QUEST.equals(quest.id())
                ? CataclysmQuestHuntAnchorProviders.clawdianAnchor(player) : location;
    }

    @Override
    public void clearSavedLocation(
            ServerLevel level, ServerPlayer player, QuestDefinition quest
    ) {
        QuestLocationDefinition location = quest.location();
        // The quest's authored location must match, so clearing an unrelated quest neither removes
        // the gateway nor resets the runtime.
        if (location != null && AcropolisStage.AUTHORED_LOCATION.equals(location.authoredLocation())) {
            AcropolisGatewayService.remove(level, player.getUUID());
            AcropolisStage.RUNTIME.reset(player);
        }
    }

    @Override
    public void initializePlayer(ServerPlayer player) {
        if (!AcropolisQuestService.hasActiveChapterQuest(player)) {
            return;
        }
        ServerLevel overworld = player.getServer().overworld();
        QuestTarget gate = AcropolisGatewayService.resolve(
                overworld, player, overworld.getSharedSpawnPos());
        if (gate == null) {
            return;
        }
        // The order matters: the gateway is built first, then the runtime is ensured and the quest
        // ticked, and only then is the location reported ready.
        AcropolisGatewayService.ensureGateway(overworld, gate);
        AcropolisStage.RUNTIME.ensure(player);
        AcropolisQuestService.tick(player);
        QuestService.authoredLocationReady(
                player, AcropolisStage.AUTHORED_LOCATION, gate);
    }
}
