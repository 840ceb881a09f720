/*
 * Decides where a frost rift portal sends an entity, and only server players ever move. From the
 * overworld, entry needs the portal within five blocks of the player's saved gateway and the quest
 * gates passed, then waits for the prison runtime to be ready before sending the player to its
 * arrival point in their instance level. From the instance dimension, leaving needs the portal
 * near the runtime's return portal and lands the player at the saved overworld gateway. The
 * transition callback plays the portal sound, places the portal ticket and reports the entry or
 * return to the quest services.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacore.location.PortalArrivalBoundary;
import com.elneren.megacore.quest.QuestPortalEndpointService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class FrostedPrisonPortalService {

  /**
   * Squared distance, so up to five blocks in a straight line: an offset of (3, 0, 4) gives 25 and
   * passes, while (3, 1, 4) gives 26 and fails.
   */
  private static final int MAX_PORTAL_OFFSET_SQUARED = 25;

  private FrostedPrisonPortalService() {}

  @Nullable
  public static DimensionTransition destination(
    final ServerLevel source,
    final Entity entity,
    final BlockPos portalPos
  ) {
    // A null transition means no teleport, so other entities pass through without moving.
    if (!(entity instanceof final ServerPlayer player)) {
      return null;
    }
    if (source.dimension().equals(FrostedPrisonStage.INSTANCE_DIMENSION)) {
      return leave(player, portalPos);
    }
    if (source.dimension().equals(Level.OVERWORLD)) {
      return enter(player, portalPos);
    }
    return null;
  }

  @Nullable
  private static DimensionTransition enter(
    final ServerPlayer player,
    final BlockPos portalPos
  ) {
    final QuestTarget surface = FrostedPrisonGatewayService.saved(
      player.getServer().overworld(), player.getUUID()
    );
    // With no saved gateway, near returns false and the portal does nothing for this player.
    if (
      !near(portalPos, surface)
      || !mayEnter(player)
    ) {
      return null;
    }
    // The runtime is ensured before the readiness check; while it is still preparing, the player
    // gets an action bar message and stays put.
    FrostedPrisonStage.RUNTIME.ensure(player);
    if (!FrostedPrisonStage.RUNTIME.isReady(player)) {
      player.displayClientMessage(
        FrostedPrisonStage.RUNTIME.preparationMessage(player), true
      );
      return null;
    }
    final ServerLevel instance = FrostedPrisonStage.RUNTIME.instanceLevel(player);
    if (instance == null) {
      return null;
    }
    player.displayClientMessage(
      Component.translatable("message.megacataclysm.prison.entered"), true
    );
    return transition(
      instance,
      FrostedPrisonStage.RUNTIME.arrival(player),
      player,
      FrostedPrisonStage.RUNTIME.arrivalYaw(player),
      true
    );
  }

  @Nullable
  private static DimensionTransition leave(
    final ServerPlayer player,
    final BlockPos portalPos
  ) {
    final QuestTarget surface = FrostedPrisonGatewayService.saved(
      player.getServer().overworld(), player.getUUID()
    );
    // Distance is checked against the runtime's return portal; the saved surface gateway is needed
    // only as the landing point.
    if (
      surface == null
      || portalPos.distSqr(FrostedPrisonStage.RUNTIME.returnPortal(player))
        > MAX_PORTAL_OFFSET_SQUARED
    ) {
      return null;
    }
    player.displayClientMessage(
      Component.translatable("message.megacataclysm.prison.exited"), true
    );
    return transition(
      player.getServer().overworld(),
      PortalArrivalBoundary.authoredArrival(
        new BlockPos(surface.x(), surface.y(), surface.z()),
        Direction.SOUTH
      ),
      player,
      180.0F,
      false
    );
  }

  /**
   * The previous boss quest must be completed, and either a chapter quest is active or the boss
   * quest is already completed, which lets players come back after finishing.
   */
  private static boolean mayEnter(final ServerPlayer player) {
    final QuestStatus previous = QuestProgress.status(
      player, FrostedPrisonStage.PREVIOUS_BOSS_QUEST
    );
    return previous == QuestStatus.COMPLETED
      && (
        FrostedPrisonQuestService.hasActiveChapterQuest(player)
        || QuestProgress.status(player, FrostedPrisonStage.BOSS_QUEST)
          == QuestStatus.COMPLETED
      );
  }

  private static boolean near(
    final BlockPos position,
    @Nullable final QuestTarget target
  ) {
    if (target == null) {
      return false;
    }
    final int x = position.getX() - target.x();
    final int y = position.getY() - target.y();
    final int z = position.getZ() - target.z();
    // Integer squares of block offsets, compared against the same limit that leave uses.
    return x * x + y * y + z * z <= MAX_PORTAL_OFFSET_SQUARED;
  }

  private static DimensionTransition transition(
    final ServerLevel target,
    final BlockPos arrival,
    final ServerPlayer player,
    final float yaw,
    final boolean entering
  ) {
    // Arrival is at the bottom centre of the block with zero velocity, and the player's pitch is
    // kept.
    return new DimensionTransition(
      target,
      Vec3.atBottomCenterOf(arrival),
      Vec3.ZERO,
      yaw,
      player.getXRot(),
      transferred -> {
        // The default portal sound and ticket run first, then the quest hooks are added on top.
        DimensionTransition.PLAY_PORTAL_SOUND.onTransition(transferred);
        DimensionTransition.PLACE_PORTAL_TICKET.onTransition(transferred);
        // Entry reports the portal by the rift's registry id and refreshes targets now that the
        // player is inside; a return goes to the endpoint service instead.
        if (
          entering
          && transferred instanceof final ServerPlayer entered
        ) {
          QuestService.onPortalEntered(
            entered, MegaCataclysmContent.FROST_RIFT.getId()
          );
          FrostedPrisonQuestService.refreshTargets(entered);
        } else if (
          !entering
          && transferred instanceof final ServerPlayer returned
        ) {
          QuestPortalEndpointService.onReturnTraversed(returned);
        }
      }
    );
  }
}
