/*
 * Decides where a player who steps into a dungeon rift is sent, in either direction. destination
 * branches on the current dimension. From the overworld, enterInstance needs an unlocked surface
 * rift and a built instance before it sends the player in. From the instance dimension,
 * returnToSurface sends them back beside their surface rift. transition builds the
 * DimensionTransition, and its callback then reports the entry or records the return. A null
 * result means the player is not teleported.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.content.MegaBicContent;
import com.elneren.megacore.quest.QuestPortalEndpointService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Owns the reversible descent between the surface rift and an instanced dungeon. */
public final class DungeonRiftPortalService {
    /**
     * This is a squared radius, so a portal matches within 5 blocks: an offset of (3, 4, 0) gives
     * 9 + 16 = 25 and passes, while (3, 4, 1) gives 26 and fails.
     */
    private static final int MAX_PORTAL_OFFSET_SQUARED = 25;

    private DungeonRiftPortalService() {}

    @Nullable
    public static DimensionTransition destination(
            ServerLevel currentLevel,
            Entity entity,
            BlockPos portalPosition
    ) {
        // Only server players travel, so any other entity touching the rift gets null.
        if (!(entity instanceof ServerPlayer player)) {
            return null;
        }
        if (currentLevel.dimension().equals(InstancedDungeonBuildService.INSTANCE_DIMENSION)) {
            return returnToSurface(player, portalPosition);
        }
        if (!currentLevel.dimension().equals(Level.OVERWORLD)) {
            return null;
        }
        return enterInstance(player, portalPosition);
    }

    /**
     * Dungeon types are checked in enum order and the first one that is in range and unlocked
     * wins. A type that is in range but locked is skipped, so a later type can still match.
     */
    @Nullable
    private static DimensionTransition enterInstance(ServerPlayer player, BlockPos portalPosition) {
        for (InstancedDungeonType dungeonType : InstancedDungeonType.values()) {
            QuestTarget surfacePortal = InstancedDungeonRuntime.surfaceTarget(player, dungeonType);
            if (!isNearby(portalPosition, surfacePortal) || !mayEnter(player, dungeonType)) {
                continue;
            }
            // ensure runs before isReady so the first touch can start the build. Until the
            // instance is ready, the player only sees a preparing message and can step in again
            // later.
            InstancedDungeonBuildService.ensure(player, dungeonType);
            if (!InstancedDungeonBuildService.isReady(player, dungeonType)) {
                player.displayClientMessage(
                        Component.translatable("message.megabic.dungeon.preparing", dungeonType.displayName()),
                        true);
                return null;
            }
            ServerLevel instanceLevel = InstancedDungeonRuntime.instanceLevel(player);
            BlockPos arrival = InstancedDungeonBuildService.instanceArrival(player, dungeonType);
            // If the level or the arrival point cannot be resolved, nothing is sent, announced or
            // registered.
            if (instanceLevel == null || arrival == null) {
                return null;
            }
            player.displayClientMessage(
                    Component.translatable("message.megabic.dungeon.entered", dungeonType.displayName()),
                    true);
            // The return endpoint is registered before the transition is handed back, so it
            // already exists when the player arrives.
            InstancedDungeonBuildService.registerReturnEndpoint(player, dungeonType);
            return transition(instanceLevel, arrival, player, 0.0F, dungeonType);
        }
        return null;
    }

    /**
     * A type with no surface rift on record is skipped, because the player would have nowhere to
     * land.
     */
    @Nullable
    private static DimensionTransition returnToSurface(ServerPlayer player, BlockPos portalPosition) {
        for (InstancedDungeonType dungeonType : InstancedDungeonType.values()) {
            QuestTarget returnPortal = InstancedDungeonBuildService.portalTarget(player, dungeonType, false);
            QuestTarget surfacePortal = InstancedDungeonRuntime.surfaceTarget(player, dungeonType);
            if (!isNearby(portalPosition, returnPortal) || surfacePortal == null) {
                continue;
            }
            BlockPos surfaceArrival = InstancedDungeonBuildService.surfaceArrival(surfacePortal);
            player.displayClientMessage(
                    Component.translatable("message.megabic.dungeon.exited", dungeonType.displayName()),
                    true);
            // The player faces yaw 180 on the way out. The null dungeon type makes the callback
            // record a return instead of an entry.
            return transition(player.getServer().overworld(), surfaceArrival, player, 180.0F, null);
        }
        return null;
    }

    /**
     * Entry opens once the location quest is completed, or while the entry quest or boss quest is
     * active or completed.
     */
    private static boolean mayEnter(ServerPlayer player, InstancedDungeonType dungeonType) {
        QuestStatus locationQuest = QuestProgress.status(player, dungeonType.locationQuest());
        QuestStatus entryQuest = QuestProgress.status(player, dungeonType.entryQuest());
        QuestStatus bossQuest = QuestProgress.status(player, dungeonType.bossQuest());
        return locationQuest == QuestStatus.COMPLETED
                || entryQuest == QuestStatus.ACTIVE
                || entryQuest == QuestStatus.COMPLETED
                || bossQuest == QuestStatus.ACTIVE
                || bossQuest == QuestStatus.COMPLETED;
    }

    /**
     * Uses the same first-match rule as enterInstance but builds nothing. It only reports the
     * return-portal target of the dungeon that is enterable here.
     */
    @Nullable
    static QuestTarget previewEntry(ServerPlayer player, BlockPos portal) {
        for (InstancedDungeonType dungeonType : InstancedDungeonType.values()) {
            if (isNearby(portal, InstancedDungeonRuntime.surfaceTarget(player, dungeonType))
                    && mayEnter(player, dungeonType)) {
                return InstancedDungeonBuildService.portalTarget(player, dungeonType, false);
            }
        }
        return null;
    }

    private static boolean isNearby(BlockPos position, @Nullable QuestTarget target) {
        if (target == null) {
            return false;
        }
        int x = position.getX() - target.x();
        int y = position.getY() - target.y();
        int z = position.getZ() - target.z();
        return x * x + y * y + z * z <= MAX_PORTAL_OFFSET_SQUARED;
    }

    /**
     * Lands the entity at the bottom centre of the block with zero velocity and keeps the player's
     * current pitch.
     */
    private static DimensionTransition transition(
            ServerLevel targetLevel,
            BlockPos positionBlock,
            ServerPlayer player,
            float yawRotation,
            @Nullable InstancedDungeonType enteredDungeon
    ) {
        return new DimensionTransition(
                targetLevel,
                Vec3.atBottomCenterOf(positionBlock),
                Vec3.ZERO,
                yawRotation,
                player.getXRot(),
                transferredEntity -> {
                    // Keeps the vanilla portal sound and chunk ticket. The quest hooks then run
                    // only for a player, and which hook runs depends only on whether a dungeon
                    // type was passed.
                    DimensionTransition.PLAY_PORTAL_SOUND.onTransition(transferredEntity);
                    DimensionTransition.PLACE_PORTAL_TICKET.onTransition(transferredEntity);
                    if (enteredDungeon != null
                            && transferredEntity instanceof ServerPlayer transferredPlayer) {
                        QuestService.onPortalEntered(
                                transferredPlayer,
                                MegaBicContent.DUNGEON_RIFT.getId());
                        InstancedDungeonBuildService.refreshBossAnchor(
                                transferredPlayer,
                                enteredDungeon);
                    } else if (enteredDungeon == null
                            && transferredEntity instanceof ServerPlayer transferredPlayer) {
                        QuestPortalEndpointService.onReturnTraversed(transferredPlayer);
                    }
                });
    }
}
