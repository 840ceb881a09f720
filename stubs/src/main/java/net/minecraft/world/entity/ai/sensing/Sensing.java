// Stand-in for Minecraft's Sensing: line-of-sight checks of one mob, cached until the next tick.
package net.minecraft.world.entity.ai.sensing;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class Sensing {
    private final Mob mob;
    private final Map<Integer, Boolean> seen = new HashMap<>();

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public void tick() { seen.clear(); }

    /** True when no block with a collision shape lies on the line between the two eyes. */
    public boolean hasLineOfSight(Entity target) {
        return seen.computeIfAbsent(target.getId(), id -> {
            if (target.level() != mob.level()) return false;
            Vec3 from = mob.getEyePosition();
            Vec3 to = target.getEyePosition();
            double length = from.distanceTo(to);
            int steps = Math.max(1, (int) Math.ceil(length * 4));
            for (int i = 1; i < steps; i++) {
                Vec3 point = from.add(to.subtract(from).scale(i / (double) steps));
                BlockPos pos = BlockPos.containing(point);
                var shape = mob.level().getBlockState(pos).getCollisionShape(mob.level(), pos);
                if (!shape.isEmpty() && shape.bounds().move(pos).contains(point)) return false;
            }
            return true;
        });
    }
}
