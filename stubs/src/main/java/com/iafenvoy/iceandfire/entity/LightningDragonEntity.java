// Stand-in for Ice and Fire's LightningDragonEntity: the lightning dragon.
package com.iafenvoy.iceandfire.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LightningDragonEntity extends DragonBaseEntity {
    public LightningDragonEntity(EntityType<? extends LightningDragonEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public DragonChargeEntity createCharge(double x, double y, double z) {
        // Gives the same fire-dragon charge type here, unlike Ice and Fire, whose lightning dragon
        // spits its own lightning charge.
        return new DragonChargeEntity(level(), this, x, y, z);
    }
}
