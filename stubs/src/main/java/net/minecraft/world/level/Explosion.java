// Stand-in for Minecraft's Explosion: where and how strong, and who caused it.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final boolean fire;

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire) {
        this.level = level;
        this.source = source;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
        this.fire = fire;
    }

    public Level level() {
        return level;
    }

    public Vec3 center() {
        return center;
    }

    public float radius() {
        return radius;
    }

    public boolean fire() {
        return fire;
    }

    @Nullable
    public Entity getDirectSourceEntity() {
        return source;
    }

    /** The living entity behind the blast: the source itself, or a projectile's owner. */
    @Nullable
    public LivingEntity getIndirectSourceEntity() {
        // Primed TNT gets no case here, so its blast gives null, unlike Minecraft, which returns
        // the TNT's owner.
        if (source instanceof LivingEntity living) return living;
        if (source instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) return owner;
        return null;
    }
}
