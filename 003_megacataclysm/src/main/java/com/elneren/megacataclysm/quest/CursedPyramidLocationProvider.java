/*
 * Connects the Cursed Pyramid to the quest framework's authored-location API under the SAND_RIFT
 * definition id. resolve answers only for the pyramid's authored location in the overworld; it
 * delegates to the gateway service and ensures the instance stage only after a gateway resolves.
 * successorAnchor sends the quest after the entry quest to the boss anchor. clearSavedLocation
 * removes the gateway and resets the stage together. initializePlayer rebuilds gateway, stage,
 * quest targets and boss anchors for players with any pyramid quest in progress, then reports the
 * location as ready.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacore.quest.QuestDefinition;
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

public final class CursedPyramidLocationProvider implements AuthoredQuestLocationProvider {
    @Override
    public ResourceLocation id() {
        return CataclysmAuthoredLocationDefinitions.SAND_RIFT.id();
    }

    @Override
    @Nullable
    public QuestTarget resolve(ServerLevel level, ServerPlayer player, QuestDefinition definition, BlockPos origin) {
        var location = definition.location();
        // Returning null tells the framework this provider has no target for other locations or
        // dimensions.
        if (location == null
                || !CursedPyramidStage.AUTHORED_LOCATION.equals(location.authoredLocation())
                || !level.dimension().equals(Level.OVERWORLD)) {
            return null;
        }
        QuestTarget resolved = CursedPyramidGatewayService.resolve(level, player, origin);
        if (resolved != null) {
            // The instance stage is ensured only once the overworld gateway has resolved.
            CursedPyramidStage.RUNTIME.ensure(player);
        }
        return resolved;
    }

    @Override
    public boolean isPreparing(ServerPlayer player, QuestDefinition definition) {
        return CursedPyramidGatewayService.isPreparing(player.getUUID());
    }

    @Override
    public QuestTarget successorAnchor(
            ServerPlayer player,
            QuestDefinition definition,
            QuestTarget resolvedEntrance
    ) {
        // After the entry quest, the anchor is the boss inside the instance; every other quest
        // keeps the resolved entrance.
        return CursedPyramidStage.ENTRY_QUEST.equals(definition.id())
                ? CursedPyramidStage.RUNTIME.bossAnchor(player)
                : resolvedEntrance;
    }

    @Override
    public void clearSavedLocation(ServerLevel level, ServerPlayer player, QuestDefinition definition) {
        var location = definition.location();
        // Only the pyramid's own location clears anything, and the gateway and the stage are reset
        // together for that player.
        if (location != null && CursedPyramidStage.AUTHORED_LOCATION.equals(location.authoredLocation())) {
            CursedPyramidGatewayService.remove(level, player.getUUID());
            CursedPyramidStage.RUNTIME.reset(player);
        }
    }

    @Override
    public void initializePlayer(ServerPlayer player) {
        // Only players with an active pyramid quest get their gateway and stage restored.
        boolean locationActive = QuestProgress.status(player, CursedPyramidStage.LOCATION_QUEST) == QuestStatus.ACTIVE;
        boolean entryActive = QuestProgress.status(player, CursedPyramidStage.ENTRY_QUEST) == QuestStatus.ACTIVE;
        boolean necklaceActive = QuestProgress.status(player, CursedPyramidStage.NECKLACE_QUEST) == QuestStatus.ACTIVE;
        boolean awakenActive = QuestProgress.status(player, CursedPyramidStage.AWAKEN_QUEST) == QuestStatus.ACTIVE;
        // The boss quest is judged by ActTwoQuestRuntimeState's field activity, not by its
        // QuestProgress status.
        boolean bossActive = ActTwoQuestRuntimeState.isFieldActive(player, CursedPyramidStage.BOSS_QUEST);
        if (!locationActive && !entryActive && !necklaceActive && !awakenActive && !bossActive) {
            return;
        }
        ServerLevel level = player.getServer().overworld();
        // The world's shared spawn is the fallback origin when the player has no Sunken City
        // gateway.
        QuestTarget resolved = CursedPyramidGatewayService.resolve(level, player, level.getSharedSpawnPos());
        if (resolved == null) {
            return;
        }
        // Order: gateway blocks, stage, quest targets, boss target and hunt anchor, and only then
        // the readiness notice, so the ready location already has all of these in place.
        CursedPyramidGatewayService.ensureGateway(level, resolved);
        CursedPyramidStage.RUNTIME.ensure(player);
        CursedPyramidQuestService.refreshTargets(player);
        if (bossActive) {
            // The boss quest points at the surface gateway, while its hunt anchor is the boss
            // position inside the instance.
            QuestProgress.setTarget(player, CursedPyramidStage.BOSS_QUEST, resolved);
            QuestProgress.setHuntAnchor(player, CursedPyramidStage.BOSS_QUEST, CursedPyramidStage.RUNTIME.bossAnchor(player));
        }
        QuestService.authoredLocationReady(player, CursedPyramidStage.AUTHORED_LOCATION, resolved);
    }
}
