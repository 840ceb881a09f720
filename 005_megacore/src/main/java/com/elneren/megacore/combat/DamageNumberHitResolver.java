/*
 * Chooses the world position for a damage number. Impact and attack events store a contact hint
 * keyed by dimension, direct entity UUID and target UUID, stamped with the game tick. resolve uses
 * a hint only if it was made in the same tick. Otherwise it recomputes the point from the
 * projectile's motion, the attacker's look ray, or the side surface nearest the attacker's eye or
 * the direct entity. Hints are capped at 512, evicting the oldest, and the events class clears
 * them every tick.
 */
package com.elneren.megacore.combat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

final class DamageNumberHitResolver {
    private static final int MAX_HINTS = 512;
    /**
     * Insertion order lets remember evict the oldest hint first.
     */
    private static final Map<Key, Hint> HINTS = new LinkedHashMap<>();

    private DamageNumberHitResolver() {}

    static void projectileImpact(Projectile projectile, EntityHitResult hit) {
        Entity body = hit.getEntity();
        // The key uses the parent entity, because damage events name the parent. A part's own box
        // is still used for the geometry.
        Entity target = parent(body);
        if (!(target instanceof LivingEntity)) return;
        var bounds = body instanceof PartEntity ? List.of(body.getBoundingBox()) : bodies(body);
        Vec3 start = projectile.position();
        Vec3 end = start.add(projectile.getDeltaMovement());
        // Three fallbacks in order: the exact segment of this tick's motion, then boxes inflated
        // by 0.3, then the side surface nearest the impact location reported by the engine.
        Vec3 point = DamageNumberGeometry.intersect(bounds, start, end)
                .or(() -> DamageNumberGeometry.intersect(bounds, start, end, 0.3))
                .orElseGet(() -> DamageNumberGeometry.nearestSurface(bounds, hit.getLocation()));
        // The projectile is the direct entity here, which matches what the damage source reports
        // when resolve looks the hint up.
        remember(projectile, target, new Contact(point, "projectile-impact"));
    }

    static void meleeAttack(ServerPlayer player, Entity hit) {
        Entity target = parent(hit);
        if (!(target instanceof LivingEntity)) return;
        var bounds = hit instanceof PartEntity ? List.of(hit.getBoundingBox()) : bodies(hit);
        remember(player, target, aim(player, bounds));
    }

    static Contact resolve(ServerPlayer attacker, DamageSource source, LivingEntity target) {
        Entity direct = source.getDirectEntity();
        if (direct != null) {
            // The hint is removed even when its tick does not match, so a stale hint cannot be
            // used later.
            Hint hint = HINTS.remove(key(direct, target));
            if (hint != null && hint.tick() == target.level().getGameTime()) return hint.contact();
        }

        var bounds = bodies(target);
        if (direct instanceof Projectile projectile) {
            Vec3 movement = projectile.getDeltaMovement();
            Vec3 position = projectile.position();
            // The segment runs from one motion step behind the projectile to one step ahead. This
            // catches a projectile that has already passed its entry point as well as one that has
            // not reached it yet.
            var point = DamageNumberGeometry.intersect(bounds, position.subtract(movement),
                    position.add(movement));
            if (point.isPresent()) return new Contact(point.get(), "projectile-segment");
            return new Contact(DamageNumberGeometry.nearestSurface(bounds, position), "projectile-surface");
        }

        // A direct melee hit by the attacker recomputes the point from the attacker's look ray.
        if (direct == attacker && source.is(DamageTypes.PLAYER_ATTACK)) return aim(attacker, bounds);

        // Indirect or unattributed damage measures from the attacker's eyes, or from the direct
        // entity when that entity is someone else.
        Vec3 origin = direct == null || direct == attacker ? attacker.getEyePosition() : direct.position();
        return new Contact(DamageNumberGeometry.nearestSurface(bounds, origin), "target-surface");
    }

    private static Contact aim(ServerPlayer attacker, List<AABB> bodies) {
        Vec3 start = attacker.getEyePosition();
        // The look ray is 128 blocks long, starting at the eye position.
        Vec3 end = start.add(attacker.getLookAngle().scale(128.0));
        return DamageNumberGeometry.intersect(bodies, start, end)
                .map(point -> new Contact(point, "melee-ray"))
                .orElseGet(() -> new Contact(DamageNumberGeometry.nearestSurface(bodies, start), "target-surface"));
    }

    /**
     * Only live parts with valid boxes are used. The main box is the fallback, so the list is
     * never empty and nearestSurface never throws for it.
     */
    private static List<AABB> bodies(Entity target) {
        var bounds = new ArrayList<AABB>();
        var parts = target.getParts();
        if (parts != null) {
            for (var part : parts) {
                if (part != null && !part.isRemoved() && valid(part.getBoundingBox())) bounds.add(part.getBoundingBox());
            }
        }
        if (bounds.isEmpty()) bounds.add(target.getBoundingBox());
        return bounds;
    }

    private static boolean valid(AABB bounds) {
        // A box is valid only when all six bounds are finite and its size on every axis is
        // positive.
        return DamageNumberGeometry.finite(new Vec3(bounds.minX, bounds.minY, bounds.minZ))
                && DamageNumberGeometry.finite(new Vec3(bounds.maxX, bounds.maxY, bounds.maxZ))
                && bounds.getXsize() > 0 && bounds.getYsize() > 0 && bounds.getZsize() > 0;
    }

    private static Entity parent(Entity entity) { return entity instanceof PartEntity<?> part ? part.getParent() : entity; }

    private static void remember(Entity direct, Entity target, Contact contact) {
        if (HINTS.size() >= MAX_HINTS) HINTS.remove(HINTS.keySet().iterator().next());
        HINTS.put(key(direct, target), new Hint(target.level().getGameTime(), contact));
    }

    private static Key key(Entity direct, Entity target) {
        return new Key(target.level().dimension(), direct.getUUID(), target.getUUID());
    }

    static void clear() { HINTS.clear(); }

    /**
     * Keys compare by value, so a different entity object with the same UUIDs in the same
     * dimension matches the same hint.
     */
    record Key(ResourceKey<Level> dimension, UUID direct, UUID target) {}
    record Hint(long tick, Contact contact) {}
    record Contact(Vec3 position, String method) {}
}
