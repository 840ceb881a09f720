/*
 * Chooses where the arena rift block sends a player. From the overworld it enters the player's
 * instance. From the instance dimension it returns to their surface gateway. Anything else gets
 * null, so no teleport happens. Entry requires the portal to be close to the saved gateway, enough
 * quest progress, and a ready instance. Return requires the portal to be close to the player's
 * recorded return portal. Both paths build a transition whose callback plays the portal sound,
 * places a chunk ticket, and then notifies the quest services for the direction taken.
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

public final class AshenArenaPortalService {
    /**
     * Squared block distance, a radius of 5: an offset of (3, 0, 4) gives 25 and is accepted,
     * while (3, 1, 4) gives 26 and is rejected.
     */
    private static final int MAX_PORTAL_OFFSET_SQUARED = 25;

    private AshenArenaPortalService() {
    }

    @Nullable
    public static DimensionTransition destination(ServerLevel currentLevel, Entity entity,
                                                  BlockPos portalPosition) {
        // Non-player entities get null and are not moved.
        if (!(entity instanceof ServerPlayer player)) return null;
        if (currentLevel.dimension().equals(AshenArenaInstanceService.INSTANCE_DIMENSION)) {
            return returnToSurface(player, portalPosition);
        }
        if (!currentLevel.dimension().equals(Level.OVERWORLD)) return null;
        return enterInstance(player, portalPosition);
    }

    @Nullable
    private static DimensionTransition enterInstance(ServerPlayer player, BlockPos portalPosition) {
        QuestTarget surface = AshenArenaGatewayService.saved(
                player.getServer().overworld(), player.getUUID());
        // Rejects a rift that is not the player's own saved gateway, and players without enough
        // progress; a missing gateway fails isNearby.
        if (!isNearby(portalPosition, surface) || !mayEnter(player)) return null;
        // Ensure runs before the readiness check so that a first attempt can start preparing the
        // instance.
        AshenArenaInstanceService.ensure(player);
        // While the instance is not ready the player sees a preparation message on the action bar
        // and stays put.
        if (!AshenArenaInstanceService.isReady(player)) {
            player.displayClientMessage(AshenArenaInstanceService.preparationMessage(player), true);
            return null;
        }
        ServerLevel instance = AshenArenaInstanceService.instanceLevel(player);
        if (instance == null) return null;
        player.displayClientMessage(Component.translatable(
                "message.megacataclysm.ashen_arena.entered"), true);
        return transition(instance, AshenArenaInstanceService.arrival(player), player,
                AshenArenaInstanceService.arrivalYaw(player), true);
    }

    @Nullable
    private static DimensionTransition returnToSurface(ServerPlayer player, BlockPos portalPosition) {
        QuestTarget surface = AshenArenaGatewayService.saved(
                player.getServer().overworld(), player.getUUID());
        // Only the player's own recorded return portal, within the same 5-block radius, leads back
        // to the surface.
        if (surface == null || portalPosition.distSqr(
                AshenArenaInstanceService.returnPortal(player))
                > MAX_PORTAL_OFFSET_SQUARED) {
            return null;
        }
        // Arrival is derived from the saved surface gateway with a south-facing boundary, then the
        // player is turned to yaw 180.
        BlockPos arrival = PortalArrivalBoundary.authoredArrival(
                new BlockPos(surface.x(), surface.y(), surface.z()), Direction.SOUTH);
        player.displayClientMessage(Component.translatable(
                "message.megacataclysm.ashen_arena.exited"), true);
        return transition(player.getServer().overworld(), arrival, player, 180.0F, false);
    }

    private static boolean mayEnter(ServerPlayer player) {
        // Requires the previous boss quest completed, plus at least one later arena step. Example:
        // previous COMPLETED, location ACTIVE, entry and boss NOT started gives false.
        QuestStatus previous = QuestProgress.status(player, AshenArenaStage.PREVIOUS_BOSS_QUEST);
        QuestStatus location = QuestProgress.status(player, AshenArenaStage.LOCATION_QUEST);
        QuestStatus entry = QuestProgress.status(player, AshenArenaStage.ENTRY_QUEST);
        QuestStatus boss = QuestProgress.status(player, AshenArenaStage.BOSS_QUEST);
        return previous == QuestStatus.COMPLETED
                && (location == QuestStatus.COMPLETED
                || entry == QuestStatus.ACTIVE
                || entry == QuestStatus.COMPLETED
                || boss == QuestStatus.ACTIVE
                || boss == QuestStatus.COMPLETED);
    }

    /**
     * Straight 3D squared distance from the portal block to the saved target.
     */
    private static boolean isNearby(BlockPos position, @Nullable QuestTarget target) {
        if (target == null) return false;
        int dx = position.getX() - target.x();
        int dy = position.getY() - target.y();
        int dz = position.getZ() - target.z();
        return dx * dx + dy * dy + dz * dz <= MAX_PORTAL_OFFSET_SQUARED;
    }

    private static DimensionTransition transition(ServerLevel targetLevel, BlockPos arrival,
                                                  ServerPlayer player, float yaw,
                                                  boolean entering) {
        // Lands the player at the bottom center of the arrival block with zero velocity, keeping
        // their current pitch.
        return new DimensionTransition(targetLevel, Vec3.atBottomCenterOf(arrival), Vec3.ZERO,
                yaw, player.getXRot(), transferred -> {
            DimensionTransition.PLAY_PORTAL_SOUND.onTransition(transferred);
            DimensionTransition.PLACE_PORTAL_TICKET.onTransition(transferred);
            // The quest hooks run in the callback, after transfer, so they see the player already
            // in the target level.
            if (entering && transferred instanceof ServerPlayer entered) {
                QuestService.onPortalEntered(entered,
                        MegaCataclysmContent.ASHEN_RIFT.getId());
                AshenArenaInstanceService.bindBossIfReady(entered);
            } else if (!entering && transferred instanceof ServerPlayer returned) {
                QuestPortalEndpointService.onReturnTraversed(returned);
            }
        });
    }
}
