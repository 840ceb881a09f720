/*
 * Describes where an NPC works: a target block, an animation and a held-item ID. It computes the
 * yaw that faces the target from a home block and finds standing height from the block below home.
 * It round-trips through NBT under the Target, Animation and Item keys.
 */
package com.elneren.megacore.npc;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Workstation target of an NPC with its work animation and held item. */
public record NpcWorkplace(BlockPos target, NpcWorkAnimation animation, ResourceLocation heldItem) {
    public NpcWorkplace {
        // The target is made immutable so that a mutable position passed in cannot later change
        // the record.
        target = target.immutable();
    }

    public ItemStack item() {
        return new ItemStack((ItemLike) BuiltInRegistries.ITEM.get(heldItem));
    }

    /** Yaw that faces from home toward the target. */
    public float yaw(BlockPos home) {
        // dx is negated so the angle follows the game's yaw convention. A target 3 blocks toward
        // +Z gives atan2(0, 3) = 0 degrees; 3 blocks toward +X gives atan2(-3, 0) = -90 degrees.
        int dx = -(target.getX() - home.getX());
        int dz = target.getZ() - home.getZ();
        return (float) Math.toDegrees(Math.atan2(dx, dz));
    }

    /** Top of the collision shape below home, or home's own Y if there is none. */
    public static double feetY(Level level, BlockPos home) {
        BlockPos feature = home.below();
        VoxelShape shape = level.getBlockState(feature).getCollisionShape(level, feature);
        // For a half-height block below a home at Y 65, this returns 64 + 0.5 = 64.5. With no
        // collision shape below, it returns 65.
        return shape.isEmpty() ? home.getY() : feature.getY() + shape.max(Direction.Axis.Y);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Target", target.asLong());
        tag.putString("Animation", animation.name());
        tag.putString("Item", heldItem.toString());
        return tag;
    }

    public static NpcWorkplace load(CompoundTag tag) {
        return new NpcWorkplace(
                BlockPos.of(tag.getLong("Target")),
                NpcWorkAnimation.valueOf(tag.getString("Animation")),
                ResourceLocation.parse(tag.getString("Item"))
        );
    }
}
