// Stand-in for Minecraft's BlockGetter: only the members this project calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    default net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** The first non-air block on the ray (sampled every tenth of a block), or a miss at the end point. */
    default net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
        net.minecraft.world.phys.Vec3 from = context.getFrom();
        net.minecraft.world.phys.Vec3 delta = context.getTo().subtract(from);
        // Samples every tenth of a block and stops at any non-air block, ignoring the context's
        // block and fluid modes; Minecraft tests the shapes of each block crossed, so partial
        // blocks hit differently here.
        int steps = Math.max(1, (int) Math.ceil(delta.length() * 10.0D));
        BlockPos previous = BlockPos.containing(from);
        for (int i = 0; i <= steps; i++) {
            net.minecraft.world.phys.Vec3 point = from.add(delta.scale(i / (double) steps));
            BlockPos pos = BlockPos.containing(point);
            if (!getBlockState(pos).isAir()) {
                net.minecraft.core.Direction face = previous.getX() != pos.getX()
                    ? (pos.getX() > previous.getX() ? net.minecraft.core.Direction.WEST : net.minecraft.core.Direction.EAST)
                    : previous.getZ() != pos.getZ()
                    ? (pos.getZ() > previous.getZ() ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.SOUTH)
                    : (delta.y > 0 ? net.minecraft.core.Direction.DOWN : net.minecraft.core.Direction.UP);
                return new net.minecraft.world.phys.BlockHitResult(point, face, pos, i == 0);
            }
            previous = pos;
        }
        return net.minecraft.world.phys.BlockHitResult.miss(context.getTo(),
            delta.y > 0 ? net.minecraft.core.Direction.DOWN : net.minecraft.core.Direction.UP, BlockPos.containing(context.getTo()));
    }
}
