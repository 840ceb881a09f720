/*
 * Finds, reads, removes and builds the overworld gateway for the Frosted Prison chapter, handing
 * every call to CampaignGatewayService together with a spec rebuilt on each call. Resolving starts
 * its search at the player's saved Cursed Pyramid gateway when one exists, or otherwise at the
 * supplied anchor. The player's saved gateways from five other chapters, plus the pyramid one, are
 * passed as positions the result must not reuse.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacore.quest.QuestTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

final class FrostedPrisonGatewayService {

  /**
   * Every spec built here carries this same path, so resolve, saved, remove, ensureGateway and
   * isPreparing all address the same gateway configuration.
   */
  private static final String DATA_PATH = "authored/frosted_prison_gateway";

  private FrostedPrisonGatewayService() {}

  @Nullable
  static QuestTarget resolve(
    final ServerLevel level,
    final ServerPlayer player,
    final BlockPos playerAnchor
  ) {
    final QuestTarget previous = CursedPyramidGatewayService.saved(level, player.getUUID());
    // Example: a saved pyramid gateway at (100, 64, -20) makes the search start there; with none
    // saved, the search starts at playerAnchor.
    final BlockPos search = previous == null
      ? playerAnchor
      : new BlockPos(previous.x(), previous.y(), previous.z());
    // Gateways of the other chapters must not be reused for this one.
    final List<QuestTarget> forbidden = new ArrayList<>();
    add(forbidden, SoulForgeGatewayService.saved(level, player.getUUID()));
    add(forbidden, VoidCitadelGatewayService.saved(level, player.getUUID()));
    add(forbidden, AshenArenaGatewayService.saved(level, player.getUUID()));
    add(forbidden, MechanicalFactoryGatewayService.saved(level, player.getUUID()));
    add(forbidden, SunkenCityGatewayService.saved(level, player.getUUID()));
    // The pyramid gateway is also forbidden, so the search may start at it but must not return it.
    add(forbidden, previous);
    // List.copyOf hands over an unmodifiable snapshot and throws on null elements, which add
    // already filters out.
    return CampaignGatewayService.resolve(
      level,
      player,
      search,
      spec(),
      List.copyOf(forbidden)
    );
  }

  @Nullable
  static QuestTarget saved(final ServerLevel level, final UUID playerId) {
    return CampaignGatewayService.saved(level, playerId, spec());
  }

  static void remove(final ServerLevel level, final UUID playerId) {
    CampaignGatewayService.remove(level, playerId, spec());
  }

  static void ensureGateway(final ServerLevel level, final QuestTarget target) {
    CampaignGatewayService.ensure(level, target, spec());
  }

  static boolean isPreparing(final UUID playerId) {
    return CampaignGatewayService.isPreparing(playerId, spec());
  }

  /**
   * Skips chapters with no saved gateway for this player, so only real positions reach the
   * forbidden list.
   */
  private static void add(
    final List<QuestTarget> targets,
    @Nullable final QuestTarget target
  ) {
    if (target != null) {
      targets.add(target);
    }
  }

  /**
   * Built anew on each call and never cached; the arguments follow GatewaySpec's constructor
   * order, with the frost rift registry entry cast to a Block.
   */
  private static CampaignGatewayService.GatewaySpec spec() {
    return new CampaignGatewayService.GatewaySpec(
      FrostedPrisonStage.AUTHORED_LOCATION,
      FrostedPrisonStage.ENTRY_QUEST,
      DATA_PATH,
      "@megacore.translate:dungeon.megacataclysm.frosted_prison",
      (Block) MegaCataclysmContent.FROST_RIFT.get(),
      Blocks.PACKED_ICE.defaultBlockState(),
      Blocks.BLUE_ICE.defaultBlockState(),
      Blocks.SEA_LANTERN.defaultBlockState(),
      Blocks.CRYING_OBSIDIAN.defaultBlockState(),
      Blocks.IRON_BLOCK.defaultBlockState(),
      Blocks.LIGHTNING_ROD.defaultBlockState(),
      Blocks.SOUL_FIRE.defaultBlockState(),
      6
    );
  }
}
