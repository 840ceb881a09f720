/*
 * Lets StormAtmosphere add to Iris's samplers: after Iris's addNoiseSampler finishes, the same
 * sampler holder is handed to StormAtmosphere.sampler.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megabossesrise.client.StormAtmosphere;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.samplers.IrisSamplers", remap = false)
public abstract class StormIrisSamplersMixin {
    @Inject(method = "addNoiseSampler", at = @At("TAIL"), require = 1)
    private static void localSurface(@Coerce Object holder,
                                     @Coerce Object noise,
                                     CallbackInfo callback) {
        StormAtmosphere.sampler(holder);
    }
}
