// Stand-in for Minecraft's PathNavigation: walks the mob straight toward its goal, one step per tick.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's navigation, which plans paths around blocks for the mob's controls to follow,
 * this stub moves the mob itself with setPos on each tick, straight toward the goal.
 */
public class PathNavigation {
    protected final Mob mob;
    @Nullable
    private Vec3 goal;
    @Nullable
    private Entity followed;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * Always true here, while Minecraft's returns false when it finds no path.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        this.followed = null;
        this.goal = new Vec3(x, y, z);
        this.speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        if (entity == null || entity.isRemoved()) return false;
        this.followed = entity;
        this.goal = entity.position();
        this.speedModifier = speed;
        return true;
    }

    @Nullable
    private net.minecraft.world.level.pathfinder.Path path;

    /** A straight walk from the mob's block to the target, one block per node. */
    @Nullable
    public net.minecraft.world.level.pathfinder.Path createPath(BlockPos target, int accuracy) {
        // The accuracy argument is ignored and a path is always returned, where Minecraft's
        // pathfinder can give null.
        BlockPos from = mob.blockPosition();
        int steps = Math.max(Math.abs(target.getX() - from.getX()), Math.abs(target.getZ() - from.getZ()));
        java.util.List<BlockPos> nodes = new java.util.ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            nodes.add(BlockPos.containing(from.getX() + (target.getX() - from.getX()) * t,
                    from.getY() + (target.getY() - from.getY()) * t, from.getZ() + (target.getZ() - from.getZ()) * t));
        }
        if (nodes.isEmpty()) nodes.add(target);
        return new net.minecraft.world.level.pathfinder.Path(nodes, target, true);
    }

    public boolean moveTo(@Nullable net.minecraft.world.level.pathfinder.Path path, double speed) {
        if (path == null || path.getNodeCount() == 0) return false;
        BlockPos end = path.getNodePos(path.getNodeCount() - 1);
        boolean moving = moveTo(end.getX() + 0.5D, end.getY(), end.getZ() + 0.5D, speed);
        this.path = path;
        return moving;
    }

    @Nullable
    public net.minecraft.world.level.pathfinder.Path getPath() {
        return path;
    }

    public void stop() {
        goal = null;
        followed = null;
        path = null;
    }

    public boolean isDone() { return goal == null; }

    public boolean isInProgress() { return goal != null; }

    @Nullable
    public BlockPos getTargetPos() { return goal == null ? null : BlockPos.containing(goal); }

    public void tick() {
        if (goal == null) return;
        if (followed != null) {
            if (followed.isRemoved()) {
                stop();
                return;
            }
            goal = followed.position();
        }
        // Walks horizontally; height follows the ground (the mob's gravity), climbing at most one block.
        Vec3 here = mob.position();
        double dx = goal.x - here.x, dz = goal.z - here.z;
        double step = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        double dist = Math.sqrt(dx * dx + dz * dz);
        double dy = goal.y - here.y;
        if (dist <= Math.max(step, 0.5)) {
            mob.setPos(goal.x, here.y + Math.max(0.0, Math.min(dy, 1.0)), goal.z);
            if (Math.abs(dy) < 1.0) stop();
            return;
        }
        double nx = here.x + dx / dist * step, nz = here.z + dz / dist * step;
        BlockPos ahead = BlockPos.containing(nx, here.y, nz);
        var aheadShape = mob.level().getBlockState(ahead).getCollisionShape(mob.level(), ahead);
        double climb = aheadShape.isEmpty() ? 0.0 : Math.max(0.0, ahead.getY() + aheadShape.max(net.minecraft.core.Direction.Axis.Y) - here.y);
        mob.setPos(nx, here.y + Math.min(climb, 1.0), nz);
    }
}
