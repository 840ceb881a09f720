/*
 * Decides where a player goes when passing through the Void Rift between the overworld Gateway and
 * the private instance dimension. `destination` sends players inside the instance back to the
 * surface and sends overworld players into the instance; other entities and dimensions get null.
 * Both directions check the portal block against the saved Gateway or return portal within a fixed
 * squared distance. Entry also checks quest progress and instance readiness. Transitions run
 * callbacks after arrival that update the route, quest and endpoint services in a fixed order.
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

/** Stage-aware player traversal between the overworld Gateway and the private
 * Void Citadel instance. */
public final class VoidCitadelPortalService {

    // ═══════════════════════════════════════════════════════════════════
    //  Build configuration
    // ═══════════════════════════════════════════════════════════════════

    private static final int MAX_PORTAL_OFFSET_SQUARED = 25;

    // ═══════════════════════════════════════════════════════════════════
    //  Constructor
    // ═══════════════════════════════════════════════════════════════════

    private VoidCitadelPortalService() {
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Entity destination resolution
    // ═══════════════════════════════════════════════════════════════════

    @Nullable
    public static DimensionTransition destination(
            ServerLevel currentLevel,
            Entity entity,
            BlockPos portalPosition
    ) {
        // Only players are handled; returning null for any other entity leaves the rift without a
        // destination for it.
        if (!(entity instanceof ServerPlayer player)) {
            return null;
        }
        if (currentLevel.dimension().equals(
                VoidCitadelInstanceService.INSTANCE_DIMENSION
        )) {
            return returnToSurface(player, portalPosition);
        }
        // Dimensions other than the overworld and the instance get no destination.
        if (!currentLevel.dimension().equals(Level.OVERWORLD)) {
            return null;
        }
        return enterInstance(player, portalPosition);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Canonical endpoint traversal
    // ═══════════════════════════════════════════════════════════════════

    @Nullable
    private static DimensionTransition enterInstance(
            ServerPlayer player,
            BlockPos portalPosition
    ) {
        QuestTarget surface = VoidCitadelGatewayService.saved(
                player.getServer().overworld(),
                player.getUUID()
        );
        // The portal must be near the saved Gateway before quest progress is checked; a player
        // with no saved Gateway fails `isNearby` at once.
        if (!isNearby(portalPosition, surface) || !mayEnter(player)) {
            return null;
        }
        // Ensures the instance first, so a not-ready result only shows the preparing message and a
        // later attempt can go through.
        VoidCitadelInstanceService.ensure(player);
        if (!VoidCitadelInstanceService.isReady(player)) {
            player.displayClientMessage(Component.translatable(
                    "message.megacataclysm.void_citadel.preparing"
            ), true);
            return null;
        }
        // The instance level may still be null after the readiness check; that case refuses the
        // trip without a message.
        ServerLevel instance = VoidCitadelInstanceService.instanceLevel(player);
        if (instance == null) {
            return null;
        }
        player.displayClientMessage(Component.translatable(
                "message.megacataclysm.void_citadel.entered"
        ), true);
        // Passing `true` makes the post-arrival callback run the entry hooks.
        return transition(
                instance,
                VoidCitadelInstanceService.arrival(player),
                player,
                VoidCitadelInstanceService.arrivalYaw(player),
                true
        );
    }

    @Nullable
    private static DimensionTransition returnToSurface(
            ServerPlayer player,
            BlockPos portalPosition
    ) {
        QuestTarget surface = VoidCitadelGatewayService.saved(
                player.getServer().overworld(),
                player.getUUID()
        );
        // The rift used inside the instance must be within 5 blocks of the player's recorded
        // return portal, and a saved overworld Gateway is needed as the landing point.
        if (surface == null
                || portalPosition.distSqr(
                VoidCitadelInstanceService.returnPortal(player)
        ) > MAX_PORTAL_OFFSET_SQUARED) {
            return null;
        }
        // The landing spot comes from the Gateway block and a fixed southward direction, not from
        // where the player first entered.
        BlockPos arrival = PortalArrivalBoundary.authoredArrival(
                new BlockPos(surface.x(), surface.y(), surface.z()),
                Direction.SOUTH
        );
        player.displayClientMessage(Component.translatable(
                "message.megacataclysm.void_citadel.exited"
        ), true);
        // Passing `false` runs only the return-endpoint hook after arrival. The fixed yaw of 180
        // sets the arrival facing.
        return transition(
                player.getServer().overworld(),
                arrival,
                player,
                180.0F,
                false
        );
    }

    private static boolean mayEnter(ServerPlayer player) {
        QuestStatus previousBoss = QuestProgress.status(
                player,
                VoidCitadelStage.PREVIOUS_BOSS_QUEST
        );
        QuestStatus location = QuestProgress.status(
                player,
                VoidCitadelStage.LOCATION_QUEST
        );
        QuestStatus entry = QuestProgress.status(
                player,
                VoidCitadelStage.ENTRY_QUEST
        );
        QuestStatus boss = QuestProgress.status(
                player,
                VoidCitadelStage.BOSS_QUEST
        );
        // Entry requires the previous boss to be done and the player to have
        // reached the Gateway or any later Void Citadel stage.
        return previousBoss == QuestStatus.COMPLETED
                && (location == QuestStatus.COMPLETED
                || entry == QuestStatus.ACTIVE
                || entry == QuestStatus.COMPLETED
                || boss == QuestStatus.ACTIVE
                || boss == QuestStatus.COMPLETED);
    }

    private static boolean isNearby(
            BlockPos position,
            @Nullable QuestTarget target
    ) {
        if (target == null) {
            return false;
        }
        int dx = position.getX() - target.x();
        int dy = position.getY() - target.y();
        int dz = position.getZ() - target.z();
        // Squared Euclidean distance in blocks, compared inclusively like `returnToSurface`'s
        // check.
        return dx * dx + dy * dy + dz * dz
                <= MAX_PORTAL_OFFSET_SQUARED;
    }

    private static DimensionTransition transition(
            ServerLevel targetLevel,
            BlockPos arrival,
            ServerPlayer player,
            float yaw,
            boolean entering
    ) {
        // The player lands at the bottom centre of the arrival block with zero velocity, the given
        // yaw, and their current pitch.
        return new DimensionTransition(
                targetLevel,
                Vec3.atBottomCenterOf(arrival),
                Vec3.ZERO,
                yaw,
                player.getXRot(),
                transferred -> {
                    // Keeps the standard portal sound and portal ticket that vanilla transitions
                    // apply.
                    DimensionTransition.PLAY_PORTAL_SOUND.onTransition(transferred);
                    DimensionTransition.PLACE_PORTAL_TICKET.onTransition(transferred);
                    // The order matters: the route is told the player is entering before the quest
                    // service sees the portal event, then the route is marked entered, and only
                    // after that is the boss binding tried.
                    if (entering && transferred instanceof ServerPlayer entered) {
                        VoidCitadelRouteService.entering(entered);
                        QuestService.onPortalEntered(
                                entered,
                                MegaCataclysmContent.VOID_RIFT.getId()
                        );
                        VoidCitadelRouteService.entered(entered);
                        VoidCitadelInstanceService.bindBossIfReady(entered);
                    } else if (!entering && transferred instanceof ServerPlayer returned) {
                        // Return trips notify the shared endpoint service so it can handle the
                        // player leaving the instance.
                        QuestPortalEndpointService.onReturnTraversed(returned);
                    }
                }
        );
    }
}
