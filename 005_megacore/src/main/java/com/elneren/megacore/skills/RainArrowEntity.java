/*
 * Implements a skill arrow that moves under a distance budget and deals area damage where it
 * stops. fire spawns it at a given origin with an optional target to steer toward, and fall first
 * measures the free space above a ground point and starts it as high as that space allows. Each
 * server tick validates state, steers, traces the step against blocks and harmful entities, and
 * subtracts the distance travelled. A landing or an entity hit calls impact, which damages every
 * living target in the radius. Clients only move the arrow and draw particles, and the save hooks
 * persist the state the server tick needs.
 */
package com.elneren.megacore.skills;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/** A falling skill arrow that damages every valid target within a small radius where it lands. */
public final class RainArrowEntity extends Projectile implements OwnedSkillProjectile {
    /**
     * Speed in blocks per tick, passed to shoot, so a fresh arrow moves (0, -1.5, 0) each tick.
     */
    public static final double SPEED = 1.5D;
    /**
     * Used as both radii of the area search at impact and to size the particle spread.
     */
    public static final double RADIUS = 1.5D;
    public static final double MAX_FALL_HEIGHT = 10.0D;

    private ItemStack weapon = ItemStack.EMPTY;
    private float damage;
    /**
     * Distance budget in blocks; each server tick subtracts the distance actually moved, and the
     * arrow lands once it runs out.
     */
    private double remaining = 9.8D;
    private boolean bypassIframes = true;
    /**
     * Only fire sets this; it is looked up again every tick, so a target that despawned simply
     * stops the steering.
     */
    private UUID targetId;
    private ResourceKey<DamageType> damageType = DamageTypes.ARROW;

    public RainArrowEntity(EntityType<? extends RainArrowEntity> type, Level level) {
        super(type, level);
    }

    /**
     * No synced fields: clients extrapolate the position from the delta movement alone.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    public ItemStack getWeaponItem() { return weapon; }
    @Override public ResourceLocation skillId() { return ArchersCampaignService.RAIN_OF_ARROWS; }
    public double remainingRange() { return remaining; }
    public float impactDamage() { return damage; }

    public static RainArrowEntity fire(ServerPlayer caster, ItemStack weapon, Vec3 origin, float power,
            ResourceKey<DamageType> type, boolean bypass, Entity target) {
        return spawn(caster, weapon, origin, power, type, bypass, target, 9.8D);
    }

    private static RainArrowEntity spawn(ServerPlayer caster, ItemStack weapon, Vec3 origin, float power,
            ResourceKey<DamageType> type, boolean bypass, Entity target, double range) {
        RainArrowEntity arrow = new RainArrowEntity(SkillProjectileContent.RAIN_ARROW.get(), caster.level());
        arrow.setOwner(caster);
        arrow.weapon = weapon.copy();
        // Negative power is clamped to zero, and the hit damage is 40% of power, so power 10 gives
        // 4 damage before the per-target multiplier.
        arrow.damage = Math.max(0, power) * 0.4f;
        arrow.damageType = type;
        arrow.bypassIframes = bypass;
        arrow.targetId = target == null ? null : target.getUUID();
        arrow.remaining = range;
        arrow.setPos(origin);
        // Aims straight down with no inaccuracy, at the fixed speed.
        arrow.shoot(0, -1, 0, (float) SPEED, 0);
        // When the level refuses the entity, it is discarded but still returned to the caller.
        if (!caster.serverLevel().addFreshEntity(arrow)) arrow.discard();
        return arrow;
    }

    /**
     * Spawns the arrow above the ground point, as high as the free space above it allows. Returns null when the
     * ground point is blocked or there is no room above it.
     */
    public static RainArrowEntity fall(ServerPlayer caster, ItemStack weapon, Vec3 ground, float power,
            ResourceKey<DamageType> type, boolean bypass) {
        // The probe is never added to the level; it only supplies a bounding box for the collision
        // checks.
        RainArrowEntity probe = new RainArrowEntity(SkillProjectileContent.RAIN_ARROW.get(), caster.level());
        // Lifting the probe 0.05 blocks keeps its box from starting inside the ground surface.
        probe.setPos(ground.add(0, 0.05, 0));
        if (!caster.level().noCollision(probe, probe.getBoundingBox())) return null;
        Vec3 sweep = new Vec3(0, 9.95, 0);
        // collideBoundingBox returns how far of the upward sweep the box can move before blocks
        // stop it.
        Vec3 free = Entity.collideBoundingBox(probe, sweep, probe.getBoundingBox(), caster.level(), List.of());
        // The height is capped by the build limit and reduced by a 0.025 margin; a fully free
        // sweep gives 9.95 - 0.025 = 9.925 blocks above the probe.
        double height = Math.min(free.y, caster.level().getMaxBuildHeight() - probe.getY() - probe.getBbHeight()) - 0.025;
        if (height <= 0) return null;
        Vec3 origin = probe.position().add(0, height, 0);
        // For that free case, the origin sits 9.975 blocks above the ground and the range is 9.95
        // blocks, so the arrow stops near the ground point; the 0.025 floor keeps the range
        // positive.
        return spawn(caster, weapon, origin, power, type, bypass, null, Math.max(0.025D, origin.y - ground.y - 0.025D));
    }

