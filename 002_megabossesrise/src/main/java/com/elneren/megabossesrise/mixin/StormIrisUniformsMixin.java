/*
 * Adds this mod's uniforms to the common uniforms Iris registers: at the end of
 * generalCommonUniforms, the uniform builder is passed to StormAtmosphere.uniforms.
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
@Mixin(targets = "net.irisshaders.iris.uniforms.CommonUniforms",
       remap = false)
public abstract class StormIrisUniformsMixin {
    @Inject(method = "generalCommonUniforms", at = @At("TAIL"), require = 1)
    private static void localAtmosphere(@Coerce Object builder,
                                        @Coerce Object levelSupplier,
                                        @Coerce Object frameUpdater,
                                        CallbackInfo callback) {
        StormAtmosphere.uniforms(builder);
    }
}
