/*
 * Decides where a portal sends an entity for the mechanical factory. In the overworld, a player
 * near their saved gateway who has cleared the prerequisites is sent into their instance once the
 * runtime reports it ready. Inside the instance dimension, a player near the return portal is sent
 * back beside the surface gateway. Non-players, other dimensions and failed checks yield null,
 * meaning this service supplies no transition. Both directions build the transition through
 * transition, which also fires the quest hooks after arrival.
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

public final class MechanicalFactoryPortalService {
    /**
     * Squared distance limit, so a portal matches within 5 blocks. An offset of (3, 4, 0) gives 9
     * + 16 = 25 and passes, while (3, 4, 1) gives 26 and fails.
     */
    private static final int MAX_PORTAL_OFFSET_SQUARED = 25;

    private MechanicalFactoryPortalService() {}

    @Nullable
    public static DimensionTransition destination(ServerLevel currentLevel, Entity entity,
                                                  BlockPos portalPosition) {
        if (!(entity instanceof ServerPlayer player)) {
            return null;
        }
        if (currentLevel.dimension().equals(MechanicalFactoryStage.INSTANCE_DIMENSION)) {
            return returnToSurface(player, portalPosition);
        }
        if (!currentLevel.dimension().equals(Level.OVERWORLD)) {
            return null;
        }
        return enterInstance(player, portalPosition);
    }

    @Nullable
    private static DimensionTransition enterInstance(ServerPlayer player, BlockPos portalPosition) {
        QuestTarget gateway = MechanicalFactoryGatewayService.saved(
                player.getServer().overworld(), player.getUUID());
        // The gateway check comes first, so a player with no saved gateway, or one too far away,
        // gets null before any quest status is read.
        if (!isNearby(portalPosition, gateway) || !mayEnter(player)) {
            return null;
        }
        // ensure runs first, so the readiness check sees the state it leaves. Until the instance
        // is ready the player only gets the action-bar preparation message and stays put.
        MechanicalFactoryStage.RUNTIME.ensure(player);
        if (!MechanicalFactoryStage.RUNTIME.isReady(player)) {
            player.displayClientMessage(
                    MechanicalFactoryStage.RUNTIME.preparationMessage(player), true);
            return null;
        }
        ServerLevel instance = MechanicalFactoryStage.RUNTIME.instanceLevel(player);
        if (instance == null) {
            return null;
        }
        player.displayClientMessage(Component.translatable(
                "message.megacataclysm.factory.entered"), true);
        return transition(instance, MechanicalFactoryStage.RUNTIME.arrival(player),
                player, MechanicalFactoryStage.RUNTIME.arrivalYaw(player), true);
    }

    @Nullable
    private static DimensionTransition returnToSurface(ServerPlayer player,
                                                       BlockPos portalPosition) {
        QuestTarget gateway = MechanicalFactoryGatewayService.saved(
                player.getServer().overworld(), player.getUUID());
        // Needs the saved gateway to know where to land, and a portal within the same 5-block
        // limit of this player's return portal.
        if (gateway == null
                || portalPosition.distSqr(MechanicalFactoryStage.RUNTIME.returnPortal(player))
                > MAX_PORTAL_OFFSET_SQUARED) {
            return null;
        }
        // The landing spot is derived from the gateway position and the south facing through
        // PortalArrivalBoundary. The yaw of 180 below turns the player to face north.
        BlockPos arrival = PortalArrivalBoundary.authoredArrival(
                new BlockPos(gateway.x(), gateway.y(), gateway.z()), Direction.SOUTH);
        player.displayClientMessage(Component.translatable(
                "message.megacataclysm.factory.exited"), true);
        return transition(player.getServer().overworld(), arrival, player, 180.0F, false);
    }

    /**
     * Requires the Cursed Pyramid boss quest to be completed plus some later progress: the
     * location quest completed, or the entry or boss quest active or completed. For example, with
     * the previous boss done but only the location quest active and nothing else started, entry is
     * refused.
     */
    private static boolean mayEnter(ServerPlayer player) {
        QuestStatus cursedPyramid = QuestProgress.status(
                player, MechanicalFactoryStage.PREVIOUS_BOSS_QUEST);
        QuestStatus location = QuestProgress.status(
                player, MechanicalFactoryStage.LOCATION_QUEST);
        QuestStatus entry = QuestProgress.status(player, MechanicalFactoryStage.ENTRY_QUEST);
        QuestStatus boss = QuestProgress.status(player, MechanicalFactoryStage.BOSS_QUEST);
        return cursedPyramid == QuestStatus.COMPLETED
                && (location == QuestStatus.COMPLETED
                || entry == QuestStatus.ACTIVE || entry == QuestStatus.COMPLETED
                || boss == QuestStatus.ACTIVE || boss == QuestStatus.COMPLETED);
    }

    /**
     * Same 5-block test as in returnToSurface, computed by hand on the target's integer
     * coordinates. A null target counts as not nearby.
     */
    private static boolean isNearby(BlockPos position, @Nullable QuestTarget target) {
        if (target == null) {
            return false;
        }
        int dx = position.getX() - target.x();
        int dy = position.getY() - target.y();
        int dz = position.getZ() - target.z();
        return dx * dx + dy * dy + dz * dz <= MAX_PORTAL_OFFSET_SQUARED;
    }

    private static DimensionTransition transition(ServerLevel targetLevel, BlockPos arrival,
                                                  ServerPlayer player, float yaw,
                                                  boolean entering) {
        // The player lands at the bottom centre of the arrival block with zero velocity and keeps
        // their current pitch. The callback keeps the vanilla portal sound and portal ticket
        // before running the quest hooks.
        return new DimensionTransition(
                targetLevel, Vec3.atBottomCenterOf(arrival), Vec3.ZERO,
                yaw, player.getXRot(), transferred -> {
            DimensionTransition.PLAY_PORTAL_SOUND.onTransition(transferred);
            DimensionTransition.PLACE_PORTAL_TICKET.onTransition(transferred);
            // On entry, the rift portal is reported to QuestService and the runtime tries to bind
            // the boss. On return, the endpoint service is notified. Both branches first check
            // that the transferred entity is a ServerPlayer.
            if (entering && transferred instanceof ServerPlayer entered) {
                QuestService.onPortalEntered(entered,
                        MegaCataclysmContent.MECHANICAL_RIFT.getId());
                MechanicalFactoryStage.RUNTIME.bindBossIfReady(entered);
            } else if (!entering && transferred instanceof ServerPlayer returned) {
                QuestPortalEndpointService.onReturnTraversed(returned);
            }
        });
    }
}
