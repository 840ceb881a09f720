/*
 * Stops a projectile from hitting an entity when the entity that
 * WildHostileCombatPolicy.responsible maps the projectile to is judged forbidden against the
 * victim. In that case canHitEntity returns false and the vanilla checks are skipped.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.combat.WildHostileCombatPolicy;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Projectile.class)
public abstract class WildHostileProjectileMixin {
    @Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true)
    private void megacore$projectilePeer(Entity victim, CallbackInfoReturnable<Boolean> callback) {
        if (WildHostileCombatPolicy.forbidden(WildHostileCombatPolicy.responsible((Entity) (Object) this), victim)) callback.setReturnValue(false);
    }
}
