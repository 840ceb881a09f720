// Stand-in for Block Factory's Bosses' YetiEntity: only the members this project calls.
package net.unusual.block_factorys_bosses.entity.boss.yeti;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.unusual.block_factorys_bosses.entity.boss.AbstractBossEntity;

public class YetiEntity extends AbstractBossEntity {
    public YetiEntity(EntityType<? extends YetiEntity> type, Level level) {
        super(type, level);
    }
}
