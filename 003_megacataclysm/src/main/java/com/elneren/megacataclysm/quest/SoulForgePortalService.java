/*
 * Decides where a player goes on touching the Soul Forge portal: from the overworld into the
 * player's instance level, or from the instance back to the saved surface gateway. destination
 * picks a branch by the current dimension. Each branch checks that the touched portal lies within
 * five blocks of the expected portal, and the entry branch also checks quest progress. A null
 * result means the player is not moved. A returned DimensionTransition carries a callback that,
 * after the move, plays the portal sound, places the portal ticket and reports the entry or return
 * to the quest services.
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

public final class SoulForgePortalService {
    /**
     * Squared block distance limit, so a portal counts as the right one when it is within 5
     * blocks; e.g. an offset of (3, 0, 4) gives 9 + 0 + 16 = 25 and passes, while (3, 1, 4) gives
     * 26 and fails.
     */
    private static final int MAX_PORTAL_OFFSET_SQUARED = 25;

    private SoulForgePortalService() {
    }

    @Nullable
    public static DimensionTransition destination(ServerLevel currentLevel, Entity entity, BlockPos portalPosition) {
        // Only server-side players travel; any other entity gets null and stays where it is.
        if (!(entity instanceof ServerPlayer player)) return null;
        // The instance check comes first, so a portal touched inside the instance always leads out
        // and never further in.
        if (currentLevel.dimension().equals(SoulForgeInstanceService.INSTANCE_DIMENSION)) return returnToSurface(player, portalPosition);
        // Portals touched in any dimension other than the instance or the overworld do nothing.
        if (!currentLevel.dimension().equals(Level.OVERWORLD)) return null;
        return enterInstance(player, portalPosition);
    }

    @Nullable
    private static DimensionTransition enterInstance(ServerPlayer player, BlockPos portalPosition) {
        QuestTarget surface = SoulForgeGatewayService.saved(player.getServer().overworld(), player.getUUID());
        // A player with no saved gateway, or one touching a rift far from it, is rejected before
        // quest progress is read, because isNearby treats a null target as not nearby.
        if (!isNearby(portalPosition, surface) || !mayEnter(player)) return null;
        // ensure runs on every attempt, ahead of the readiness check; while isReady is still false
        // the player gets the preparing notice on the action bar and is not moved.
        SoulForgeInstanceService.ensure(player);
        if (!SoulForgeInstanceService.isReady(player)) {
            player.displayClientMessage(Component.translatable("message.megacataclysm.forge.preparing"), true);
            return null;
        }
        ServerLevel instance = SoulForgeInstanceService.instanceLevel(player);
        // If no instance level comes back, nothing happens and no entry message is shown.
        if (instance == null) return null;
        player.displayClientMessage(Component.translatable("message.megacataclysm.forge.entered"), true);
        // Entry uses yaw 0 at the instance's arrival block, and the true flag selects the entry
        // hooks in the callback.
        return transition(instance, SoulForgeInstanceService.arrival(player), player, 0.0F, true);
    }

    @Nullable
    private static DimensionTransition returnToSurface(ServerPlayer player, BlockPos portalPosition) {
        QuestTarget surface = SoulForgeGatewayService.saved(player.getServer().overworld(), player.getUUID());
        // Unlike entry, this check measures against the instance's return portal, using
        // BlockPos.distSqr with the same limit of 25; a missing surface gateway also refuses the
        // exit, since there would be no landing point.
        if (surface == null || portalPosition.distSqr(SoulForgeInstanceService.returnPortal(player)) > MAX_PORTAL_OFFSET_SQUARED) return null;
        // The landing block is derived from the saved gateway position with Direction.SOUTH, and
        // the player arrives turned to yaw 180.
        BlockPos arrival = PortalArrivalBoundary.authoredArrival(new BlockPos(surface.x(), surface.y(), surface.z()), Direction.SOUTH);
        player.displayClientMessage(Component.translatable("message.megacataclysm.forge.exited"), true);
        return transition(player.getServer().overworld(), arrival, player, 180.0F, false);
    }

    /**
     * Entry is allowed once the find quest is completed, or once the entry or boss quest is active
     * or completed; a find quest that is only active, or no progress at all, keeps the portal
     * shut.
     */
    private static boolean mayEnter(ServerPlayer player) {
        QuestStatus location = QuestProgress.status(player, SoulForgeStage.LOCATION_QUEST);
        QuestStatus entry = QuestProgress.status(player, SoulForgeStage.ENTRY_QUEST);
        QuestStatus boss = QuestProgress.status(player, SoulForgeStage.BOSS_QUEST);
        return location == QuestStatus.COMPLETED || entry == QuestStatus.ACTIVE
                || entry == QuestStatus.COMPLETED || boss == QuestStatus.ACTIVE
                || boss == QuestStatus.COMPLETED;
    }

    /**
     * Straight-line squared distance in whole blocks, height included, compared with
     * MAX_PORTAL_OFFSET_SQUARED.
     */
    private static boolean isNearby(BlockPos position, @Nullable QuestTarget target) {
        if (target == null) return false;
        int dx = position.getX() - target.x();
        int dy = position.getY() - target.y();
        int dz = position.getZ() - target.z();
        return dx * dx + dy * dy + dz * dz <= MAX_PORTAL_OFFSET_SQUARED;
    }

    /**
     * The player lands at the bottom centre of the arrival block with zero velocity, at the given
     * yaw and at their current pitch.
     */
    private static DimensionTransition transition(ServerLevel targetLevel, BlockPos arrival, ServerPlayer player,
            float yaw, boolean entering) {
        return new DimensionTransition(targetLevel, Vec3.atBottomCenterOf(arrival), Vec3.ZERO, yaw,
                player.getXRot(), transferred -> {
                    DimensionTransition.PLAY_PORTAL_SOUND.onTransition(transferred);
                    DimensionTransition.PLACE_PORTAL_TICKET.onTransition(transferred);
                    // The entering flag and the player check select one branch. On entry the rift
                    // block's id goes to QuestService and the boss is bound if ready; on return
                    // the portal endpoint service is notified. A non-player entity gets only the
                    // sound and the ticket.
                    if (entering && transferred instanceof ServerPlayer entered) {
                        QuestService.onPortalEntered(entered, MegaCataclysmContent.MOLTEN_RIFT.getId());
                        SoulForgeInstanceService.bindBossIfReady(entered);
                    } else if (!entering && transferred instanceof ServerPlayer returned) {
                        QuestPortalEndpointService.onReturnTraversed(returned);
                    }
                });
    }
}
