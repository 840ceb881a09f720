/*
 * Decides geometrically whether a player's melee swing or projectile struck a weak spot on its
 * target. isEligible narrows sources to a server player's own direct hit or projectile, excluding
 * thorns and trophy damage. resolve then needs a profile for the target's type and estimates the
 * hit point from the projectile's path or the player's view ray. It asks the profile whether that
 * point falls in one of its boxes.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.trophy.ActiveTrophyDamageContext;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class WeakPointAttackResolver {
    /**
     * Grows the target box by 0.08 blocks on every side so that grazing hits still intersect.
     */
    private static final double HITBOX_TOLERANCE = 0.08D;
    private static final double MAX_AIM_RAY_LENGTH = 12.0D;

    private WeakPointAttackResolver() { }

    static boolean isEligible(DamageSource source) {
        // Trophy damage never counts as a weak-point hit.
        if (ActiveTrophyDamageContext.isActiveFor(source)) return false;
        if (!(source.getEntity() instanceof ServerPlayer attacker) || source.is(DamageTypes.THORNS)) return false;
        // Only the player's own direct hit or a projectile counts.
        Entity direct = source.getDirectEntity();
        return direct == attacker || direct instanceof Projectile;
    }

    static Optional<WeakPointHit> resolve(DamageSource source, LivingEntity target) {
        if (!isEligible(source)) return Optional.empty();
        Optional<WeakPointProfile> profile = WeakPointProfileRepository.find(target);
        if (profile.isEmpty()) return Optional.empty();

        ServerPlayer attacker = (ServerPlayer) source.getEntity();
        Optional<Vec3> hitLocation = source.getDirectEntity() instanceof Projectile projectile
                ? projectileHit(projectile, target)
                : aimedMeleeHit(attacker, target);
        if (hitLocation.isEmpty() || !profile.get().matches(target, hitLocation.get())) return Optional.empty();

        // The multiplier is always the default here, and the game time stamps the hit for
        // WeakPointService expiry.
        return Optional.of(new WeakPointHit(profile.get().id(), hitLocation.get(), WeakPointRules.DEFAULT_MULTIPLIER,
                target.level().getGameTime()));
    }

    private static Optional<Vec3> aimedMeleeHit(ServerPlayer attacker, LivingEntity target) {
        Vec3 start = attacker.getEyePosition();
        double targetDistance = start.distanceTo(target.getBoundingBox().getCenter());
        // The ray reaches past the target: its length is the distance to the center plus the width
        // plus 1, kept between 3 and 12 blocks. A target 2 blocks away with width 0.6 gives 3.6;
        // one 15 blocks away gives 12, and the ray falls short.
        double rayLength = Math.min(MAX_AIM_RAY_LENGTH,
                Math.max(3.0D, targetDistance + target.getBbWidth() + 1.0D));
        Vec3 end = start.add(attacker.getViewVector(1.0F).scale(rayLength));
        AABB targetBounds = target.getBoundingBox().inflate(HITBOX_TOLERANCE);
        return targetBounds.clip(start, end);
    }

    private static Optional<Vec3> projectileHit(Projectile projectile, LivingEntity target) {
        AABB targetBounds = target.getBoundingBox().inflate(HITBOX_TOLERANCE);
        Vec3 end = projectile.position();
        Vec3 movement = projectile.getDeltaMovement();
        // A stationary projectile counts only if its position lies inside the target bounds.
        if (movement.lengthSqr() < 1.0E-6D)
            return targetBounds.contains(end) ? Optional.of(end) : Optional.empty();
        Vec3 direction = movement.normalize();
        // The segment runs from the position one tick back, nudged 0.25 further back, to 0.75
        // ahead. This covers the last step of travel whichever side of the impact the projectile
        // sits.
        Vec3 start = end.subtract(movement).subtract(direction.scale(0.25D));
        return targetBounds.clip(start, end.add(direction.scale(0.75D)));
    }
}
