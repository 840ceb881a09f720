/*
 * Connects the Frosted Prison to the core quest system as an authored location provider identified
 * by the frost rift definition's id. Resolving acts only for quests whose location names the
 * prison's authored location, and only in the overworld; a found gateway also makes sure the
 * player's prison runtime exists. When a player is initialised with a chapter quest active, the
 * gateway is resolved from world spawn, built, the runtime prepared, targets refreshed and the
 * location reported ready. Clearing removes the saved gateway and resets the runtime.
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

public final class FrostedPrisonLocationProvider implements AuthoredQuestLocationProvider {

  @Override
  public ResourceLocation id() {
    return CataclysmAuthoredLocationDefinitions.FROST_RIFT.id();
  }

  @Nullable
  @Override
  public QuestTarget resolve(
    final ServerLevel level,
    final ServerPlayer player,
    final QuestDefinition definition,
    final BlockPos playerAnchor
  ) {
    final QuestLocationDefinition location = definition.location();
    // A missing location, another authored location or any dimension other than the overworld
    // yields null, leaving the quest unresolved here.
    if (
      location == null
      || !FrostedPrisonStage.AUTHORED_LOCATION.equals(location.authoredLocation())
      || !level.dimension().equals(Level.OVERWORLD)
    ) {
      return null;
    }
    final QuestTarget target = FrostedPrisonGatewayService.resolve(
      level, player, playerAnchor
    );
    // The runtime is prepared only when a gateway was actually found.
    if (target != null) {
      FrostedPrisonStage.RUNTIME.ensure(player);
    }
    return target;
  }

  @Override
  public boolean isPreparing(
    final ServerPlayer player,
    final QuestDefinition definition
  ) {
    return FrostedPrisonGatewayService.isPreparing(player.getUUID());
  }

  @Override
  public QuestTarget successorAnchor(
    final ServerPlayer player,
    final QuestDefinition definition,
    final QuestTarget gateway
  ) {
    // After the entry quest, the next quest is anchored at the seal inside the player's instance;
    // every other quest keeps the gateway as its anchor.
    return FrostedPrisonStage.ENTRY_QUEST.equals(definition.id())
      ? FrostedPrisonStage.RUNTIME.authoredAnchor(
        player, FrostedPrisonStage.SEAL_ANCHOR_LOCAL
      )
      : gateway;
  }

  @Override
  public void clearSavedLocation(
    final ServerLevel level,
    final ServerPlayer player,
    final QuestDefinition definition
  ) {
    final QuestLocationDefinition location = definition.location();
    // Definitions for other locations leave saved data alone, so clearing one chapter cannot wipe
    // this one.
    if (
      location != null
      && FrostedPrisonStage.AUTHORED_LOCATION.equals(location.authoredLocation())
    ) {
      FrostedPrisonGatewayService.remove(level, player.getUUID());
      FrostedPrisonStage.RUNTIME.reset(player);
    }
  }

  @Override
  public void initializePlayer(final ServerPlayer player) {
    if (!FrostedPrisonQuestService.hasActiveChapterQuest(player)) {
      return;
    }
    final ServerLevel overworld = player.getServer().overworld();
    // World spawn is only the fallback origin; a saved pyramid gateway takes precedence inside the
    // gateway service.
    final QuestTarget gateway = FrostedPrisonGatewayService.resolve(
      overworld, player, overworld.getSharedSpawnPos()
    );
    if (gateway == null) {
      return;
    }
    // The gateway blocks are placed before the runtime, targets and ready notice, so the location
    // reported ready already exists in the world.
    FrostedPrisonGatewayService.ensureGateway(overworld, gateway);
    FrostedPrisonStage.RUNTIME.ensure(player);
    FrostedPrisonQuestService.refreshTargets(player);
    QuestService.authoredLocationReady(
      player,
      FrostedPrisonStage.AUTHORED_LOCATION,
      gateway
    );
  }
}
