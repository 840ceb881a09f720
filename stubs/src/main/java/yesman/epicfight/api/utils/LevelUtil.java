// Stand-in for Epic Fight's LevelUtil: the ground-fracture effect of a slam.
package yesman.epicfight.api.utils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class LevelUtil {
    private LevelUtil() {
    }

    /**
     * The host draws cracked ground blocks around the center; with no renderer here nothing is shown.
     * Returns whether the slam was in range of the level (a positive radius).
     */
    public static boolean circleSlamFracture(LivingEntity caster, Level level, Vec3 center, double radius,
            boolean noSound, boolean noParticle, boolean hurtEntities) {
        return radius > 0.0D && level != null;
    }
}