    @Override public void tick() {
        super.tick();
        if (level().isClientSide) {
            setPos(position().add(getDeltaMovement()));
            updateRotation();
            level().addParticle(ParticleTypes.CRIT, getX(), getY(), getZ(), 0, 0, 0);
            return;
        }
        // Discards the arrow when the owner is no longer a server player in the same level, after
        // 200 ticks, or when damage or range is non-finite or used up.
        if (!(getOwner() instanceof ServerPlayer caster) || caster.level() != level()
                || tickCount > 200
                || !Float.isFinite(damage) || !Double.isFinite(remaining) || remaining <= 0) {
            discard();
            return;
        }

        ServerLevel world = (ServerLevel) level();
        Entity planned = targetId == null ? null : world.getEntity(targetId);
        // Steering happens only while the planned target still counts as harmful for the caster.
        if (planned != null && SkillTargeting.harmful(caster, planned, true)) {
            setDeltaMovement(MagicArrowFlight.steer(getDeltaMovement(),
                    planned.getBoundingBox().getCenter().subtract(position()), 1.0D));
        }

        Vec3 start = position();
        Vec3 motion = getDeltaMovement();
        // Zero or non-finite motion is discarded before normalize can divide by a zero length.
        if (motion.lengthSqr() < 1.0E-8 || !Double.isFinite(motion.lengthSqr())) {
            discard();
            return;
        }
        // The step never goes past the budget: with speed 1.5 and 0.9 blocks remaining, the arrow
        // moves 0.9.
        Vec3 desired = start.add(motion.normalize().scale(Math.min(motion.length(), remaining)));
        BlockHitResult block = world.clip(new ClipContext(start, desired,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The arrow expires on a block hit or when this step uses up the remaining range.
        boolean expires = block.getType() != HitResult.Type.MISS || remaining <= motion.length();
        Vec3 end = block.getType() == HitResult.Type.MISS ? desired : block.getLocation();
        // Candidates come from the swept box inflated by 0.3; each one's own box, inflated by
        // 0.125, is clipped against the segment, and the hit nearest the start wins.
        EntityHitResult entity = world.getEntities(this, new AABB(start, end).inflate(0.3),
                        hit -> SkillTargeting.harmful(caster, hit, true) && canHitEntity(hit)).stream()
                .map(hit -> hit.getBoundingBox().inflate(0.125).clip(start, end)
                        .map(point -> new EntityHitResult(hit, point)).orElse(null))
                .filter(Objects::nonNull).min(Comparator.comparingDouble(hit -> hit.getLocation().distanceToSqr(start))).orElse(null);
        // onProjectileImpact returns true when the impact event is cancelled, so only an
        // uncancelled entity hit moves the arrow to the hit point and triggers the area damage.
        if (entity != null && !EventHooks.onProjectileImpact(this, entity)) {
            setPos(entity.getLocation());
            impact(caster); discard(); return;
        }
        // Charges only the distance actually travelled, which is shorter than the step when a
        // block is hit.
        remaining -= start.distanceTo(end);
        setPos(end);
        updateRotation();
        // A cancelled block impact removes the arrow without dealing area damage.
        if (block.getType() != HitResult.Type.MISS && EventHooks.onProjectileImpact(this, block)) {
            discard();
            return;
        }
        if (expires) { impact(caster); discard(); }
    }

    private void impact(ServerPlayer caster) {
        ServerLevel world = (ServerLevel) level();
        // The arrow is the direct source and the caster the causing entity, using the damage type
        // stored on this arrow.
        DamageSource source = new DamageSource(world.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(damageType), this, caster);
        // The area center sits 0.05 blocks above the arrow so targets standing exactly at its
        // height are included.
        for (Entity target : SkillTargeting.area(caster, position().add(0, 0.05, 0), RADIUS, RADIUS, 360.0, Vec3.ZERO, true)) {
            LivingEntity living = SkillTargeting.living(target);
            caster.setLastHurtMob(living);
            // Each hit runs inside the impact scope, with the stored i-frame bypass flag, and
            // inside the class-skill damage context for this skill id; the base damage is scaled
            // per target by MagicArrowImpact.
            SkillImpactScope.run(living, 0.25f, bypassIframes, () -> ClassSkillDamageContext.run(skillId(),
                    () -> target.hurt(source, damage * MagicArrowImpact.multiplier(living))));
        }
        world.sendParticles(ParticleTypes.CRIT, getX(), getY() + 0.1, getZ(), 20, RADIUS * 0.5, 0.2, RADIUS * 0.5, 0.2);
        world.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.1, getZ(), 5, 0.4, 0.1, 0.4, 0.04);
        world.playSound(null, blockPosition(), SoundEvents.ARROW_HIT, SoundSource.PLAYERS, 0.7f, 1.1f);
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // An empty weapon is not written, and loading then falls back to an empty stack.
        if (!weapon.isEmpty()) tag.put("Weapon", weapon.save(registryAccess()));
        tag.putFloat("Damage", damage); tag.putDouble("Remaining", remaining); tag.putBoolean("Bypass", bypassIframes);
        // The damage type is stored as its registry id string and rebuilt into a key when loading.
        tag.putString("DamageType", damageType.location().toString());
        if (targetId != null) tag.putUUID("Target", targetId);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag); weapon = ItemStack.parseOptional(registryAccess(), tag.getCompound("Weapon"));
        damage = tag.getFloat("Damage"); remaining = tag.getDouble("Remaining"); bypassIframes = tag.getBoolean("Bypass");
        targetId = tag.hasUUID("Target") ? tag.getUUID("Target") : null;
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("DamageType"));
        // When the stored id cannot be parsed, the damage type falls back to ARROW.
        damageType = id == null ? DamageTypes.ARROW : ResourceKey.create(Registries.DAMAGE_TYPE, id);
    }
}
