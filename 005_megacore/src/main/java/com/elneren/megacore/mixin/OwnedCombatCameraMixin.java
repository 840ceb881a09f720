/*
 * Moves the third-person camera into an aiming position while a living entity is drawing a
 * projectile weapon. This only happens when the camera is detached and not reversed and the aim
 * camera setting is on. After vanilla setup the camera is moved by the configured zoom, vertical
 * and horizontal offsets. A visual ray is then cast from the vanilla position to the moved one,
 * and the camera is pulled back if a block is in the way.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.CombatClientSettings;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class OwnedCombatCameraMixin {
    @Shadow protected abstract void move(float forward, float up, float left);
    @Shadow protected abstract void setPosition(Vec3 position);
    @Shadow public abstract Vec3 getPosition();

    @Inject(method = "setup", at = @At("TAIL"))
    private void megacore$aim(BlockGetter level, Entity entity, boolean detached, boolean reverse,
            float partial, CallbackInfo ci) {
        CombatClientSettings settings = CombatClientSettings.get();
        if (!detached || reverse || !settings.aimCamera || !(entity instanceof LivingEntity living)
                || !living.isUsingItem() || !(living.getUseItem().getItem() instanceof ProjectileWeaponItem)) return;
        // The position is taken before move so the clip can start from where vanilla placed the
        // camera.
        Vec3 original = getPosition();
        move(settings.aimZoom, settings.aimVertical, settings.aimHorizontal);
        Vec3 desired = getPosition();
        BlockHitResult hit = level.clip(new ClipContext(original, desired,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
        // lerp(original, 0.08) places the camera 8% of the way from the hit point back toward the
        // original. A hit 10 blocks out leaves it 0.8 blocks short of the block surface.
        if (hit.getType() != HitResult.Type.MISS) setPosition(hit.getLocation().lerp(original, 0.08D));
    }
}
