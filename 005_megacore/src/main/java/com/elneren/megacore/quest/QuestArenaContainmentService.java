/*
 * Runs from each player's tick and checks every second tick. For each ACTIVE quest of that player
 * whose lair has a positive radius and height, it finds the player's bound boss and tests whether
 * it is inside its area. A boss that is outside is moved to the first safe spot found by an
 * outward search from the anchor. If no spot is found, the boss stays where it is until a later
 * check.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.quest.api.OwnedInstanceRegistry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps an active quest's boss inside its owned instance bounds, or within the lair's
 * containment radius around the hunt anchor, teleporting it back to a safe spot near the
 * anchor when it leaves.
 */
public final class QuestArenaContainmentService {
    /**
     * The check runs only on ticks where the player's tickCount is even.
     */
    private static final int CHECK_INTERVAL_TICKS = 2;
    /**
     * The search reaches 4 blocks out in each horizontal direction, a 9 by 9 area of columns
     * around the anchor.
     */
    private static final int SAFE_RETURN_SEARCH_RADIUS = 4;
    /**
     * Heights are tried nearest first, alternating above and below the anchor level.
     */
    private static final int[] SAFE_RETURN_Y_OFFSETS = {0, 1, -1, 2, -2, 3, -3};

    private QuestArenaContainmentService() {
    }

    public static void tick(ServerPlayer player) {
        if (player.tickCount % CHECK_INTERVAL_TICKS != 0) {
            return;
        }

        for (QuestDefinition definition : QuestRepository.all()) {
            QuestBossLairDefinition lair = definition.bossLair();
            // Skips quests without a lair, with a zero or negative containment size, or not
            // currently ACTIVE for this player.
            if (lair == null
                    || lair.containmentRadiusBlocks() <= 0
                    || lair.containmentVerticalBlocks() <= 0
                    || QuestProgress.status(player, definition.id()) != QuestStatus.ACTIVE) {
                continue;
            }
            containBoundBoss(player, definition, lair);
        }
    }

    private static void containBoundBoss(
            ServerPlayer player,
            QuestDefinition definition,
            QuestBossLairDefinition lair) {
        UUID targetId = QuestProgress.targetEntityUuid(player, definition.id()).orElse(null);
        ResourceLocation targetDimension = QuestProgress.targetEntityDimension(player, definition.id());
        QuestTarget anchor = QuestProgress.huntAnchor(player, definition.id()).orElse(null);
        // The target must be recorded in the anchor's dimension; a boss tracked in another
        // dimension is never pulled back.
        if (targetId == null
                || targetDimension == null
                || anchor == null
                || !targetDimension.equals(anchor.dimension())) {
            return;
        }

        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, targetDimension);
        ServerLevel level = player.getServer().getLevel(dimension);
        Entity rawTarget = level == null ? null : level.getEntity(targetId);
        // Only a living, alive entity that the targeting service confirms as this player's quest
        // boss is moved.
        if (!(rawTarget instanceof LivingEntity boss)
                || !boss.isAlive()
                || !QuestTargetingService.isOwnedQuestBoss(player, definition.id(), boss)) {
            return;
        }

        // When the registry has no bounds for this anchor it returns null, and the radius test
        // below is used instead.
        AABB instanceBounds = OwnedInstanceRegistry.bounds(level, anchor);
        // The anchor's x and z are shifted to the block centre so the horizontal distance is
        // measured from the middle of the anchor block.
        double anchorX = anchor.x() + 0.5D;
        double anchorY = anchor.y();
        double anchorZ = anchor.z() + 0.5D;
        double deltaX = boss.getX() - anchorX;
        double deltaZ = boss.getZ() - anchorZ;
        double radius = (double) lair.containmentRadiusBlocks();
        // The fallback area is a cylinder. Example: with radius 10, a boss 6 blocks east and 8
        // north gives 36 + 64 = 100, which is inside; at 9 north the sum is 117 and the boss is
        // outside. It must also be within the vertical limit of the anchor's height.
        boolean inside = instanceBounds != null
                ? instanceBounds.contains(boss.position())
                : (deltaX * deltaX + deltaZ * deltaZ <= radius * radius
                        && Math.abs(boss.getY() - anchorY) <= lair.containmentVerticalBlocks());
        if (inside) {
            return;
        }

        Vec3 destination = findSafeReturn(level, boss, new BlockPos(anchor.x(), anchor.y(), anchor.z()));
        if (destination == null) {
            return;
        }
        boss.teleportTo(destination.x(), destination.y(), destination.z());
        // Clearing velocity and fall distance stops the boss from carrying its old momentum or its
        // built-up fall distance into the new spot.
        boss.setDeltaMovement(Vec3.ZERO);
        boss.fallDistance = 0.0F;
    }

    /**
     * Searches square rings of growing size around the anchor and returns the first fitting
     * position, centred on its block with the feet at block height, or null if none fits.
     */
    private static Vec3 findSafeReturn(ServerLevel level, LivingEntity boss, BlockPos anchor) {
        for (int radius = 0; radius <= SAFE_RETURN_SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Keeps only the cells on the ring's edge, so each column is tried once.
                    // Radius 0 is the anchor alone, and radius 1 gives 8 cells.
                    if (radius > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }

                    for (int dy : SAFE_RETURN_Y_OFFSETS) {
                        BlockPos feet = anchor.offset(dx, dy, dz);
                        BlockPos support = feet.below();
                        // The block under the feet must have a sturdy top face to stand on.
                        if (!level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)) {
                            continue;
                        }

                        double x = feet.getX() + 0.5D;
                        double y = feet.getY();
                        double z = feet.getZ() + 0.5D;
                        // The boss's current box is moved to the candidate so the collision test
                        // uses its real size.
                        AABB movedBounds = boss.getBoundingBox().move(
                                x - boss.getX(),
                                y - boss.getY(),
                                z - boss.getZ());
                        if (level.noCollision(boss, movedBounds)) {
                            return new Vec3(x, y, z);
                        }
                    }
                }
            }
        }
        return null;
    }
}
