// Stand-in for Minecraft's WalkNodeEvaluator: classifies a block position for walking.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class WalkNodeEvaluator {
    /** WALKABLE: the spot is passable and the block below has a collision shape; OPEN: passable in the air; BLOCKED: solid. */
    public static PathType getPathTypeStatic(Mob mob, BlockPos pos) {
        Level level = mob.level();
        BlockState here = level.getBlockState(pos);
        if (!here.getCollisionShape(level, pos).isEmpty()) return PathType.BLOCKED;
        BlockPos below = pos.below();
        BlockState floor = level.getBlockState(below);
        return floor.getCollisionShape(level, below).isEmpty() ? PathType.OPEN : PathType.WALKABLE;
    }
}
