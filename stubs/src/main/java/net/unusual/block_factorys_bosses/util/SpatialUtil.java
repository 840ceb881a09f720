// Stand-in for Block Factory's Bosses' SpatialUtil: only the members this project calls.
package net.unusual.block_factorys_bosses.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class SpatialUtil {
    private SpatialUtil() {}

    /** Adds the direction, scaled by the strength, to the entity's motion. */
    public static void pushEntity(Entity entity, Vec3 direction, double strength) {
        entity.setDeltaMovement(entity.getDeltaMovement().add(direction.scale(strength)));
        entity.hurtMarked = true;
    }
}
