// Stand-in for Ice and Fire's DragonChargeEntity: the fire, ice or lightning charge a dragon spits.
package com.iafenvoy.iceandfire.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class DragonChargeEntity extends Projectile {
    public static final EntityType<DragonChargeEntity> TYPE = EntityType.Builder.<DragonChargeEntity>of(DragonChargeEntity::new,
            MobCategory.MISC).sized(0.9F, 0.9F).build("iceandfire:fire_dragon_charge");

    public DragonChargeEntity(EntityType<? extends DragonChargeEntity> type, Level level) {
        super(type, level);
    }

    /** Leaves the dragon along the direction at one block a tick. */
    public DragonChargeEntity(Level level, DragonBaseEntity dragon, double x, double y, double z) {
        this(TYPE, level);
        setOwner(dragon);
        setPos(dragon.getX(), dragon.getY(), dragon.getZ());
        setDeltaMovement(new net.minecraft.world.phys.Vec3(x, y, z).normalize());
    }
}
