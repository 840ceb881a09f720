package com.elneren.megabic.river;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;

/** Random wandering restricted to positions the mob's river habitat accepts. */
final class RiverWanderGoal extends Goal {
    private final PathfinderMob mob;
    private final RiverHabitat.Role role;
    private Path path;

    RiverWanderGoal(PathfinderMob mob, RiverHabitat.Role role) {
        this.mob = mob;
        this.role = role;
        // The MOVE flag keeps it from running alongside other movement goals.
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    public boolean canUse() {
        // Skips while targeting, ridden or idle for 100 or more ticks; otherwise starts on average
        // once per reducedTickDelay(80) calls.
        if (mob.getTarget() != null || mob.hasControllingPassenger() || mob.getNoActionTime() >= 100
                || mob.getRandom().nextInt(reducedTickDelay(80)) != 0) {
            return false;
        }
        RiverHabitat.Terrain terrain = RiverHabitat.terrain(mob.level());
        for (int attempt = 0; attempt < 12; attempt++) {
            // Offsets from -8 to 8 on each axis, twelve tries before giving up.
            int x = mob.getBlockX() + mob.getRandom().nextInt(17) - 8;
            int z = mob.getBlockZ() + mob.getRandom().nextInt(17) - 8;
            BlockPos destination = RiverHabitat.destination(terrain, role, x, z,
                    mob.getRandom().nextInt());
            // Destinations under 2 blocks away (squared distance below 4) are skipped.
            if (destination == null || destination.distSqr(mob.blockPosition()) < 4.0D) {
                continue;
            }
            // Kept for start; cleared when every attempt fails.
            path = mob.getNavigation().createPath(destination, 0);
            if (path != null && path.canReach() && pathRespectsHabitat(terrain, role, path)) {
                return true;
            }
        }
        path = null;
        return false;
    }

    /** Checks every path node, not only the endpoint, against the habitat. */
    static boolean pathRespectsHabitat(RiverHabitat.Terrain terrain, RiverHabitat.Role role, Path path) {
        boolean entered = false;
        for (int node = 0; node < path.getNodeCount(); node++) {
            boolean inside = RiverHabitat.accepts(terrain, role, path.getNodePos(node));
            if (entered && !inside) {
                // The path may approach from outside, but once inside it
                // must not leave the habitat again.
                return false;
            }
            entered |= inside;
        }
        // At least one node must lie inside the habitat.
        return entered;
    }

    public void start() {
        // Fishermen walk slower than the others.
        mob.getNavigation().moveTo(path, role == RiverHabitat.Role.FISHERMAN ? 0.8 : 1.0);
    }

    public boolean canContinueToUse() {
        // Ends when the path is done or a target or rider appears; nodes are not rechecked while
        // walking.
        return mob.getTarget() == null && !mob.hasControllingPassenger() && !mob.getNavigation().isDone();
    }

    public void stop() {
        mob.getNavigation().stop();
        path = null;
    }
}
