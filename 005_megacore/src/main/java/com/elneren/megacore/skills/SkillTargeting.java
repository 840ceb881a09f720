/*
 * Turns hitboxes, multipart entities and ray casts into skill targets, with harmful as the shared
 * filter. aim casts a bounded look ray, cuts it at the first block, then picks the harmful entity
 * whose inflated hitbox the ray enters nearest the eye. area gathers entities whose closest hitbox
 * point lies in an ellipsoid around an origin. It can narrow them to a horizontal sector and line
 * of sight, and merges parts of the same living entity. groundAim drops the look point straight
 * down onto solid ground.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.combat.WildHostileCombatPolicy;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/** Convert hitboxes and entity parts into reusable spatial-skill hit tests. */
public final class SkillTargeting {
    public static final TagKey<EntityType<?>> FRIENDLY = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.parse("megacore:skill_friendly"));
    /**
     * entity is null when nothing harmful was hit, and location is then the ray end or the block
     * hit point.
     */
    public record Aim(Entity entity, Vec3 location) {}
    private SkillTargeting() {}

    /**
     * Follows part parents up to the root entity and returns null when that root is not living.
     */
    public static LivingEntity living(Entity entity) {
        while (entity instanceof PartEntity<?> part) entity = part.getParent();
        return entity instanceof LivingEntity living ? living : null;
    }

    /** Decide which living entities a skill may harm. */
    public static boolean harmful(LivingEntity caster, Entity candidate, boolean area) {
        LivingEntity entity = living(candidate);
        // The caster, players, dead, non-attackable, invulnerable, other-level and allied entities
        // are all rejected. So is any pair the wild-hostile policy forbids.
        if (entity == null || entity == caster || !entity.isAlive() || !entity.isAttackable()
                || entity.isInvulnerable() || entity instanceof Player
                || entity.level() != caster.level() || caster.isAlliedTo(entity)
                || WildHostileCombatPolicy.forbidden(caster, entity)) return false;
        return true;
    }

    public static Vec3 nearest(AABB box, Vec3 from) {
        // Clamping each axis gives the box point closest to from; a point inside the box returns
        // itself.
        return new Vec3(Math.clamp(from.x, box.minX, box.maxX), Math.clamp(from.y, box.minY, box.maxY),
                Math.clamp(from.z, box.minZ, box.maxZ));
    }

    public static boolean visible(LivingEntity caster, Vec3 from, Vec3 to) {
        HitResult hit = caster.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // A clip that stops within 0.001 blocks of the target point (squared 1e-6) still counts as
        // visible, so a point lying on a block face is not blocked by it.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(to) < 1e-6;
    }

    /** Resolve the first line-of-sight compatible living target at a bounded, finite cast range. */
    public static Aim aim(LivingEntity caster, double range) {
        // NaN or infinite range becomes 0, and any range is held between 0 and 128 blocks.
        double bounded = Double.isFinite(range) ? Math.clamp(range, 0, 128) : 0;
        Vec3 from = caster.getEyePosition();
        Vec3 to = from.add(caster.getLookAngle().scale(bounded));
        HitResult block = caster.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        Vec3 blocked = block.getType() == HitResult.Type.MISS ? to : block.getLocation();
        // The search box spans eye to blocked end, grown by 1 block. Only entities passing harmful
        // are tested, and the nearest entry point wins. With no hit, the result has a null entity
        // and the blocked end point.
        return caster.level().getEntities(caster, new AABB(from, blocked).inflate(1), e -> harmful(caster, e, false))
                .stream().map(entity -> {
                    AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
                    // An eye already inside the pick-inflated hitbox hits at the eye; otherwise
                    // the hit is where the segment enters the box, or there is none.
                    Vec3 point = box.contains(from) ? from : box.clip(from, blocked).orElse(null);
                    return point == null ? null : new Aim(entity, point);
                }).filter(Objects::nonNull).min(Comparator.comparingDouble(aim -> from.distanceToSqr(aim.location())))
                .orElse(new Aim(null, blocked));
    }

    /** Resolve a ground target from the first solid block under the point the caster looks at. */
    public static Vec3 groundAim(LivingEntity caster, double range) {
        Vec3 from = caster.getEyePosition();
        // Range is capped at 128 blocks, like aim.
        Vec3 to = from.add(caster.getLookAngle().scale(Math.clamp(range, 0, 128)));
        BlockHitResult hit = caster.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        Vec3 side = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
        // Casts 32 blocks down from 0.05 above the look point, so a point resting on a floor's top
        // face finds that floor again.
        BlockHitResult ground = caster.level().clip(new ClipContext(side.add(0, .05, 0), side.add(0, -32, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // Returns null when no block lies within the 32 block drop.
        return ground.getType() == HitResult.Type.MISS ? null : ground.getLocation();
    }

    /** Query living threats inside an elliptical volume and optional facing sector. */
    public static List<Entity> area(LivingEntity caster, Vec3 origin, double radius, double height, double degrees,
                                    Vec3 facing, boolean lineOfSight) {
        return area(caster, origin, radius, height, degrees, facing, lineOfSight, entity -> harmful(caster, entity, true));
    }

    /** Query living targets in an elliptical volume; eligibility is supplied by the skill caller. */
    public static List<Entity> area(LivingEntity caster, Vec3 origin, double radius, double height, double degrees,
                                    Vec3 facing, boolean lineOfSight, Predicate<Entity> eligibility) {
        // Non-finite, zero or negative radius or height yields an empty list before any query.
        if (!Double.isFinite(radius) || !Double.isFinite(height) || radius <= 0 || height <= 0) return List.of();
        // Both semi-axes are capped at 128 blocks, and the query box uses the capped values.
        double boundedRadius = Math.min(128, radius);
        double boundedHeight = Math.min(128, height);
        AABB bounds = new AABB(origin.subtract(boundedRadius, boundedHeight, boundedRadius),
                origin.add(boundedRadius, boundedHeight, boundedRadius));
        LinkedHashMap<UUID, Entity> contacts = new LinkedHashMap<>();
        // Facing is flattened to the horizontal plane, so the sector ignores pitch.
        Vec3 direction = facing.multiply(1, 0, 1).normalize();
        // This is the cosine of half the sector. 90 degrees gives cos 45 ≈ 0.707, so entities more
        // than 45 degrees off facing are skipped. 0 or 360 and above gives -1, which no dot
        // product falls below.
        double facingLimit = degrees <= 0 || degrees >= 360 ? -1 : Math.cos(Math.toRadians(degrees / 2));
        for (Entity entity : caster.level().getEntities(caster, bounds, candidate -> living(candidate) != null
                && eligibility.test(candidate))) {
            // Uses the hitbox point closest to the origin, so large entities whose edge reaches
            // into the volume are included.
            Vec3 point = nearest(entity.getBoundingBox(), origin);
            Vec3 offset = point.subtract(origin);
            // Ellipsoid test against the nearest point of the hitbox.
            double distance = offset.x * offset.x / (boundedRadius * boundedRadius)
                    + offset.y * offset.y / (boundedHeight * boundedHeight)
                    + offset.z * offset.z / (boundedRadius * boundedRadius);
            // With radius 4 and height 2, a point 2 blocks out and 1 up scores 0.25 + 0.25 = 0.5
            // and stays in.
            if (distance > 1) continue;
            Vec3 toEntity = entity.getBoundingBox().getCenter().subtract(origin).multiply(1, 0, 1);
            // The sector test uses the hitbox centre. An entity centred almost exactly on the
            // origin skips the test and passes whatever the facing.
            if (toEntity.lengthSqr() > 1e-8 && direction.dot(toEntity.normalize()) < facingLimit) continue;
            // Line of sight is checked from the origin to the hitbox centre, not to the nearest
            // point.
            if (lineOfSight && !visible(caster, origin, entity.getBoundingBox().getCenter())) continue;
            // The map is keyed by the root living UUID, so several parts of one entity count once.
            // The first part found in query order is kept.
            contacts.putIfAbsent(living(entity).getUUID(), entity);
        }
        // The result is an immutable list in insertion order.
        return List.copyOf(contacts.values());
    }
}
