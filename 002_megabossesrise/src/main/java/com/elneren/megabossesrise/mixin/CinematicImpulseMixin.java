/*
 * Cancels the vendor's pushEntity helper before it runs whenever MegaCore reports the target as in
 * a cinematic. The impulse and limit are then ignored for that entity, and every other entity is
 * pushed as usual.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megacore.cinematic.CinematicParticipation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skip impulses on entities that take part in a cinematic. */
@Mixin(targets = "net.unusual.block_factorys_bosses.util.SpatialUtil", remap = false)
interface CinematicImpulseMixin {
    @Inject(method = "pushEntity(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;D)V",
        at = @At("HEAD"), cancellable = true)
    private static void megabossesrise$protectCinematic(Entity target,
        Vec3 impulse, double limit, CallbackInfo ci) {
        // The decision depends only on the target; the impulse vector and limit play no part in
        // it.
        if (CinematicParticipation.isInCinematic(target)) {
            ci.cancel();
        }
    }
}
