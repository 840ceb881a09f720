/*
 * Runs a server-driven magic projectile that flies straight or homes on one locked living target.
 * It can pass through several living entities and damages each only once. It stops when its range
 * budget runs out, when it hits a block, or once it is more than 200 ticks old. fire builds and
 * spawns the arrow from the caster's weapon, look direction and charge, taking damage, knockback
 * and range from MagicArrowFlight. Each server tick, tick steers toward the locked target, sweeps
 * the step's segment for blocks and entities, and passes each eligible hit to onHitEntity, which
 * runs the damage through MagicArrowImpact. The hitTargets set, shared by eligible and tick,
 * blocks repeat hits and is saved and restored with the flight state.
 */
package com.elneren.megacore.skills;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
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
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.EventHooks;

public final class MagicArrowEntity extends Projectile implements OwnedSkillProjectile {
    /**
     * Copy of the caster's main-hand item taken at release, returned by getWeaponItem and saved
     * under "Weapon" only when not empty.
     */
    private ItemStack weapon = ItemStack.EMPTY;
    private float damage;
    private float knockback;
    private boolean bypassIframes = true;
    private ResourceKey<DamageType> damageType = DamageTypes.ARROW;
    /**
     * Flight distance left in blocks; each tick subtracts the distance actually covered, and the
     * arrow is discarded once this drops to about zero.
     */
    private double remaining;
    /**
     * Server ticks flown, counted up in tick; the arrow is discarded on the tick the count passes
     * 200.
     */
    private int age;
    /**
     * UUID of the locked target, always the whole living entity rather than a part; null means
     * straight flight.
     */
    private UUID homingTarget;
    /**
     * UUIDs of living entities already hit, with multipart parts recorded as their parent, so a
     * passing arrow damages each entity at most once.
     */
    private final Set<UUID> hitTargets = new HashSet<>();

    public MagicArrowEntity(EntityType<? extends MagicArrowEntity> type, Level level) { super(type, level); }
    /**
     * No data is synchronized; the client only extrapolates position from its own velocity.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    public ItemStack getWeaponItem() { return this.weapon; }
    @Override public ResourceLocation skillId() { return ArchersCampaignService.MAGIC_ARROW; }
    public double remainingRange() { return this.remaining; }
    public float impactDamage() { return this.damage; }
    /**
     * Replaces the defaults of arrow damage type and bypass set to true; the values are saved and
     * reloaded with the entity.
     */
    public void configureImpact(ResourceKey<DamageType> type, boolean bypass) {
        this.damageType = type;
        this.bypassIframes = bypass;
    }

    /**
     * Example trace: charge 0.5 gives knockback 2 × 0.5 = 1.0, range 16 + 48 × 0.5 = 40 blocks and
     * damage power × 2 × 0.5 = power.
     */
    public static MagicArrowEntity fire(ServerPlayer caster, float power, float charge, Entity target) {
        MagicArrowEntity arrow = new MagicArrowEntity(SkillProjectileContent.MAGIC_ARROW.get(), caster.level());
        arrow.setOwner(caster);
        arrow.weapon = caster.getMainHandItem().copy();
        arrow.damage = MagicArrowFlight.damage(power, charge);
        arrow.knockback = 2.0F * MagicArrowFlight.charge(charge);
        arrow.remaining = MagicArrowFlight.range(charge);
        // Spawns 0.1 blocks below eye level.
        arrow.setPos(caster.getEyePosition().add(0, -0.1, 0));
        Vec3 look = caster.getLookAngle();
        // Zero inaccuracy, so the starting velocity is the look direction at SPEED, 1.5 blocks per
        // tick.
        arrow.shoot(look.x, look.y, look.z, (float) MagicArrowFlight.SPEED, 0.0F);
        // Locked at release; dropped once the target is no longer eligible.
        if (target != null && arrow.eligible(target) && caster.hasLineOfSight(target)
                && caster.distanceToSqr(target) <= arrow.remaining * arrow.remaining) {
            // The target must be eligible, visible to the caster and within range; squared
            // distance is compared with squared range to avoid a square root.
            arrow.homingTarget = livingTarget(target).getUUID();
        }
        // If the level refuses the entity it is discarded, but the caller still gets the object
        // back.
        if (!caster.serverLevel().addFreshEntity(arrow)) arrow.discard();
        return arrow;
    }

