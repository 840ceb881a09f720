/*
 * Walks the policy's offsets around the owner's feet in order and returns the bottom-centre of the
 * first block where the mob can stand. A spot must be inside world height, loaded and inside the
 * border, and it needs a sturdy top face beneath it. It must have no fluid in the feet or head
 * block, and the mob's moved box must stay clear of the owned volume, liquid and collisions. Two
 * helpers test a mob against a padded column rising from a block.
 */
package com.elneren.megadragons.runtime;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Stateless collision and terrain checks for placing a companion. */
final class DragonCompanionPlacementService {
    private DragonCompanionPlacementService() {
    }

    static Optional<Vec3> findSafePosition(ServerLevel level, Mob mob, BlockPos ownerFeet, AABB ownedVolume) {
        for (DragonCompanionPlacementPolicy.Offset offset : DragonCompanionPlacementPolicy.offsets()) {
            BlockPos feet = ownerFeet.offset(offset.x(), offset.y(), offset.z());
            // Bounds and loaded-chunk checks come before any block read, so unloaded chunks are
            // skipped rather than read.
            if (!level.isInWorldBounds(feet) || !level.hasChunkAt(feet)
                    || !level.getWorldBorder().isWithinBounds(feet)) {
                continue;
            }
            BlockPos support = feet.below();
            BlockState supportState = level.getBlockState(support);
            if (!supportState.isFaceSturdy(level, support, Direction.UP)
                    || !level.getFluidState(feet).isEmpty() || !level.getFluidState(feet.above()).isEmpty()) {
                continue;
            }
            Vec3 target = Vec3.atBottomCenterOf(feet);
            // Shifts the mob's current box so that its bottom centre lands on target, keeping the
            // box's size.
            AABB moved = mob.getBoundingBox().move(
                    target.x - mob.getX(), target.y - mob.getY(), target.z - mob.getZ());
            // The 0.25-block horizontal margin keeps the placed companion from standing flush
            // against the owned volume.
            if (moved.inflate(0.25D, 0.0D, 0.25D).intersects(ownedVolume)) {
                continue;
            }
            if (level.containsAnyLiquid(moved) || !level.noCollision(mob, moved)) {
                continue;
            }
            return Optional.of(target);
        }
        return Optional.empty();
    }

    static boolean overlapsBlock(Mob mob, BlockPos pos) {
        // True when the mob's box, widened by 0.1 horizontally, touches the forbidden column over
        // pos.
        return mob.getBoundingBox().inflate(0.1D, 0.0D, 0.1D).intersects(forbiddenBlock(pos));
    }

    static AABB forbiddenBlock(BlockPos pos) {
        // The unit block is widened by 0.35 on each horizontal side and extended 3 blocks upward.
        // For example, pos (0,64,0) spans x and z from -0.35 to 1.35 and y from 64 to 68.
        return new AABB(pos).inflate(0.35D, 0.0D, 0.35D).expandTowards(0.0D, 3.0D, 0.0D);
    }
}
