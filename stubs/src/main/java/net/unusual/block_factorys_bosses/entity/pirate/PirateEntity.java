// Stand-in for Block Factory's Bosses' ship pirates: a plain hostile crew member.
package net.unusual.block_factorys_bosses.entity.pirate;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class PirateEntity extends Monster {
    public PirateEntity(EntityType<? extends PirateEntity> type, Level level) {
        super(type, level);
    }
}