    /**
     * An entity is eligible only when it resolves to a living entity, the owner is living,
     * SkillTargeting.harmful accepts the pair, the living entity is not in hitTargets, and
     * Projectile.canHitEntity agrees. The same check gates homing, the entity sweep and each hit
     * in turn.
     */
    private boolean eligible(Entity entity) {
        Entity owner = getOwner();
        LivingEntity living = livingTarget(entity);
        return living != null && owner instanceof LivingEntity livingOwner
                && SkillTargeting.harmful(livingOwner, entity, false)
                && !hitTargets.contains(living.getUUID()) && super.canHitEntity(entity);
    }

    private static LivingEntity livingTarget(Entity entity) {
        if (entity instanceof PartEntity<?> part) entity = part.getParent();
        return entity instanceof LivingEntity living ? living : null;
    }

    @Override
    public void tick() {
        super.tick();
        // The client adds velocity to position, updates rotation and emits a trail particle, then
        // returns; it runs no collision or damage.
        if (level().isClientSide) {
            // The server projectile is authoritative; the client only advances it locally.
            setPos(position().add(getDeltaMovement()));
            updateRotation();
            level().addParticle(ParticleTypes.END_ROD, getX(), getY(), getZ(), 0, 0, 0);
            return;
        }
        // Ends the flight when the owner is not a server player in this same level, when age
        // passes 200, or when range, damage or remaining are not finite, as could come from bad
        // saved data.
        if (!(getOwner() instanceof ServerPlayer owner) || owner.level() != level() || ++this.age > 200
                || this.remaining <= 0 || !Double.isFinite(this.remaining) || !Float.isFinite(this.damage)) {
            discard();
            return;
        }
        ServerLevel level = (ServerLevel) level();
        Entity target = this.homingTarget == null ? null : level.getEntity(this.homingTarget);
        // A target that has vanished or become ineligible drops the lock for good; otherwise the
        // velocity turns at most 2 degrees toward the centre of its bounding box.
        if (target == null || !eligible(target)) this.homingTarget = null;
        else setDeltaMovement(MagicArrowFlight.steer(
                getDeltaMovement(), target.getBoundingBox().getCenter().subtract(position())));

        Vec3 start = position();
        Vec3 velocity = getDeltaMovement();
        double speed = velocity.length();
        if (!Double.isFinite(speed) || speed < 1e-8) { discard(); return; }
        // Clamps the step to the remaining range. Example: speed 1.5 and remaining 0.6 scale the
        // velocity by 0.4, so the arrow stops exactly at its range.
        Vec3 attemptedEnd = start.add(velocity.scale(Math.min(speed, this.remaining) / speed));
        BlockHitResult blockHit = level.clip(new ClipContext(
                start, attemptedEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The entity sweep ends at a block hit, so entities behind a wall are not reached.
        Vec3 impactEnd = blockHit.getType() == HitResult.Type.MISS ? attemptedEnd : blockHit.getLocation();
        // A broad box around the segment, widened by 0.4, picks candidates; each candidate's box,
        // widened by 0.125, is then clipped against the segment. An entity whose box already
        // contains the start point is hit at the start.
        List<EntityHitResult> hits = level.getEntities(
                this, new AABB(start, impactEnd).inflate(0.4), this::eligible).stream()
                .map(entity -> {
                    AABB hitBox = entity.getBoundingBox().inflate(0.125);
                    Vec3 point = hitBox.contains(start) ? start : hitBox.clip(start, impactEnd).orElse(null);
                    return point == null ? null : new EntityHitResult(entity, point);
                })
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingDouble(hit -> hit.getLocation().distanceToSqr(start)))
                .toList();
        for (EntityHitResult hit : hits) {
            // An earlier hit or its event may have removed the arrow, which ends the sweep.
            if (isRemoved()) break;
            // Rechecked because an earlier hit in this loop may have changed eligibility, for
            // example by killing the owner.
            if (!eligible(hit.getEntity())) continue;
            // Recorded before the impact event, so a target whose impact is cancelled is still
            // never hit again.
            this.hitTargets.add(livingTarget(hit.getEntity()).getUUID());
            // A cancelled event skips onHit; otherwise onHit dispatches to onHitEntity.
            if (!EventHooks.onProjectileImpact(this, hit)) onHit(hit);
        }
        if (isRemoved()) return;
        // Range is charged only for the distance to the impact end, not the full attempted step.
        this.remaining -= start.distanceTo(impactEnd);
        setPos(impactEnd);
        updateRotation();
        if (blockHit.getType() != HitResult.Type.MISS) {
            // An uncancelled block impact ends the flight. A cancelled one lets the arrow carry on
            // to the attempted end, charging that extra distance.
            if (!EventHooks.onProjectileImpact(this, blockHit)) {
                onHit(blockHit);
                discard();
            } else {
                this.remaining -= impactEnd.distanceTo(attemptedEnd);
                setPos(attemptedEnd);
            }
        }
        // The small tolerance absorbs floating-point leftovers after the subtractions.
        if (this.remaining <= 1e-6) discard();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Part entities resolve to their parent for the multiplier, last-hurt record and effects,
        // while hurt is called on the entity actually struck.
        LivingEntity target = livingTarget(result.getEntity());
        if (!(getOwner() instanceof ServerPlayer owner) || target == null) return;
        // The arrow is the direct cause and the owner the attacker; getHolderOrThrow throws if
        // damageType is not a registered damage type.
        DamageSource source = new DamageSource(level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(this.damageType), this, owner);
        owner.setLastHurtMob(target);
        // Damage equals this.damage times the vulnerability multiplier, dealt inside the
        // MAGIC_ARROW skill damage context and inside the impact scope that applies knockback and
        // the iframe setting; particles and sound follow only when that run reports a hit.
        boolean hit = MagicArrowImpact.run(target, this.knockback, this.bypassIframes, () -> ClassSkillDamageContext
                .run(ArchersCampaignService.MAGIC_ARROW, () -> result.getEntity().hurt(
                        source, this.damage * MagicArrowImpact.multiplier(target))));
        if (!hit) return;
        ServerLevel level = (ServerLevel) level();
        level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY(0.5), target.getZ(),
                12, 0.2, 0.3, 0.2, 0.1);
        level.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS,
                0.7F, 1.5F);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (!this.weapon.isEmpty()) tag.put("Weapon", this.weapon.save(registryAccess()));
        tag.putFloat("Damage", this.damage);
        tag.putDouble("Remaining", this.remaining);
        tag.putInt("FlightAge", this.age);
        tag.putFloat("Knockback", this.knockback);
        tag.putBoolean("BypassIframes", this.bypassIframes);
        tag.putString("DamageType", this.damageType.location().toString());
        if (this.homingTarget != null) tag.putUUID("HomingTarget", this.homingTarget);
        ListTag hits = new ListTag();
        this.hitTargets.forEach(id -> hits.add(StringTag.valueOf(id.toString())));
        tag.put("HitTargets", hits);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing "Weapon" key yields an empty compound, which parseOptional reads as an empty
        // stack.
        this.weapon = ItemStack.parseOptional(registryAccess(), tag.getCompound("Weapon"));
        this.damage = tag.getFloat("Damage");
        this.remaining = tag.getDouble("Remaining");
        this.age = tag.getInt("FlightAge");
        this.knockback = tag.getFloat("Knockback");
        this.bypassIframes = tag.getBoolean("BypassIframes");
        // A damage type string that does not parse falls back to the arrow damage type.
        ResourceLocation saved = ResourceLocation.tryParse(tag.getString("DamageType"));
        this.damageType = saved == null ? DamageTypes.ARROW : ResourceKey.create(Registries.DAMAGE_TYPE, saved);
        this.homingTarget = tag.hasUUID("HomingTarget") ? tag.getUUID("HomingTarget") : null;
        this.hitTargets.clear();
        // Tag type 8 selects string entries; strings that are not valid UUIDs are skipped.
        for (Tag value : tag.getList("HitTargets", 8)) {
            try { this.hitTargets.add(UUID.fromString(value.getAsString())); }
            catch (IllegalArgumentException ignored) { }
        }
    }
}
