// Stand-in for Block Factory's Bosses' underworld knight boss: only what this project names.
package net.unusual.block_factorys_bosses.entity.boss.knight;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.unusual.block_factorys_bosses.entity.boss.AbstractBossEntity;

public class UnderworldKnightEntity extends AbstractBossEntity {
    public UnderworldKnightEntity(EntityType<? extends UnderworldKnightEntity> type, Level level) {
        super(type, level);
    }
}
