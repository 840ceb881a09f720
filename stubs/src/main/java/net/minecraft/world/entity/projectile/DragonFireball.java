// Stand-in for Minecraft's DragonFireball: a fireball the dragon fires along a direction.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class DragonFireball extends Projectile {
    public static final EntityType<DragonFireball> TYPE = EntityType.Builder.<DragonFireball>of(DragonFireball::new,
            net.minecraft.world.entity.MobCategory.MISC).sized(1.0F, 1.0F).build("minecraft:dragon_fireball");

    public DragonFireball(EntityType<? extends DragonFireball> type, Level level) {
        super(type, level);
    }

    /** Leaves the owner along the direction (normalised, a tenth of a block per tick). */
    public DragonFireball(Level level, LivingEntity owner, Vec3 direction) {
        this(TYPE, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getY(), owner.getZ());
        setDeltaMovement(direction.normalize().scale(0.1D));
    }
}
