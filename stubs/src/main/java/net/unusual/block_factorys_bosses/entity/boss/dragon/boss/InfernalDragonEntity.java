// Stand-in for Block Factory's Bosses' InfernalDragonEntity: only the members this project calls.
package net.unusual.block_factorys_bosses.entity.boss.dragon.boss;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.unusual.block_factorys_bosses.block.entity.BossSpawnerBlockEntity;
import net.unusual.block_factorys_bosses.entity.boss.AbstractStateBossEntity;

public class InfernalDragonEntity extends AbstractStateBossEntity {
    public InfernalDragonEntity(EntityType<? extends InfernalDragonEntity> type, Level level) {
        super(type, level);
    }

    /** A dragon released by a spawner starts its fight at phase 0. */
    public void onBossSpawnerSpawn(BossSpawnerBlockEntity spawner) {
        setBossPhase(0);
    }

    public void onCinematicStarted(int duration) {}

    /** The death is held back while the dragon still plays its death state. */
    public boolean shouldCancelDeath() { return !isState("dead"); }

    /** A lethal hit the dragon holds back puts it into its death state instead. */
    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        if (shouldCancelDeath()) setState("dead");
        else super.die(source);
    }
}
