/*
 * Runs a spell projectile that the server simulates and the client only animates. fire builds the
 * entity from a SpellContext, picks its start point and heading (dropping from above the target,
 * or leaving the caster's eye, with optional per-salvo yaw and pitch offsets) and spawns it. Each
 * server tick it restores the context from saved NBT if needed, steers toward the entity it seeks,
 * applies gravity, then sweeps the tick's path for blocks and entities. Entity hits are handled
 * nearest first through the pierce and ricochet counters, and block hits through the bounce
 * counter, all drawing down a distance budget. Hits hand their targets to SpellActions, and save
 * and load keep the counters, the hit set and the context tag.
 */
package com.elneren.megacore.spell;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.elneren.megacore.skills.OwnedSkillProjectile;
import com.elneren.megacore.skills.SkillTargeting;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.GsonHelper;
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

public final class SpellProjectileEntity extends Projectile implements OwnedSkillProjectile {
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(SpellProjectileEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<ItemStack> ITEM =
            SynchedEntityData.defineId(SpellProjectileEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Null on clients and after loading from disk until SpellContext.load succeeds; saved holds
     * the serialized context meanwhile, and skillId reads its "Spell" string.
     */
    private SpellContext context;
    private CompoundTag saved = new CompoundTag();
    private UUID seeking;
    private int age;
    private int pierced;
    private int ricocheted;
    private int bounced;
    /**
     * Counts server ticks spent waiting for the context to load; past 200 the projectile is
     * discarded.
     */
    private int loadWait;
    /**
     * Distance budget in blocks, reduced by the distance covered each tick; zero, negative or
     * non-finite ends the projectile.
     */
    private double remaining;
    /**
     * Living entities already struck; eligible rejects them so one projectile never hits the same
     * entity twice.
     */
    private final Set<UUID> hits = new HashSet<>();

    public SpellProjectileEntity(EntityType<? extends SpellProjectileEntity> type, Level level) {
        super(type, level);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(COLOR, 0x70CFFF);
        builder.define(ITEM, ItemStack.EMPTY);
    }

    public int color() { return entityData.get(COLOR); }
    public ItemStack visualItem() { return entityData.get(ITEM); }
    @Override public ResourceLocation skillId() { return context == null
            ? ResourceLocation.tryParse(saved.getString("Spell")) : context.spell().id(); }
    @Override public ItemStack getWeaponItem() { return context == null ? ItemStack.EMPTY : context.weapon(); }

    /**
     * Returns false without spawning when the start chunk is not loaded, otherwise whatever
     * addFreshEntity reports.
     */
    public static boolean fire(SpellContext context, SpellTargets.Selection target,
                               boolean falling, int salvoIndex) {
        SpellProjectileEntity entity = new SpellProjectileEntity(SpellContent.PROJECTILE.get(), context.level());
        SpellDefinition.Delivery delivery = context.spell().delivery();
        entity.context = context;
        entity.saved = context.save();
        entity.setOwner(context.caster());
        // Range grows linearly with charge, e.g. range 20, chargeRange 10 and charge 0.5 give a
        // budget of 25 blocks.
        entity.remaining = delivery.range() + context.spell().casting().chargeRange() * context.charge();
        entity.entityData.set(COLOR, delivery.color());
        Vec3 start = falling ? target.location().add(0, delivery.height(), 0)
                : context.caster().getEyePosition().add(0, -0.1D, 0);
        Vec3 direction = falling ? new Vec3(0, -1, 0)
                : target.location().subtract(start).normalize();
        // A target at the start point normalizes to a zero vector, so the caster's look direction
        // is used instead.
        if (direction.lengthSqr() < 1.0E-8D) direction = context.caster().getLookAngle();
        JsonObject options = context.spell().source().getAsJsonObject("delivery");
        JsonArray directions = GsonHelper.getAsJsonArray(options, "directions", new JsonArray());
        if (!directions.isEmpty()) {
            // floorMod cycles the offsets by salvo index, e.g. with 3 entries salvo 4 uses entry
            // 1.
            JsonObject offset = directions.get(Math.floorMod(salvoIndex, directions.size())).getAsJsonObject();
            // Converts the heading to yaw and pitch, adds the offset and rebuilds the vector; a
            // heading of (0,0,1) gives yaw 0 and pitch 0.
            float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z))
                    + GsonHelper.getAsFloat(offset, "yaw", 0);
            float pitch = (float) -Math.toDegrees(Math.asin(Math.clamp(direction.y, -1.0D, 1.0D)))
                    + GsonHelper.getAsFloat(offset, "pitch", 0);
            direction = Vec3.directionFromRotation(pitch, yaw);
        }
        if (GsonHelper.getAsBoolean(options, "render_weapon", false)) {
            entity.entityData.set(ITEM, context.weapon().copy());
        }
        // Later shots of a falling salvo scatter over a disc of the delivery radius; the square
        // root of the random draw spreads them evenly over its area rather than bunching them at
        // the centre.
        if (salvoIndex > 0 && falling && delivery.radius() > 0.0D) {
            double angle = context.caster().getRandom().nextDouble() * Math.PI * 2.0D;
            double distance = Math.sqrt(context.caster().getRandom().nextDouble()) * delivery.radius();
            start = start.add(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
        }
        if (!context.level().hasChunkAt(BlockPos.containing(start))) return false;
        entity.setPos(start);
        entity.shoot(direction.x, direction.y, direction.z, (float) delivery.speed(), (float) delivery.divergence());
        // Homing locks onto the living entity behind the first selected target.
        if (!target.entities().isEmpty()) entity.seeking = SkillTargeting.living(target.entities().getFirst()).getUUID();
        return context.level().addFreshEntity(entity);
    }

    /**
     * Needs a living entity, a loaded context, no earlier hit, the spell's own target rules and
     * Projectile's own hit check.
     */
    private boolean eligible(Entity entity) {
        LivingEntity living = SkillTargeting.living(entity);
        return living != null && context != null && !hits.contains(living.getUUID())
                && SpellTargets.eligible(context, entity, false) && super.canHitEntity(entity);
    }

    @Override public void tick() {
        super.tick();
        // Clients do no collision work; they move by the synced velocity and emit a trail
        // particle.
        if (level().isClientSide) {
            setPos(position().add(getDeltaMovement()));
            updateRotation();
            level().addParticle(ParticleTypes.END_ROD, getX(), getY(), getZ(), 0, 0, 0);
            return;
        }
        ServerLevel server = (ServerLevel) level();
        if (context == null) {
            context = SpellContext.load(server, saved);
            if (context == null) {
                // A context flagged "Invalid" is dropped at once; otherwise loading is retried
                // each tick until the wait runs out.
                if (saved.getBoolean("Invalid") || ++loadWait > 200) discard();
                return;
            }
        }
        if (!context.caster().isAlive() || context.caster().level() != server) {
            discard();
            return;
        }
        SpellDefinition.Delivery delivery = context.spell().delivery();
        // age is incremented before the check, so a lifetime of N allows N ticks of travel.
        if (++age > delivery.lifetime() || remaining <= 0.0D || !Double.isFinite(remaining)) {
            discard();
            return;
        }
        Entity seek = seeking == null ? null : server.getEntity(seeking);
        Vec3 motion = getDeltaMovement();
        // Steering stops once the sought entity is no longer eligible, which includes after it has
        // been hit.
        if (seek != null && eligible(seek) && delivery.homing() > 0.0D) {
            motion = steer(motion, seek.getBoundingBox().getCenter().subtract(position()), delivery.homing());
        }
        motion = motion.add(0, -delivery.gravity(), 0);
        setDeltaMovement(motion);
        double speed = motion.length();
        if (!Double.isFinite(speed) || speed < 1.0E-8D) {
            discard();
            return;
        }
        Vec3 start = position();
        // The step is clamped to the budget, e.g. speed 2 with 0.5 remaining scales the motion by
        // 0.25.
        Vec3 destination = start.add(motion.scale(Math.min(speed, remaining) / speed));
        BlockHitResult block = server.clip(new ClipContext(start, destination, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // Blocks are clipped first so entity hits beyond a wall are ignored.
        Vec3 end = block.getType() == HitResult.Type.MISS ? destination : block.getLocation();
        // Entities in the swept box are tested against their bounding box widened by 0.12; one
        // that already encloses the start is hit there, and results are ordered nearest first.
        List<EntityHitResult> candidates = server.getEntities(this, new AABB(start, end).inflate(0.3D),
                this::eligible).stream()
                .map(entity -> {
                    AABB box = entity.getBoundingBox().inflate(0.12D);
                    Vec3 location = box.contains(start) ? start : box.clip(start, end).orElse(null);
                    return location == null ? null : new EntityHitResult(entity, location);
                })
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingDouble(hit -> hit.getLocation().distanceToSqr(start)))
                .toList();
        for (EntityHitResult hit : candidates) {
            // Earlier impacts in this loop can change the world, so each candidate is checked
            // again.
            if (!eligible(hit.getEntity())) continue;
            // The entity is recorded before the impact event, so a cancelled impact still keeps it
            // from being hit later.
            hits.add(SkillTargeting.living(hit.getEntity()).getUUID());
            if (EventHooks.onProjectileImpact(this, hit)) continue;
            setPos(hit.getLocation());
            impact(hit.getEntity());
            // Ricochet jumps to the nearest eligible entity within 16 blocks that is visible from
            // the current position, keeps the current speed, charges the distance flown this tick
            // and ends the tick.
            if (ricocheted < delivery.ricochet()) {
                Entity next = server.getEntities(this, getBoundingBox().inflate(16), this::eligible).stream()
                        .filter(candidate -> SkillTargeting.visible(context.caster(), position(),
                                candidate.getBoundingBox().getCenter()))
                        .min(Comparator.comparingDouble(this::distanceToSqr))
                        .orElse(null);
                if (next != null) {
                    ricocheted++;
                    seeking = SkillTargeting.living(next).getUUID();
                    setDeltaMovement(next.getBoundingBox().getCenter().subtract(position()).normalize().scale(speed));
                    remaining -= start.distanceTo(position());
                    updateRotation();
                    return;
                }
            }
            // Post-increment means pierce 0 ends the projectile on its first hit and pierce 2
            // allows three hits.
            if (pierced++ < delivery.pierce()) continue;
            discard();
            return;
        }
        // Reached only when no entity hit ended the tick.
        double travelled = start.distanceTo(end);
        remaining -= travelled;
        setPos(end);
        updateRotation();
        if (block.getType() != HitResult.Type.MISS
                && !EventHooks.onProjectileImpact(this, block)) {
            // Reflects the motion about the face normal as v - 2(v·n)n, e.g. (1,-1,0) on a top
            // face becomes (1,1,0); the 0.02 nudge keeps the next clip from starting inside the
            // block.
            if (bounced < delivery.bounce()) {
                bounced++;
                Direction side = block.getDirection();
                Vec3 normal = new Vec3(side.getStepX(), side.getStepY(), side.getStepZ());
                setDeltaMovement(motion.subtract(normal.scale(2 * motion.dot(normal))));
                setPos(end.add(normal.scale(0.02D)));
            } else {
                impact(null);
                discard();
            }
        } else if (block.getType() != HitResult.Type.MISS) {
            remaining -= end.distanceTo(destination);
            setPos(destination);
        }
    }

    /**
     * With a radius, targets come from the area around the current position; otherwise only the
     * directly hit entity, or none for a block hit.
     */
    private void impact(Entity direct) {
        SpellDefinition.Delivery delivery = context.spell().delivery();
        List<Entity> targets = delivery.radius() > 0.0D
                ? SpellRuntime.area(context, position(), delivery.radius())
                : direct == null ? List.of() : List.of(direct);
        SpellActions.impact(context.at(position()), targets, this);
        context.level().sendParticles(ParticleTypes.END_ROD, getX(), getY(), getZ(), 8, 0.2, 0.2, 0.2, 0.06);
    }

    /**
     * Turns motion toward desired by at most maximumDegrees while keeping its speed, snapping
     * straight onto the target when it is within the limit. Otherwise it combines the current
     * heading with the part of the target perpendicular to it, so a target 90 degrees off with a
     * 30 degree limit yields a 30 degree turn. A target straight behind has no such part, so a
     * perpendicular is taken from a cross product with the x or y axis.
     */
    private static Vec3 steer(Vec3 motion, Vec3 desired, double maximumDegrees) {
        double speed = motion.length();
        if (speed < 1.0E-8D || desired.lengthSqr() < 1.0E-8D) return motion;
        Vec3 current = motion.scale(1.0D / speed), target = desired.normalize();
        double cosine = Math.clamp(current.dot(target), -1.0D, 1.0D);
        double angle = Math.acos(cosine), limit = Math.toRadians(maximumDegrees);
        if (angle <= limit) return target.scale(speed);
        Vec3 orthogonal = target.subtract(current.scale(cosine));
        if (orthogonal.lengthSqr() < 1.0E-8D)
            orthogonal = current.cross(Math.abs(current.y) > 0.9D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0));
        return current.scale(Math.cos(limit)).add(orthogonal.normalize().scale(Math.sin(limit))).scale(speed);
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // A context that has not loaded yet is written back from saved so it is not lost.
        tag.put("Context", context == null ? saved : context.save());
        tag.putInt("Age", age);
        tag.putDouble("Remaining", remaining);
        tag.putInt("Pierced", pierced);
        tag.putInt("Ricocheted", ricocheted);
        tag.putInt("Bounced", bounced);
        tag.putInt("Color", color());
        if (!visualItem().isEmpty()) tag.put("VisualItem", visualItem().save(registryAccess()));
        if (seeking != null) tag.putUUID("Seeking", seeking);
        ListTag targets = new ListTag();
        hits.forEach(id -> targets.add(StringTag.valueOf(id.toString())));
        tag.put("Hits", targets);
    }

    /**
     * context is cleared so the next server tick rebuilds it from saved; counters are clamped to
     * be non-negative.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        saved = tag.getCompound("Context");
        context = null;
        loadWait = 0;
        entityData.set(ITEM, ItemStack.parseOptional(registryAccess(), tag.getCompound("VisualItem")));
        age = Math.max(0, tag.getInt("Age"));
        remaining = tag.getDouble("Remaining");
        pierced = Math.max(0, tag.getInt("Pierced"));
        ricocheted = Math.max(0, tag.getInt("Ricocheted"));
        bounced = Math.max(0, tag.getInt("Bounced"));
        seeking = tag.hasUUID("Seeking") ? tag.getUUID("Seeking") : null;
        entityData.set(COLOR, tag.getInt("Color"));
        hits.clear();
        // Type 8 selects string entries; malformed UUIDs are skipped and at most 256 are kept.
        for (Tag value : tag.getList("Hits", 8)) {
            try {
                if (hits.size() < 256) hits.add(UUID.fromString(value.getAsString()));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
