/*
 * Answers the storm mod's client-side coordinate scrambler check with false before its own body
 * runs, so shouldInterfere never reports interference.
 */
package com.elneren.megabossesrise.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.BreadRes.DesertStorms.client.StormCoordinateScrambler", remap = false)
abstract class DesertStormNavigationMixin {
    @Inject(method = "shouldInterfere", at = @At("HEAD"), cancellable = true)
    private static void megabossesrise$navigation(CallbackInfoReturnable<Boolean> cir) {
        cir.setReturnValue(false);
    }
}
