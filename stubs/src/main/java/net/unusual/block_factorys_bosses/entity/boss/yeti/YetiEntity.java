// Stand-in for Block Factory's Bosses' YetiEntity: only the members this project calls.
package net.unusual.block_factorys_bosses.entity.boss.yeti;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.unusual.block_factorys_bosses.entity.boss.AbstractBossEntity;
import net.unusual.block_factorys_bosses.util.SpatialUtil;

public class YetiEntity extends AbstractBossEntity {
    private int stateTicks;

    public YetiEntity(EntityType<? extends YetiEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void setState(String name) {
        super.setState(name);
        stateTicks = 0;
    }

    /** A sleeping yeti (in no state yet) that a player hits wakes: it enters INTRO. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!level().isClientSide && state == null && source.getEntity() instanceof Player) setState("INTRO");
        return super.hurt(source, amount);
    }

    /** A lethal hit puts the yeti into its DEATH state; it dies on its next tick. */
    @Override
    public void die(DamageSource source) {
        if (isState("DEATH")) super.die(source);
        else setState("DEATH");
    }

    /** Ten ticks into its SWIPE_1 state the yeti's sweep shoves everything living within 3 blocks away from it. */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && isState("DEATH") && isDeadOrDying()) die(damageSources().generic());
        if (level().isClientSide || !isState("SWIPE_1") || ++stateTicks != 10) return;
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(3.0),
                target -> target != this && target.distanceTo(this) <= 3.0)) {
            SpatialUtil.pushEntity(target, target.position().subtract(position()).multiply(1.0, 0.0, 1.0).normalize(), 1.0);
        }
    }
}
