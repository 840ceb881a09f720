/*
 * Plugs the arena into the quest system as an authored location provider. It resolves the
 * overworld gateway and makes sure the player's arena instance exists once a gateway is found. It
 * clears both when the location is dropped. For the entry quest it points the next stage at the
 * boss anchor inside the instance. On player initialization it rebuilds the gateway and instance
 * for any active arena quest, re-targets the boss quest, and reports the location as ready.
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

public final class AshenArenaLocationProvider implements AuthoredQuestLocationProvider {
    @Override
    public ResourceLocation id() {
        return CataclysmAuthoredLocationDefinitions.ASHEN_ARENA_RIFT.id();
    }

    @Nullable
    @Override
    public QuestTarget resolve(ServerLevel level, ServerPlayer player, QuestDefinition definition,
                               BlockPos origin) {
        QuestLocationDefinition location = definition.location();
        // Declines unless the quest asks for this authored location and the level is the
        // overworld; the provider only places gateways there.
        if (location == null
                || !AshenArenaStage.AUTHORED_LOCATION.equals(location.authoredLocation())
                || !level.dimension().equals(Level.OVERWORLD)) {
            return null;
        }
        QuestTarget gate = AshenArenaGatewayService.resolve(level, player, origin);
        // The instance is prepared only after a gateway resolves, so no instance exists without an
        // entrance.
        if (gate != null) {
            AshenArenaInstanceService.ensure(player);
        }
        return gate;
    }

    @Override
    public boolean isPreparing(ServerPlayer player, QuestDefinition definition) {
        return AshenArenaGatewayService.isPreparing(player.getUUID());
    }

    @Override
    public QuestTarget successorAnchor(ServerPlayer player, QuestDefinition definition,
                                       QuestTarget entrance) {
        // After the entry quest, the next stage anchors on the boss position in the instance; for
        // any other quest the entrance is the anchor.
        return AshenArenaStage.ENTRY_QUEST.equals(definition.id())
                ? AshenArenaInstanceService.bossAnchor(player)
                : entrance;
    }

    @Override
    public void clearSavedLocation(ServerLevel level, ServerPlayer player,
                                   QuestDefinition definition) {
        QuestLocationDefinition location = definition.location();
        // Removes the saved gateway and resets the instance record together so the two stay in
        // step.
        if (location != null
                && AshenArenaStage.AUTHORED_LOCATION.equals(location.authoredLocation())) {
            AshenArenaGatewayService.remove(level, player.getUUID());
            AshenArenaInstanceService.reset(player);
        }
    }

    @Override
    public void initializePlayer(ServerPlayer player) {
        boolean locationActive = QuestProgress.status(player, AshenArenaStage.LOCATION_QUEST)
                == QuestStatus.ACTIVE;
        boolean entryActive = QuestProgress.status(player, AshenArenaStage.ENTRY_QUEST)
                == QuestStatus.ACTIVE;
        boolean bossActive = ActTwoQuestRuntimeState.isFieldActive(player, AshenArenaStage.BOSS_QUEST);
        // Does nothing unless at least one arena quest is active for the player.
        if (!locationActive && !entryActive && !bossActive) return;
        ServerLevel overworld = player.getServer().overworld();
        // Resolves from the world spawn, which is the origin used when no earlier gateway is
        // saved.
        QuestTarget gate = AshenArenaGatewayService.resolve(overworld, player,
                overworld.getSharedSpawnPos());
        if (gate == null) return;
        // Rebuilds the gateway blocks in the world, then the instance, before any quest state
        // refers to them.
        AshenArenaGatewayService.ensureGateway(overworld, gate);
        AshenArenaInstanceService.ensure(player);
        // The boss quest targets the surface gateway but hunts at the boss anchor inside the
        // instance.
        if (bossActive) {
            QuestProgress.setTarget(player, AshenArenaStage.BOSS_QUEST, gate);
            QuestProgress.setHuntAnchor(player, AshenArenaStage.BOSS_QUEST,
                    AshenArenaInstanceService.bossAnchor(player));
        }
        QuestService.authoredLocationReady(player, AshenArenaStage.AUTHORED_LOCATION, gate);
    }
}
