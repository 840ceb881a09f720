/*
 * Decides where a player goes when they use a spider lair portal, returning a transition or null
 * to leave them in place. From the overworld, a portal within 5 blocks of the player's surface
 * entrance sends a player whose entry or mother spider quest is active or completed into their
 * lair instance, after registering a return endpoint. Inside the lair dimension, a portal near the
 * player's instance portal sends them back above the surface door. After arrival, the transition
 * plays the portal sound, places the portal ticket and reports the entry or return to the quest
 * services. previewEntry runs the same door and quest checks without moving anyone.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megabic.content.MegaBicContent;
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

public final class SpiderLairPortalService {
    private static final int MAX_PORTAL_OFFSET_SQUARED = 25;
    private SpiderLairPortalService() {}

    @Nullable
    public static DimensionTransition destination(ServerLevel sourceLevel, Entity traveler, BlockPos portal) {
        // Entities that are not server players are never moved by these portals.
        if (!(traveler instanceof ServerPlayer player)) return null;
        if (sourceLevel.dimension().equals(SpiderLairLocationProvider.SPIDER_LAIR_DIMENSION)) {
            QuestTarget interiorPortal = SpiderLairLocationProvider.instancePortal(player, false);
            QuestTarget surfaceDoor = SpiderLairLocationProvider.surfaceEntrance(player);
            // The portal must be near this player's own instance portal and a surface door must be
            // known; otherwise the portal does nothing.
            if (!isNearby(portal, interiorPortal) || surfaceDoor == null) return null;
            ServerLevel overworld = player.getServer().overworld();
            // The player arrives one block above the door, facing south (yaw 0).
            BlockPos arrival = PortalArrivalBoundary.authoredArrival(new BlockPos(
                    surfaceDoor.x(), surfaceDoor.y() + 1, surfaceDoor.z()), Direction.SOUTH);
            player.displayClientMessage(Component.translatable("message.megabic.spider.returned"), true);
            // A yaw of 0 matches the south facing used to place the arrival.
            return transition(overworld, arrival, player, 0.0F, false);
        }
        // Portals in dimensions other than the lair and the overworld are ignored.
        if (!sourceLevel.dimension().equals(Level.OVERWORLD)) return null;
        QuestTarget surfaceDoor = SpiderLairLocationProvider.surfaceEntrance(player);
        if (!isNearby(portal, surfaceDoor) || !mayEnter(player)) return null;
        QuestTarget interiorPortal = SpiderLairLocationProvider.instancePortal(player, true);
        // A null interior portal means no instance could be provided, so the failure is logged,
        // the player is told and the trip is cancelled.
        if (interiorPortal == null) {
            MegaBornInChaos.LOGGER.error("Spider Lair instance is unavailable for {}",
                    player.getGameProfile().getName());
            player.displayClientMessage(Component.translatable("message.megabic.spider.unavailable"), true);
            return null;
        }
        ServerLevel dungeon = player.getServer().getLevel(SpiderLairLocationProvider.SPIDER_LAIR_DIMENSION);
        if (dungeon == null) return null;
        // The arrival point is 6 blocks along positive z (south) from the interior portal, at the
        // same height.
        BlockPos arrival = new BlockPos(interiorPortal.x(), interiorPortal.y(), interiorPortal.z() + 6);
        player.displayClientMessage(Component.translatable("message.megabic.spider.entered"), true);
        // The return endpoint is registered here, before the transition is carried out.
        SpiderLairLocationProvider.registerReturnEndpoint(player);
        return transition(dungeon, arrival, player, 0.0F, true);
    }

    private static boolean mayEnter(ServerPlayer player) {
        QuestStatus entry = QuestProgress.status(player, SpiderLairLocationProvider.SPIDER_LAIR_ENTRY_QUEST);
        QuestStatus mother = QuestProgress.status(player, SpiderLairLocationProvider.MOTHER_SPIDER_QUEST);
        // Either quest being active or completed is enough; entry is refused only when neither is.
        return entry == QuestStatus.ACTIVE || entry == QuestStatus.COMPLETED
                || mother == QuestStatus.ACTIVE || mother == QuestStatus.COMPLETED;
    }

    /** Returns the lair portal this surface door leads to for the player, or null if they may not enter here. */
    @Nullable
    static QuestTarget previewEntry(ServerPlayer player, BlockPos portal) {
        return isNearby(portal, SpiderLairLocationProvider.surfaceEntrance(player)) && mayEnter(player)
                ? SpiderLairLocationProvider.instancePortal(player, false) : null;
    }

    private static boolean isNearby(BlockPos portal, @Nullable QuestTarget target) {
        if (target == null) return false;
        int x = portal.getX() - target.x();
        int y = portal.getY() - target.y();
        int z = portal.getZ() - target.z();
        // Example: an offset of (3, 0, 4) gives 9 + 16 = 25 and counts as nearby, while (3, 1, 4)
        // gives 26 and is rejected, so the reach is a sphere of radius 5 blocks.
        return x * x + y * y + z * z <= MAX_PORTAL_OFFSET_SQUARED;
    }

    private static DimensionTransition transition(ServerLevel level, BlockPos arrival, ServerPlayer player,
            float yRot, boolean entering) {
        // The player lands at the bottom centre of the arrival block with no velocity and keeps
        // their current pitch.
        return new DimensionTransition(level, Vec3.atBottomCenterOf(arrival), Vec3.ZERO, yRot, player.getXRot(),
                DimensionTransition.PLAY_PORTAL_SOUND.then(entity -> {
                    DimensionTransition.PLACE_PORTAL_TICKET.onTransition(entity);
                    // The entering flag picks which quest hook runs, and the instanceof checks
                    // mean only players reach either hook.
                    if (entering && entity instanceof ServerPlayer entered) {
                        QuestService.onPortalEntered(entered, MegaBicContent.SPIDER_RIFT.getId());
                    } else if (!entering && entity instanceof ServerPlayer returned) {
                        QuestPortalEndpointService.onReturnTraversed(returned);
                    }
                }));
    }
}
