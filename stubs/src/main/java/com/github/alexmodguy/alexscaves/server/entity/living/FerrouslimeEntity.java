// Stand-in for Alex's Caves' FerrouslimeEntity: only the members this project calls.
package com.github.alexmodguy.alexscaves.server.entity.living;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class FerrouslimeEntity extends Monster {
    public int prevHeadCount = 1;
    private int headCount = 1;

    public FerrouslimeEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public int getHeadCount() { return headCount; }

    public void setHeadCount(int headCount) { this.headCount = headCount; }
}
