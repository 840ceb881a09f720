// Stand-in for Ice and Fire's dread scuttler: a monster with a size.
package com.iafenvoy.iceandfire.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class DreadScuttlerEntity extends Monster {
    private float size = 1.0F;

    public DreadScuttlerEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }
}
