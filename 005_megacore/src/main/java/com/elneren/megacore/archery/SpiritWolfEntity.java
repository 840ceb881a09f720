/*
 * A summoned wolf-like mob with a fixed three-phase life: 20 spawn ticks, 600 active ticks and 20
 * despawn ticks. The server counts the phases in lifetimeAge and mirrors them to clients through
 * the synced AGE value. bind records the owner and scales combat stats from a power value. While
 * active, customServerAiStep either runs a timed bite against the current target or follows the
 * owner, teleporting when far away. Outside the active phase the wolf stands still and rejects
 * damage. The bite start time is synced so clients can animate it through attackProgress.
 */
package com.elneren.megacore.archery;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SpiritWolfEntity extends PathfinderMob implements OwnableEntity {
    /**
     * Phase lengths in ticks; the wolf is discarded once lifetimeAge reaches their sum, 640.
     */
    public static final int SPAWN_TICKS = 20;
    public static final int ACTIVE_TICKS = 600;
    public static final int DESPAWN_TICKS = 20;

    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(SpiritWolfEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(SpiritWolfEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at which the latest bite started; the default of -100 makes attackProgress read
     * 1.0, a finished bite, before any attack happens.
     */
    private static final EntityDataAccessor<Long> ATTACK = SynchedEntityData.defineId(SpiritWolfEntity.class, EntityDataSerializers.LONG);

    /**
     * Server-side age counter; AGE is the copy clients read, and the two are kept equal in tick
     * and readAdditionalSaveData.
     */
    private int lifetimeAge;
    /**
     * Counts down from 14 during a bite; attacked records whether that bite's hit has already been
     * tried.
     */
    private int attackTicks;
    private boolean attacked;

    public SpiritWolfEntity(EntityType<? extends SpiritWolfEntity> type, Level level) {
        super(type, level);
        // Exempts the wolf from natural despawning, so only the lifetime check in tick removes it.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.MOVEMENT_SPEED, 0.35)
            .add(Attributes.ATTACK_DAMAGE, 3.0)
            .add(Attributes.ATTACK_KNOCKBACK, 0.0)
            .add(Attributes.FOLLOW_RANGE, 32.0)
            .add(Attributes.JUMP_STRENGTH, 0.63)
            .add(Attributes.STEP_HEIGHT, 0.9);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(OWNER, Optional.empty());
        data.define(AGE, 0);
        data.define(ATTACK, -100L);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
    }

    /**
     * For example, power 10 gives max health 30, armor 11, damage 6, knockback 1 and knockback
     * resistance 5.5.
     */
    public void bind(LivingEntity owner, float power) {
        entityData.set(OWNER, Optional.of(owner.getUUID()));
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(20.0F + power);
        // Runs after the max health is raised, so the wolf starts at the new full health rather
        // than at the old value.
        setHealth(getMaxHealth());
        getAttribute(Attributes.ARMOR).setBaseValue(10.0 + power * 0.1);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(3.0 + power * 0.3);
        getAttribute(Attributes.ATTACK_KNOCKBACK).setBaseValue(0.0 + power * 0.1);
        getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(5.0 + power * 0.05);
    }

    @Override
    public UUID getOwnerUUID() {
        return entityData.get(OWNER).orElse(null);
    }

    /**
     * On the server any loaded living entity can be resolved, but on the client only players can,
     * so non-player owners read as null there.
     */
    @Override
    public LivingEntity getOwner() {
        UUID uuid = getOwnerUUID();
        if (uuid == null) return null;
        if (level() instanceof ServerLevel server) {
            Entity entity = server.getEntity(uuid);
            return entity instanceof LivingEntity living ? living : null;
        }
        return level().getPlayerByUUID(uuid);
    }

    public int summonAge() { return entityData.get(AGE); }
    /**
     * Spawn ticks are not counted down: age 5 gives 600, age 320 gives 300, and any age of 620 or
     * more gives 0.
     */
    public int remainingActiveTicks() { return Math.max(0, (SPAWN_TICKS + ACTIVE_TICKS) - Math.max(SPAWN_TICKS, summonAge())); }
    public boolean active() { return summonAge() >= SPAWN_TICKS && summonAge() < SPAWN_TICKS + ACTIVE_TICKS; }

    /**
     * Fraction of the 14-tick bite that has elapsed; a bite started at game time 1000 and read at
     * 1007 with partialTick 0 gives 0.5.
     */
    public float attackProgress(float partialTick) {
        return (float) Math.clamp((level().getGameTime() - entityData.get(ATTACK) + partialTick) / 14.0, 0.0, 1.0);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only emit a particle every third tick; aging, sounds and removal happen on the
        // server.
        if (level().isClientSide) {
            if (tickCount % 3 == 0) {
                level().addParticle(ParticleTypes.END_ROD, getRandomX(0.5), getY(0.5), getRandomZ(0.5), 0.0, 0.015, 0.0);
            }
            return;
        }
        // Pre-increment means the first server tick sets the age to 1, which triggers the summon
        // sound once.
        entityData.set(AGE, ++lifetimeAge);
        if (lifetimeAge == 1) playSound(SoundEvents.WOLF_PANT, 0.75F, 1.2F);
        // At 620 the active phase ends, so movement and the target are dropped before the despawn
        // phase.
        if (lifetimeAge == SPAWN_TICKS + ACTIVE_TICKS) {
            getNavigation().stop();
            setTarget(null);
            playSound(SoundEvents.WOLF_WHINE, 0.75F, 1.0F);
        }
        if (lifetimeAge >= SPAWN_TICKS + ACTIVE_TICKS + DESPAWN_TICKS) discard();
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // During the spawn and despawn phases the wolf neither moves nor attacks.
        if (!active()) {
            getNavigation().stop();
            return;
        }
        LivingEntity owner = getOwner();
        // An unresolvable or dead owner also clears the target, so the wolf stays idle until the
        // owner can be found again.
        if (owner == null || !owner.isAlive()) {
            setTarget(null);
            getNavigation().stop();
            return;
        }
        LivingEntity target = getTarget();
        if (target != null) {
            getLookControl().setLookAt(target, 30.0F, 30.0F);
            // Reach is the two hitbox widths added together, but never less than 1.2 blocks.
            double range = Math.max(1.2, getBbWidth() + target.getBbWidth());
            // While a bite runs, the hit is tried once, when the counter falls to 7, halfway
            // through. It lands only if the target is still in reach and in sight. The early
            // return keeps the wolf from moving mid-bite.
            if (attackTicks > 0) {
                attackTicks--;
                if (!attacked && attackTicks <= 7) {
                    attacked = true;
                    if (distanceToSqr(target) <= range * range && hasLineOfSight(target)) doHurtTarget(target);
                }
                return;
            }
            if (distanceToSqr(target) <= range * range && hasLineOfSight(target)) {
                // Starting a bite records the current game time in ATTACK, so clients can play the
                // matching animation.
                attackTicks = 14;
                attacked = false;
                entityData.set(ATTACK, level().getGameTime());
                getNavigation().stop();
                playSound(SoundEvents.WOLF_GROWL, 0.5F, 1.2F);
            } else {
                getNavigation().moveTo(target, 1.2);
            }
            return;
        }
        // 1024 is 32 blocks squared and 9 is 3 blocks squared: beyond 32 blocks the wolf
        // teleports, beyond 3 it walks, otherwise it halts.
        attackTicks = 0;
        if (distanceToSqr(owner) > 1024.0) teleportNear(owner);
        else if (distanceToSqr(owner) > 9.0) getNavigation().moveTo(owner, 1.2);
        else getNavigation().stop();
    }

    /**
     * Makes up to 12 random tries at whole-block offsets of up to 3 horizontally and 1 vertically
     * around the owner. A try is skipped if its chunk is unloaded, the block below has no
     * collision shape, or the wolf's box would collide there. If every try fails, the wolf stays
     * put until a later AI step.
     */
    private void teleportNear(LivingEntity owner) {
        for (int i = 0; i < 12; i++) {
            Vec3 pos = owner.position().add(random.nextInt(7) - 3, random.nextInt(3) - 1, random.nextInt(7) - 3);
            BlockPos block = BlockPos.containing(pos);
            if (!level().hasChunkAt(block) || level().getBlockState(block.below()).getCollisionShape(level(), block.below()).isEmpty()) continue;
            if (!level().noCollision(this, getBoundingBox().move(pos.subtract(position())))) continue;
            teleportTo(pos.x, pos.y, pos.z);
            getNavigation().stop();
            return;
        }
    }

    /**
     * Counts as allies the owner, the owner's allies, any ownable entity with the same owner UUID,
     * and whatever the inherited check allows.
     */
    @Override public boolean isAlliedTo(Entity other) {
        LivingEntity owner = getOwner();
        return other == owner || owner != null && (owner.isAlliedTo(other) || other instanceof OwnableEntity ownable && owner.getUUID().equals(ownable.getOwnerUUID())) || super.isAlliedTo(other);
    }

    @Override public boolean hurt(DamageSource source, float amount) {
        // Damage during the spawn and despawn phases is refused outright.
        if (!active()) return false;
        return super.hurt(source, amount);
    }

    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.WOLF_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.WOLF_DEATH; }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID owner = getOwnerUUID();
        if (owner != null) tag.putUUID("SummonOwner", owner);
        tag.putInt("SummonAge", lifetimeAge);
        tag.putInt("AttackTicks", attackTicks);
        tag.putBoolean("Attacked", attacked);
    }

    /**
     * The saved age is floored at 0 and copied to AGE; attackTicks is clamped to the 0 to 14 bite
     * length.
     */
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(OWNER, tag.hasUUID("SummonOwner") ? Optional.of(tag.getUUID("SummonOwner")) : Optional.empty());
        lifetimeAge = Math.max(0, tag.getInt("SummonAge"));
        entityData.set(AGE, lifetimeAge);
        attackTicks = Math.clamp(tag.getInt("AttackTicks"), 0, 14);
        attacked = tag.getBoolean("Attacked");
    }
}
