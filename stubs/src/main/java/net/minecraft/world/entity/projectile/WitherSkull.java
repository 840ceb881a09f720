// Stand-in for Minecraft's WitherSkull: the skull the wither shoots.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's wither skull, this stub never explodes or withers what it hits, and dangerous
 * is only stored.
 */
public class WitherSkull extends Projectile {
    public static final EntityType<WitherSkull> TYPE = EntityType.Builder.<WitherSkull>of(WitherSkull::new,
            net.minecraft.world.entity.MobCategory.MISC).sized(0.3125F, 0.3125F).build("minecraft:wither_skull");
    private boolean dangerous;

    public WitherSkull(EntityType<? extends WitherSkull> type, Level level) {
        super(type, level);
    }

    public WitherSkull(Level level, LivingEntity owner, Vec3 direction) {
        this(TYPE, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY(), owner.getZ());
        setDeltaMovement(direction.normalize().scale(0.1D));
    }

    public boolean isDangerous() {
        return dangerous;
    }

    public void setDangerous(boolean dangerous) {
        this.dangerous = dangerous;
    }
}
