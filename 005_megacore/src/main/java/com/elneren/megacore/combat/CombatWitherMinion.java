/*
 * A wither skeleton tied to its summoning WitherBoss by UUID. It ignores damage whose source
 * entity is the summoner and targets any attackable non-undead living entity. After 200 ticks it
 * takes periodic wither damage, and it is killed when its summoner is found dead in the same
 * level. The summoner and age are kept in save data.
 */
package com.elneren.megacore.combat;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.level.Level;

public final class CombatWitherMinion extends WitherSkeleton {
    private UUID summoner;
    private int age;

    public CombatWitherMinion(EntityType<? extends CombatWitherMinion> type, Level level) {
        super(type, level);
    }

    /**
     * Call after spawning; it copies the boss's current target so the minion joins the fight at
     * once.
     */
    public void bind(WitherBoss boss) {
        summoner = boss.getUUID();
        setTarget(boss.getTarget());
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Uses the vanilla arguments: a random interval of 10, line of sight required and
        // reachability not required. The predicate skips undead, which keeps the boss and other
        // minions off the list.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                target -> !target.getType().is(EntityTypeTags.UNDEAD) && target.attackable()));
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The check is against the source entity, so a projectile owned by the summoner is also
        // ignored.
        if (summoner != null && source.getEntity() != null && summoner.equals(source.getEntity().getUUID())) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel server) {
            // age counts only server ticks; the first wither hit comes at age 210, then every 30
            // ticks.
            if (++age > 200 && age % 30 == 0) {
                hurt(damageSources().wither(), 1);
            }
            // The lookup covers only this minion's level, so a summoner that is not found there
            // leaves the minion alive.
            if (summoner != null && server.getEntity(summoner) instanceof WitherBoss boss && !boss.isAlive()) {
                setHealth(0);
            }
        } else if (tickCount % 2 == 0) {
            level().addParticle(ParticleTypes.SMOKE, getRandomX(0.5), getRandomY(), getRandomZ(0.5), 0, 0.01, 0);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (summoner != null) {
            tag.putUUID("CombatSummoner", summoner);
        }
        tag.putInt("CombatAge", age);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        summoner = tag.hasUUID("CombatSummoner") ? tag.getUUID("CombatSummoner") : null;
        // A missing tag reads as 0 and negative values are clamped to 0.
        age = Math.max(0, tag.getInt("CombatAge"));
    }
}
