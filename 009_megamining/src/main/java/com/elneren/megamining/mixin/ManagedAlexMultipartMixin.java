package com.elneren.megamining.mixin;

import com.github.alexmodguy.alexscaves.server.entity.util.ACMultipartEntity;
import com.elneren.megacore.combat.PlayerProjectileAccess;
import com.elneren.megamining.mine.MineMultipartDamageBridge;
import com.elneren.megamining.mine.MineResidentBinding;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On the server, damage taken by a hitbox part of a managed mine resident is
 * handed to MineMultipartDamageBridge for the parent mob, unless the damage
 * source is a permitted player projectile.
 */
@Mixin(value = ACMultipartEntity.class, remap = false)
public abstract class ManagedAlexMultipartMixin {
    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true, remap = false)
    private void megamining$forwardManagedPartDamage(
            DamageSource source,
            float amount,
            CallbackInfoReturnable<Boolean> callback) {
        ACMultipartEntity<?> part = (ACMultipartEntity<?>) (Object) this;
        Entity parent = part.getParent();

        // A null or non-Mob parent fails the instanceof check and keeps the native part behavior.
        // Client-side parts and permitted player projectiles also fall through to the native hurt.
        if (!part.level().isClientSide
                && parent instanceof Mob mob
                && !PlayerProjectileAccess.permits(mob, source)
                && MineResidentBinding.isManaged(mob)) {
            // The bridge's result becomes the part's hurt result, and the native body is skipped.
            callback.setReturnValue(MineMultipartDamageBridge.hurt(mob, source, amount));
        }
    }
}
