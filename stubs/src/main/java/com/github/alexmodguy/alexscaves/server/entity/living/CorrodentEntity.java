// Stand-in for Alex's Caves' CorrodentEntity: named by class literal only.
package com.github.alexmodguy.alexscaves.server.entity.living;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class CorrodentEntity extends Monster {
    public CorrodentEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}
