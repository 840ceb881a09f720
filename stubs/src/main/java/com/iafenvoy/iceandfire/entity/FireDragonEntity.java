// Stand-in for Ice and Fire's FireDragonEntity: the fire dragon.
package com.iafenvoy.iceandfire.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FireDragonEntity extends DragonBaseEntity {
    public FireDragonEntity(EntityType<? extends FireDragonEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public DragonChargeEntity createCharge(double x, double y, double z) {
        return new DragonChargeEntity(level(), this, x, y, z);
    }
}
