// Stand-in for Minecraft's ProjectileUtil: finds the nearest entity a line passes through.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /**
     * The entity in the search box, other than the shooter, whose (pick-inflated) box the segment
     * start-end hits closest to start, within maxDistanceSqr; null when none.
     */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB searchBox,
                                                     Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hit = null;
        Vec3 hitLocation = null;
        for (Entity candidate : shooter.level().getEntities(shooter, searchBox, filter)) {
            AABB box = candidate.getBoundingBox().inflate(candidate.getPickRadius());
            Optional<Vec3> clip = box.clip(start, end);
            if (box.contains(start)) {
                if (best >= 0.0) {
                    hit = candidate;
                    hitLocation = clip.orElse(start);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                double distance = start.distanceToSqr(clip.get());
                if (distance < best || best == 0.0 && hit == null) {
                    hit = candidate;
                    hitLocation = clip.get();
                    best = distance;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, hitLocation);
    }
}
