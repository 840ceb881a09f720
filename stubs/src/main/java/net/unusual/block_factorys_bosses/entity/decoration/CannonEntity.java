// Stand-in for Block Factory's Bosses' CannonEntity: a deck cannon entity.
package net.unusual.block_factorys_bosses.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CannonEntity extends Entity {
    public CannonEntity(EntityType<? extends CannonEntity> type, Level level) {
        super(type, level);
    }
}
