// Stand-in for Minecraft's Mob: goals, navigation, look control, target and persistence.
package net.minecraft.world.entity;

import java.util.EnumMap;
import net.minecraft.core.BlockPos;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected LookControl lookControl;
    protected net.minecraft.world.entity.ai.control.MoveControl moveControl;
    private final net.minecraft.world.entity.ai.sensing.Sensing sensing;
    private boolean spawnCancelled;
    @Nullable
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private boolean aggressive;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        this.lookControl = new LookControl(this);
        this.moveControl = new net.minecraft.world.entity.ai.control.MoveControl(this);
        this.sensing = new net.minecraft.world.entity.ai.sensing.Sensing(this);
        if (level != null && !level.isClientSide) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {
    }

    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player,
                                                          net.minecraft.world.InteractionHand hand) {
        return mobInteract(player, hand);
    }

    /** What this mob does when a player right-clicks it. */
    protected net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player,
                                                                net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public PathNavigation getNavigation() { return navigation; }

    public net.minecraft.world.entity.ai.sensing.Sensing getSensing() { return sensing; }

    public net.minecraft.world.entity.ai.control.MoveControl getMoveControl() { return moveControl; }

    /** Mobs that must never despawn whatever else they hold; a plain mob needs no such care. */
    public boolean requiresCustomPersistence() { return false; }

    /** NeoForge: a spawn cancelled by a finalize-spawn listener is not added. */
    public void setSpawnCancelled(boolean cancel) { this.spawnCancelled = cancel; }

    public boolean isSpawnCancelled() { return spawnCancelled; }

    private boolean noAi;

    /** A mob without AI runs none of its goals. */
    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public boolean isNoAi() { return noAi; }

    /** The plain spawn rule of mobs: a spawner may place anywhere, otherwise the block below must be solid. */
    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, net.minecraft.world.level.LevelAccessor level,
            MobSpawnType reason, BlockPos pos, net.minecraft.util.RandomSource random) {
        return reason == MobSpawnType.SPAWNER || level.getBlockState(pos.below()).isSolid();
    }

    private BlockPos homeCenter = BlockPos.ZERO;
    private float homeRadius = -1.0F;

    /** Keeps the mob within the radius of the centre. */
    public void restrictTo(BlockPos center, int radius) {
        this.homeCenter = center;
        this.homeRadius = radius;
    }

    public boolean hasRestriction() { return homeRadius != -1.0F; }

    public BlockPos getRestrictCenter() { return homeCenter; }

    public float getRestrictRadius() { return homeRadius; }

    public void clearRestriction() { this.homeRadius = -1.0F; }

    @Nullable
    private MobSpawnType spawnType;

    /** How the mob was spawned, once its spawn was finalised; null for a mob never finalised. */
    @Nullable
    public MobSpawnType getSpawnType() { return spawnType; }

    /** Records the spawn type when the spawn is finalised (EventHooks.finalizeMobSpawn). */
    public void setSpawnType(@Nullable MobSpawnType spawnType) { this.spawnType = spawnType; }

    /** Called once when the mob is spawned by the game (not loaded), recording the spawn type; returns the group data for the next mob. */
    @Nullable
    public SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData groupData) {
        this.spawnType = spawnType;
        return groupData;
    }

    /** Experience dropped on death by a player's hand. */
    protected int xpReward;

    /** The mob's own server-side thinking, run each tick after its goals. */
    protected void customServerAiStep() {
    }

    public LookControl getLookControl() { return lookControl; }

    @Nullable
    public LivingEntity getTarget() { return target; }

    /** Sets the attack target after NeoForge's LivingChangeTargetEvent, which may cancel or replace it. */
    public void setTarget(@Nullable LivingEntity target) {
        if (target == this.target) return;
        LivingChangeTargetEvent event = net.neoforged.neoforge.common.CommonHooks.onLivingChangeTarget(this, target,
                LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (event.isCanceled()) return;
        this.target = event.getNewAboutToBeSetTarget();
    }

    public boolean isAggressive() { return aggressive; }

    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    public void setPersistenceRequired() { this.persistenceRequired = true; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
    }

    public boolean canPickUpLoot() { return canPickUpLoot; }

    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    public float getEquipmentDropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.085F); }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return !persistenceRequired; }

    /**
     * Run each server tick: a mob that need not persist goes when no player is within its category's despawn distance,
     * or, idle for a while, now and then beyond its no-despawn distance; a player that near keeps it from idling.
     */
    @Override
    public void checkDespawn() {
        if (isPersistenceRequired() || requiresCustomPersistence()) {
            noActionTime = 0;
            return;
        }
        Entity player = level().getNearestPlayer(this, -1.0D);
        if (player == null) return;
        double distance = player.distanceToSqr(this);
        int far = getType().getCategory().getDespawnDistance(), near = getType().getCategory().getNoDespawnDistance();
        if (distance > (double) far * far && removeWhenFarAway(distance)) discard();
        else if (noActionTime > 600 && random.nextInt(800) == 0 && distance > (double) near * near && removeWhenFarAway(distance)) discard();
        else if (distance < (double) near * near) noActionTime = 0;
    }

    public boolean canBeLeashed() { return true; }

    @javax.annotation.Nullable
    protected net.minecraft.sounds.SoundEvent getAmbientSound() { return null; }

    /** Plays the mob's idle sound, if it has one. */
    public void playAmbientSound() {
        net.minecraft.sounds.SoundEvent sound = getAmbientSound();
        if (sound != null) playSound(sound, 1.0F, 1.0F);
    }

    /** Melee hit with the attack damage attribute. */
    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hit = target.hurt(new DamageSource("mob", this), damage);
        if (hit && target instanceof LivingEntity living) setLastHurtMob(living);
        return hit;
    }

    @Override
    public void tick() {
        super.tick();
        if (level() == null || level().isClientSide || isRemoved() || noAi) return;
        if (!isDeadOrDying()) { // a dying body no longer acts
            sensing.tick();
            targetSelector.tick();
            goalSelector.tick();
            navigation.tick();
            moveControl.tick();
            customServerAiStep();
        }
        fall();
    }

    /** Plain gravity (none for a mob without it): the mob drops, at most one block a tick, onto the highest collision surface under its feet; a mob without gravity stands only where its feet touch a surface. */
    private void fall() {
        double x = getX(), y = getY(), z = getZ();
        net.minecraft.core.BlockPos feet = net.minecraft.core.BlockPos.containing(x, y, z);
        for (int dy = 0; dy <= 1; dy++) {
            net.minecraft.core.BlockPos pos = feet.below(dy);
            net.minecraft.world.phys.shapes.VoxelShape shape = level().getBlockState(pos).getCollisionShape(level(), pos);
            double top = shape.isEmpty() ? Double.NaN : pos.getY() + shape.max(net.minecraft.core.Direction.Axis.Y);
            if (!Double.isNaN(top) && top <= y + 1.0E-7) {
                if (isNoGravity() && y - top > 1.0E-7) break; // a body without gravity is not pulled down onto it
                if (y > top) {
                    setPos(x, top, z);
                    fallDistance += (float) (y - top);
                }
                setOnGround(true);
                if (fallDistance > 0.0F) causeFallDamage(fallDistance, 1.0F, damageSources().fall()); // landed
                resetFallDistance();
                return;
            }
        }
        setOnGround(false);
        if (!isNoGravity()) {
            setPos(x, y - 1.0, z);
            fallDistance += 1.0F;
        }
    }
}
