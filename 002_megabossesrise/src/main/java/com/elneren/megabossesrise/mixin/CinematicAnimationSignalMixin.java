/*
 * Mirrors GeckoLib's entity animation trigger and stop calls into CinematicScenes. Each hook
 * passes the entity, the is3D flag, the controller name and the animation name through unchanged.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megabossesrise.CinematicScenes;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forward triggered and stopped entity animations to the cinematic scenes without cancelling them. */
@Mixin(targets = "software.bernie.geckolib.service.GeckoLibNetworking", remap = false)
interface CinematicAnimationSignalMixin {
    @Inject(method = "triggerEntityAnim", at = @At("HEAD"))
    private void megabossesrise$sceneStarted(Entity entity, boolean is3D,
        String controller, String animation, CallbackInfo ci) {
        // The HEAD injection is not cancellable, so GeckoLib's own send still runs after the scene
        // has been notified.
        CinematicScenes.animation(entity, is3D, controller, animation);
    }

    @Inject(method = "stopTriggeredEntityAnim", at = @At("HEAD"))
    private void megabossesrise$sceneStopped(Entity entity, boolean is3D,
        String controller, String animation, CallbackInfo ci) {
        // Stop calls are forwarded the same way, before the original stop runs, with the same four
        // arguments.
        CinematicScenes.stop(entity, is3D, controller, animation);
    }
}
