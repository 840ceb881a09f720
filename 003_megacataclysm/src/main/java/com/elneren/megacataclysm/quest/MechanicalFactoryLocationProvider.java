/*
 * Acts as the authored quest location provider for the mechanical factory rift. It turns the
 * stage's authored location into an overworld gateway target and reports whether that gateway is
 * still being prepared. It points the entry quest's successor at the instance boss anchor. It also
 * clears the gateway and runtime state when the saved location is dropped. initializePlayer
 * restores the gateway, instance and boss-quest targets for a player whose factory quests are
 * under way.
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

public final class MechanicalFactoryLocationProvider implements AuthoredQuestLocationProvider {
    @Override
    public ResourceLocation id() {
        return CataclysmAuthoredLocationDefinitions.MECHANICAL_FACTORY_RIFT.id();
    }

    @Nullable
    @Override
    public QuestTarget resolve(ServerLevel level, ServerPlayer player,
                               QuestDefinition definition, BlockPos from) {
        QuestLocationDefinition target = definition.location();
        // Only definitions naming this stage's authored location are handled, and only in the
        // overworld; anything else yields null.
        if (target == null
                || !MechanicalFactoryStage.AUTHORED_LOCATION.equals(target.authoredLocation())
                || !level.dimension().equals(Level.OVERWORLD)) {
            return null;
        }
        QuestTarget gateway = MechanicalFactoryGatewayService.resolve(level, player, from);
        // The instance runtime is prepared only once a gateway has been found. A null gateway is
        // returned unchanged.
        if (gateway != null) {
            MechanicalFactoryStage.RUNTIME.ensure(player);
        }
        return gateway;
    }

    @Override
    public boolean isPreparing(ServerPlayer player, QuestDefinition definition) {
        return MechanicalFactoryGatewayService.isPreparing(player.getUUID());
    }

    @Override
    public QuestTarget successorAnchor(ServerPlayer player,
                                       QuestDefinition definition,
                                       QuestTarget acquiredTarget) {
        // For the entry quest the anchor is the runtime's boss anchor for this player. For any
        // other definition the acquired target passes through unchanged.
        return MechanicalFactoryStage.ENTRY_QUEST.equals(definition.id())
                ? MechanicalFactoryStage.RUNTIME.bossAnchor(player)
                : acquiredTarget;
    }

    @Override
    public void clearSavedLocation(ServerLevel level, ServerPlayer player,
                                   QuestDefinition definition) {
        QuestLocationDefinition target = definition.location();
        // Removes the saved gateway and then resets the player's runtime state, but only for
        // definitions bound to this stage's authored location.
        if (target != null
                && MechanicalFactoryStage.AUTHORED_LOCATION.equals(target.authoredLocation())) {
            MechanicalFactoryGatewayService.remove(level, player.getUUID());
            MechanicalFactoryStage.RUNTIME.reset(player);
        }
    }

    @Override
    public void initializePlayer(ServerPlayer player) {
        boolean locationActive = QuestProgress.status(player, MechanicalFactoryStage.LOCATION_QUEST)
                == QuestStatus.ACTIVE;
        boolean entryActive = QuestProgress.status(player, MechanicalFactoryStage.ENTRY_QUEST)
                == QuestStatus.ACTIVE;
        boolean bossActive = ActTwoQuestRuntimeState.isFieldActive(
                player, MechanicalFactoryStage.BOSS_QUEST);
        // Players with none of the three quests in progress are left alone, and no gateway is
        // resolved for them.
        if (!locationActive && !entryActive && !bossActive) {
            return;
        }
        ServerLevel overworld = player.getServer().overworld();
        // Uses the overworld shared spawn as the fallback origin, which only matters when no Ashen
        // Arena gateway is saved.
        QuestTarget gateway = MechanicalFactoryGatewayService.resolve(
                overworld, player, overworld.getSharedSpawnPos());
        if (gateway == null) {
            return;
        }
        // The gateway is built, the instance ensured and the boss targets set, all before
        // authoredLocationReady is signalled.
        MechanicalFactoryGatewayService.ensureGateway(overworld, gateway);
        MechanicalFactoryStage.RUNTIME.ensure(player);
        // For an active boss quest the target is the surface gateway, while the hunt anchor is the
        // boss position supplied by the runtime.
        if (bossActive) {
            QuestProgress.setTarget(player, MechanicalFactoryStage.BOSS_QUEST, gateway);
            QuestProgress.setHuntAnchor(
                    player, MechanicalFactoryStage.BOSS_QUEST,
                    MechanicalFactoryStage.RUNTIME.bossAnchor(player));
        }
        QuestService.authoredLocationReady(
                player, MechanicalFactoryStage.AUTHORED_LOCATION, gateway);
    }
}
