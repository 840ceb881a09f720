/*
 * Supplies the Soul Forge rift location to the quest system. It resolves a gateway only for the
 * Soul Forge authored location in the overworld, and ensures the player's instance whenever a
 * gateway resolves. The entry quest's successor anchor is the boss anchor. Clearing the saved
 * location removes the gateway and resets the instance record. When a player with any active Soul
 * Forge stage is initialized, the gateway and instance are placed again, boss-stage targets are
 * restored, and the quest service is told the location is ready.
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

public final class SoulForgeLocationProvider
        implements AuthoredQuestLocationProvider {
    @Override
    public ResourceLocation id() {
        return CataclysmAuthoredLocationDefinitions.SOUL_FORGE_RIFT.id();
    }

    @Override
    @Nullable
    public QuestTarget resolve(
            ServerLevel level,
            ServerPlayer player,
            QuestDefinition definition,
            BlockPos origin) {
        QuestLocationDefinition location = definition.location();
        // Returns null when the definition has no location, names another authored location, or
        // the level is not the overworld.
        if (location == null
                || !SoulForgeStage.AUTHORED_LOCATION.equals(location.authoredLocation())
                || !level.dimension().equals(Level.OVERWORLD)) {
            return null;
        }
        QuestTarget gate = SoulForgeGatewayService.resolve(level, player, origin);
        // The instance is only ensured when a gateway target actually resolved.
        if (gate != null) {
            SoulForgeInstanceService.ensure(player);
        }
        return gate;
    }

    @Override
    public boolean isPreparing(ServerPlayer player, QuestDefinition definition) {
        return SoulForgeGatewayService.isPreparing(player.getUUID());
    }

    @Override
    public QuestTarget successorAnchor(
            ServerPlayer player,
            QuestDefinition definition,
            QuestTarget entrance) {
        // Only the entry quest is redirected to the boss anchor. Every other quest keeps the
        // entrance it was given.
        return SoulForgeStage.ENTRY_QUEST.equals(definition.id())
                ? SoulForgeInstanceService.bossAnchor(player)
                : entrance;
    }

    @Override
    public void clearSavedLocation(
            ServerLevel level,
            ServerPlayer player,
            QuestDefinition definition) {
        QuestLocationDefinition location = definition.location();
        // Acts only for Soul Forge definitions. The saved gateway is removed before the instance
        // record is reset.
        if (location != null
                && SoulForgeStage.AUTHORED_LOCATION.equals(location.authoredLocation())) {
            SoulForgeGatewayService.remove(level, player.getUUID());
            SoulForgeInstanceService.reset(player);
        }
    }

    @Override
    public void initializePlayer(ServerPlayer player) {
        boolean locationActive = QuestProgress.status(
                player,
                SoulForgeStage.LOCATION_QUEST) == QuestStatus.ACTIVE;
        boolean entryActive = QuestProgress.status(
                player,
                SoulForgeStage.ENTRY_QUEST) == QuestStatus.ACTIVE;
        boolean bossActive = ActTwoQuestRuntimeState.isFieldActive(
                player,
                SoulForgeStage.BOSS_QUEST);
        // Players with no active Soul Forge stage are left untouched.
        if (!locationActive && !entryActive && !bossActive) {
            return;
        }
        ServerLevel overworld = player.getServer().overworld();
        // The world spawn is only the fallback. The previous gate quest's overworld target is used
        // first when it exists.
        QuestTarget gate = SoulForgeGatewayService.resolve(
                overworld,
                player,
                overworld.getSharedSpawnPos());
        if (gate == null) {
            return;
        }
        // Places the gateway blocks again and then makes sure the instance exists, before any
        // quest state is updated.
        SoulForgeGatewayService.ensureGateway(overworld, gate);
        SoulForgeInstanceService.ensure(player);
        // For the boss stage, the quest target is set to the gateway and the hunt anchor to the
        // instance's boss anchor.
        if (bossActive) {
            QuestProgress.setTarget(
                    player,
                    SoulForgeStage.BOSS_QUEST,
                    gate);
            QuestProgress.setHuntAnchor(
                    player,
                    SoulForgeStage.BOSS_QUEST,
                    SoulForgeInstanceService.bossAnchor(player));
        }
        // Runs for each active stage once a gateway has resolved, after the placement above.
        QuestService.authoredLocationReady(
                player,
                SoulForgeStage.AUTHORED_LOCATION,
                gate);
    }
}
