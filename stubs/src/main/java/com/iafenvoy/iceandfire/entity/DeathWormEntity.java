// Stand-in for Ice and Fire's death worm: a monster with an age, a size multiplier and the scale its segments take.
package com.iafenvoy.iceandfire.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class DeathWormEntity extends Monster {
    private int wormAge;
    private float deathWormScale = 1.0F;
    private float partScale = 1.0F;

    public DeathWormEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public int getWormAge() {
        return wormAge;
    }

    public void setWormAge(int age) {
        wormAge = age;
    }

    public float getDeathwormScale() {
        return deathWormScale;
    }

    public void setDeathWormScale(float scale) {
        deathWormScale = scale;
    }

    /** The size multiplier the worm's segments follow. */
    public float getAgeScale() {
        return deathWormScale;
    }

    /** Resizes the segments. */
    public void updateScale(float scale) {
        partScale = scale;
    }
}
