/*
 * Decides where a player goes on touching the Sunken City rift: from the overworld into the
 * player's instance, or from the instance back to the saved surface gateway. Entry also requires
 * the previous stage's boss quest to be completed. The instance runtime supplies the arrival
 * point, the arrival facing and the preparation message. A null result means the player is not
 * moved. A returned transition carries a callback that reports the entry or return to the quest
 * services after the move.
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

public final class SunkenCityPortalService {
    /**
     * Largest squared block offset accepted between a touched portal and its expected spot, i.e. 5
     * blocks; e.g. (0, 3, 4) gives 0 + 9 + 16 = 25 and passes, while (1, 3, 4) gives 26 and fails.
     */
    private static final int MAX_PORTAL_OFFSET_SQUARED = 25;

    private SunkenCityPortalService() {
    }

    @Nullable
    public static DimensionTransition destination(ServerLevel currentLevel, Entity entity, BlockPos portalPosition) {
        if (!(entity instanceof ServerPlayer player)) return null;
        // Inside the instance a portal only ever leads out; any dimension other than this one and
        // the overworld yields null.
        if (currentLevel.dimension().equals(SunkenCityStage.INSTANCE_DIMENSION)) {
            return returnToSurface(player, portalPosition);
        }
        if (!currentLevel.dimension().equals(Level.OVERWORLD)) {
            return null;
        }
        return enterInstance(player, portalPosition);
    }

    @Nullable
    private static DimensionTransition enterInstance(ServerPlayer player, BlockPos portalPosition) {
        QuestTarget surface = SunkenCityGatewayService.saved(
                player.getServer().overworld(), player.getUUID());
        // A missing saved gateway fails isNearby, so no quest state is read for such players.
        if (!isNearby(portalPosition, surface) || !mayEnter(player)) return null;
        // ensure runs on each attempt, ahead of isReady; until the instance is ready, the
        // runtime's own message shows on the action bar and the player stays put.
        SunkenCityStage.RUNTIME.ensure(player);
        if (!SunkenCityStage.RUNTIME.isReady(player)) {
            player.displayClientMessage(SunkenCityStage.RUNTIME.preparationMessage(player), true);
            return null;
        }
        ServerLevel instance = SunkenCityStage.RUNTIME.instanceLevel(player);
        // If no instance level comes back, there is no move and no entry message.
        if (instance == null) return null;
        player.displayClientMessage(Component.translatable("message.megacataclysm.sunken_city.entered"), true);
        // Entry facing comes from the runtime for this player, unlike the fixed yaw of 180 used on
        // return.
        return transition(instance, SunkenCityStage.RUNTIME.arrival(player), player,
                SunkenCityStage.RUNTIME.arrivalYaw(player), true);
    }

    @Nullable
    private static DimensionTransition returnToSurface(ServerPlayer player, BlockPos portalPosition) {
        QuestTarget surface = SunkenCityGatewayService.saved(
                player.getServer().overworld(), player.getUUID());
        // The exit check uses the instance's return portal position and the same limit of 25;
        // without a saved surface gateway there is no landing point, so the exit is refused.
        if (surface == null || portalPosition.distSqr(
                SunkenCityStage.RUNTIME.returnPortal(player)) > MAX_PORTAL_OFFSET_SQUARED) return null;
        // The player lands by the saved gateway, at a block derived with Direction.SOUTH, facing
        // yaw 180.
        BlockPos arrival = PortalArrivalBoundary.authoredArrival(
                new BlockPos(surface.x(), surface.y(), surface.z()), Direction.SOUTH);
        player.displayClientMessage(Component.translatable("message.megacataclysm.sunken_city.exited"), true);
        return transition(player.getServer().overworld(), arrival, player, 180.0F, false);
    }

    private static boolean mayEnter(ServerPlayer player) {
        QuestStatus previous = QuestProgress.status(player, SunkenCityStage.PREVIOUS_BOSS_QUEST);
        QuestStatus location = QuestProgress.status(player, SunkenCityStage.LOCATION_QUEST);
        QuestStatus entry = QuestProgress.status(player, SunkenCityStage.ENTRY_QUEST);
        QuestStatus boss = QuestProgress.status(player, SunkenCityStage.BOSS_QUEST);
        // The previous boss quest must be completed in every case; on top of that, a completed
        // find quest or an active or completed entry or boss quest opens the rift. E.g. a
        // completed previous boss with only an active find quest keeps it shut.
        return previous == QuestStatus.COMPLETED && (location == QuestStatus.COMPLETED
                || entry == QuestStatus.ACTIVE || entry == QuestStatus.COMPLETED
                || boss == QuestStatus.ACTIVE || boss == QuestStatus.COMPLETED);
    }

    private static boolean isNearby(BlockPos position, @Nullable QuestTarget target) {
        if (target == null) return false;
        int dx = position.getX() - target.x();
        int dy = position.getY() - target.y();
        int dz = position.getZ() - target.z();
        // Squared distance in whole blocks, height included.
        return dx * dx + dy * dy + dz * dz <= MAX_PORTAL_OFFSET_SQUARED;
    }

    private static DimensionTransition transition(ServerLevel targetLevel, BlockPos arrival, ServerPlayer player,
            float yaw, boolean entering) {
        // The player arrives at the block's bottom centre with zero velocity and keeps their
        // current pitch.
        return new DimensionTransition(targetLevel, Vec3.atBottomCenterOf(arrival), Vec3.ZERO, yaw,
                player.getXRot(), transferred -> {
                    DimensionTransition.PLAY_PORTAL_SOUND.onTransition(transferred);
                    DimensionTransition.PLACE_PORTAL_TICKET.onTransition(transferred);
                    // Entering players report the rift block id and bind the boss if it is ready;
                    // returning players notify the endpoint service; other entities get only the
                    // sound and the ticket.
                    if (entering && transferred instanceof ServerPlayer entered) {
                        QuestService.onPortalEntered(entered, MegaCataclysmContent.ABYSSAL_RIFT.getId());
                        SunkenCityStage.RUNTIME.bindBossIfReady(entered);
                    } else if (!entering && transferred instanceof ServerPlayer returned) {
                        QuestPortalEndpointService.onReturnTraversed(returned);
                    }
                });
    }
}
