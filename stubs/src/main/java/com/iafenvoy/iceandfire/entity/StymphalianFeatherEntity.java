// Stand-in for Ice and Fire's StymphalianFeatherEntity: a feather a Stymphalian bird shoots.
package com.iafenvoy.iceandfire.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class StymphalianFeatherEntity extends Projectile {
    public StymphalianFeatherEntity(EntityType<? extends StymphalianFeatherEntity> type, Level level) {
        super(type, level);
    }
}
