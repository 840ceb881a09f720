/*
 * Chooses where a Sand Rift portal sends a player. From the instance dimension it returns them
 * beside their saved overworld gateway, but only through the return portal the stage runtime
 * records for them. From the overworld it enters the instance, but only at the player's own
 * gateway, with the required quest progress and a ready stage. Any other entity, dimension or
 * failed check yields null. The shared transition builder runs the portal sound and chunk ticket
 * after transfer, then reports entry or return to the quest and route services.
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

public final class CursedPyramidPortalService {
    /**
     * A 5-block radius kept squared to avoid a square root. An offset of (3,4,0) gives 25 and is
     * accepted; (3,4,1) gives 26 and is rejected.
     */
    private static final int MAX_PORTAL_OFFSET_SQUARED = 25;

    private CursedPyramidPortalService() {}

    @Nullable
    public static DimensionTransition destination(
            ServerLevel currentLevel,
            Entity entity,
            BlockPos portalPosition
    ) {
        if (!(entity instanceof ServerPlayer player)) {
            return null;
        }
        if (currentLevel.dimension().equals(CursedPyramidStage.INSTANCE_DIMENSION)) {
            return returnToSurface(player, portalPosition);
        }
        if (!currentLevel.dimension().equals(Level.OVERWORLD)) {
            return null;
        }
        return enterInstance(player, portalPosition);
    }

    // The stage is ensured only when the player uses their own gateway and may enter.
    @Nullable
    private static DimensionTransition enterInstance(
            ServerPlayer player,
            BlockPos portalPosition
    ) {
        QuestTarget surface = CursedPyramidGatewayService.saved(player.getServer().overworld(), player.getUUID());
        // A portal more than 5 blocks from this player's saved gateway, or a player without a
        // saved gateway, gets no transition.
        if (!isNearby(portalPosition, surface) || !mayEnter(player)) {
            return null;
        }
        // ensure comes before the readiness check, so the first attempt can start preparation and
        // show its progress message while the player stays put.
        CursedPyramidStage.RUNTIME.ensure(player);
        if (!CursedPyramidStage.RUNTIME.isReady(player)) {
            player.displayClientMessage(
                    CursedPyramidStage.RUNTIME.preparationMessage(player),
                    true
            );
            return null;
        }
        var instanceLevel = CursedPyramidStage.RUNTIME.instanceLevel(player);
        if (instanceLevel == null) {
            return null;
        }
        player.displayClientMessage(Component.translatable("message.megacataclysm.pyramid.entered"), true);
        return transition(
                instanceLevel,
                CursedPyramidStage.RUNTIME.arrival(player),
                player,
                CursedPyramidStage.RUNTIME.arrivalYaw(player),
                true
        );
    }

    @Nullable
    private static DimensionTransition returnToSurface(ServerPlayer player, BlockPos portalPosition) {
        QuestTarget returnPoint = CursedPyramidGatewayService.saved(player.getServer().overworld(), player.getUUID());
        // Uses the same 5-block radius as entry, measured with BlockPos.distSqr against the return
        // portal the runtime holds for this player.
        boolean ownedReturnPortal = portalPosition.distSqr(
                CursedPyramidStage.RUNTIME.returnPortal(player)
        ) <= MAX_PORTAL_OFFSET_SQUARED;
        if (returnPoint == null || !ownedReturnPortal) {
            return null;
        }
        // Arrival is derived from the saved gateway through PortalArrivalBoundary on its south
        // side. Yaw 180 faces north in Minecraft.
        BlockPos arrival = PortalArrivalBoundary
                .authoredArrival(new BlockPos(returnPoint.x(), returnPoint.y(), returnPoint.z()), Direction.SOUTH);
        player.displayClientMessage(Component.translatable("message.megacataclysm.pyramid.exited"), true);
        return transition(player.getServer().overworld(), arrival, player, 180.0F, false);
    }

    private static boolean mayEnter(ServerPlayer player) {
        // Requires the previous boss quest completed, plus any later pyramid progress. Example:
        // previous boss completed and location active with entry and boss not started gives false;
        // the same with entry active gives true.
        QuestStatus previousBoss = QuestProgress.status(player, CursedPyramidStage.PREVIOUS_BOSS_QUEST);
        QuestStatus location = QuestProgress.status(player, CursedPyramidStage.LOCATION_QUEST);
        QuestStatus entry = QuestProgress.status(player, CursedPyramidStage.ENTRY_QUEST);
        QuestStatus boss = QuestProgress.status(player, CursedPyramidStage.BOSS_QUEST);
        return previousBoss == QuestStatus.COMPLETED
                && (location == QuestStatus.COMPLETED
                || entry == QuestStatus.ACTIVE
                || entry == QuestStatus.COMPLETED
                || boss == QuestStatus.ACTIVE
                || boss == QuestStatus.COMPLETED);
    }

    private static boolean isNearby(BlockPos position, @Nullable QuestTarget target) {
        if (target == null) {
            return false;
        }
        int dx = position.getX() - target.x();
        int dy = position.getY() - target.y();
        int dz = position.getZ() - target.z();
        return dx * dx + dy * dy + dz * dz <= MAX_PORTAL_OFFSET_SQUARED;
    }

    /**
     * The player arrives at rest at the bottom centre of the arrival block, with the new yaw and
     * unchanged pitch.
     */
    private static DimensionTransition transition(
            ServerLevel targetLevel,
            BlockPos arrival,
            ServerPlayer player,
            float yaw,
            boolean entering
    ) {
        return new DimensionTransition(
                targetLevel,
                Vec3.atBottomCenterOf(arrival),
                Vec3.ZERO,
                yaw,
                player.getXRot(),
                transferred -> {
                    DimensionTransition.PLAY_PORTAL_SOUND.onTransition(transferred);
                    DimensionTransition.PLACE_PORTAL_TICKET.onTransition(transferred);
                    // The callback runs after the transfer, so the quest and route services see
                    // the player already in the destination level.
                    if (entering && transferred instanceof ServerPlayer entered) {
                        QuestService.onPortalEntered(entered, MegaCataclysmContent.SAND_RIFT.getId());
                        CursedPyramidRouteService.entered(entered);
                    } else if (!entering && transferred instanceof ServerPlayer returned) {
                        QuestPortalEndpointService.onReturnTraversed(returned);
                    }
                }
        );
    }
}
