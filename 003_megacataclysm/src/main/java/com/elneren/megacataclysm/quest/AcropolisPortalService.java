/*
 * Decides where a player who steps into the Acropolis portal is sent. destination returns null for
 * non-players and for dimensions other than the instance and the overworld. Inside the instance,
 * the portal leads back to the player's saved overworld gateway. In the overworld, it leads into
 * the player's own instance, but only when the portal is near the saved gateway, quest progress
 * allows entry and the runtime reports the instance ready. Each transition plays the portal sound
 * and places the portal ticket. It then notifies the quest services of either entry or return.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class AcropolisPortalService {
    /**
     * Squared distance, so the limit is 5 blocks. Offsets (3, 4, 0) give 25 and pass; offsets (5,
     * 1, 0) give 26 and fail.
     */
    private static final int MAX_PORTAL_OFFSET_SQUARED = 25;

    private AcropolisPortalService() {
    }

    @Nullable
    public static DimensionTransition destination(ServerLevel level, Entity entity, BlockPos portal) {
        if (!(entity instanceof ServerPlayer player)) {
            return null;
        }
        if (level.dimension().equals(AcropolisStage.INSTANCE_DIMENSION)) {
            return leave(player, portal);
        }
        return level.dimension().equals(Level.OVERWORLD) ? enter(player, portal) : null;
    }

    @Nullable
    private static DimensionTransition enter(ServerPlayer player, BlockPos portal) {
        QuestTarget surface = AcropolisGatewayService.saved(player.getServer().overworld(), player.getUUID());
        // near returns false when no gateway is saved, so a player without one cannot enter.
        if (!near(portal, surface) || !mayEnter(player)) {
            return null;
        }
        // ensure runs before isReady so the readiness check and the preparation message refer to
        // this player's runtime.
        AcropolisStage.RUNTIME.ensure(player);
        // Entry is refused until the instance is ready.
        if (!AcropolisStage.RUNTIME.isReady(player)) {
            player.displayClientMessage(AcropolisStage.RUNTIME.preparationMessage(player), true);
            return null;
        }
        ServerLevel instance = AcropolisStage.RUNTIME.instanceLevel(player);
        // A missing instance level refuses entry with no message.
        if (instance == null) {
            return null;
        }
        player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable(
                        "message.megacataclysm.acropolis.entered"), true);
        return transition(
                instance,
                AcropolisStage.RUNTIME.arrival(player),
                player,
                AcropolisStage.RUNTIME.arrivalYaw(player),
                true);
    }

    @Nullable
    private static DimensionTransition leave(ServerPlayer player, BlockPos portal) {
        QuestTarget surface = AcropolisGatewayService.saved(player.getServer().overworld(), player.getUUID());
        // The return check measures against the runtime's return portal, not against the overworld
        // gateway. It still needs a saved gateway to know where to send the player.
        if (surface == null || portal.distSqr(AcropolisStage.RUNTIME.returnPortal(player))
                > MAX_PORTAL_OFFSET_SQUARED) {
            return null;
        }
        player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable(
                        "message.megacataclysm.acropolis.exited"), true);
        // The player lands at the authored arrival next to the saved gateway on its SOUTH side,
        // with a yaw of 180.
        return transition(
                player.getServer().overworld(),
                PortalArrivalBoundary.authoredArrival(
                        new BlockPos(surface.x(), surface.y(), surface.z()),
                        net.minecraft.core.Direction.SOUTH),
                player,
                180.0F,
                false);
    }

    private static boolean mayEnter(ServerPlayer player) {
        // Entry needs the previous boss quest completed, plus either an active chapter quest or an
        // already completed Acropolis boss quest.
        return QuestProgress.status(player, AcropolisStage.PREVIOUS_BOSS_QUEST) == QuestStatus.COMPLETED
                && (AcropolisQuestService.hasActiveChapterQuest(player)
                || QuestProgress.status(player, AcropolisStage.BOSS_QUEST) == QuestStatus.COMPLETED);
    }

    private static boolean near(BlockPos position, @Nullable QuestTarget target) {
        if (target == null) {
            return false;
        }
        // Integer offsets are squared and summed, then compared with the same limit that leave
        // uses.
        int dx = position.getX() - target.x();
        int dy = position.getY() - target.y();
        int dz = position.getZ() - target.z();
        return dx * dx + dy * dy + dz * dz <= MAX_PORTAL_OFFSET_SQUARED;
    }

    private static DimensionTransition transition(
            ServerLevel target,
            BlockPos arrival,
            ServerPlayer player,
            float yaw,
            boolean entering
    ) {
        // Arrival is the bottom centre of the arrival block with zero velocity. The given yaw is
        // used and the player's current pitch is kept.
        return new DimensionTransition(
                target,
                Vec3.atBottomCenterOf(arrival),
                Vec3.ZERO,
                yaw,
                player.getXRot(),
                teleported -> {
                    DimensionTransition.PLAY_PORTAL_SOUND.onTransition(teleported);
                    DimensionTransition.PLACE_PORTAL_TICKET.onTransition(teleported);
                    // The entering flag selects the quest hook. Entry records the STORM_RIFT
                    // portal and ticks the quest, while return reports the traversal to
                    // QuestPortalEndpointService.
                    if (entering && teleported instanceof ServerPlayer onlyPlayer) {
                        QuestService.onPortalEntered(onlyPlayer, MegaCataclysmContent.STORM_RIFT.getId());
                        AcropolisQuestService.tick(onlyPlayer);
                    } else if (!entering && teleported instanceof ServerPlayer onlyPlayer) {
                        QuestPortalEndpointService.onReturnTraversed(onlyPlayer);
                    }
                });
    }
}
