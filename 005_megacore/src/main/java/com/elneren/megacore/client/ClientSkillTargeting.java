/*
 * Finds the living entity under the client camera's crosshair for skill targeting and decides
 * which entity to highlight. lookedAt ray-casts up to 15 blocks and stops at the first block
 * collider. It caches the answer in static fields until the level, camera, game tick, eye position
 * or look direction changes. highlighted reuses that cached answer, so an unchanged view within
 * one tick costs a single ray-cast.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.skills.SkillTargeting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ClientSkillTargeting {
    /**
     * These fields are the cache key for lookedAt, and current holds the result computed for that
     * key.
     */
    private static ClientLevel world;
    private static Entity lastCamera;
    private static Vec3 eye;
    private static Vec3 look;
    private static long tick;
    private static LivingEntity current;

    private ClientSkillTargeting() {
    }

    public static LivingEntity lookedAt() {
        Minecraft mc = Minecraft.getInstance();
        Entity camera = mc.getCameraEntity();
        // There is no target while any screen is open or before a player and level exist.
        if (mc.player == null || mc.level == null || camera == null || mc.screen != null) {
            return null;
        }
        Vec3 origin = camera.getEyePosition();
        Vec3 direction = camera.getLookAngle();
        if (world == mc.level && lastCamera == camera && tick == mc.level.getGameTime()
            && origin.equals(eye) && direction.equals(look)) {
            // A cached target is checked again for liveness, because it may have died since it was
            // found.
            return current != null && current.isAlive() ? current : null;
        }
        world = mc.level;
        lastCamera = camera;
        tick = world.getGameTime();
        eye = origin;
        look = direction;
        // The block trace uses collision shapes and ignores fluids.
        Vec3 reach = camera.getLookAngle().scale(15.0);
        Vec3 end = origin.add(reach);
        BlockHitResult wall = mc.level.clip(new ClipContext(
            origin,
            end,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            camera
        ));
        // Entity hits must be closer than the first blocking wall. With no wall, the limit is the
        // full reach squared, 15 × 15 = 225.
        double limit = wall.getType() == HitResult.Type.MISS ? reach.lengthSqr() : origin.distanceToSqr(wall.getLocation());
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
            camera,
            origin,
            end,
            camera.getBoundingBox().expandTowards(reach).inflate(1),
            entity -> SkillTargeting.living(entity) != null
                && entity != mc.player && entity.isAlive() && !entity.isSpectator()
                && entity.isPickable() && !entity.isInvisibleTo(mc.player),
            limit
        );
        // The result is stored even when null, so a miss is cached as well.
        current = hit == null ? null : SkillTargeting.living(hit.getEntity());
        return current;
    }

    public static boolean highlighted(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null
            && ClientEvents.skillHotbarActive()
            && !ClientControlledUnitState.isLocalControlledUnit(entity)
            && SkillTargeting.harmful(mc.player, entity, false)
            && SkillTargeting.living(entity) == lookedAt();
    }
}
