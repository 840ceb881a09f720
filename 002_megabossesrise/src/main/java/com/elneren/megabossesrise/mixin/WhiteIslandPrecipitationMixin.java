/*
 * Marks the span in which vanilla renders snow and rain, so WhiteIslandWeather can tell when
 * precipitation drawing is underway.
 */
package com.elneren.megabossesrise.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elneren.megabossesrise.client.WhiteIslandWeather;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LevelRenderer.class)
public abstract class WhiteIslandPrecipitationMixin {
    @WrapMethod(method = "renderSnowAndRain")
    private void preserveOrdinaryPrecipitation(LightTexture texture,
                                               float partialTick,
                                               double cameraX,
                                               double cameraY,
                                               double cameraZ,
                                               Operation<Void> original) {
        // The mark is entered before the original render and left in finally, so it is cleared
        // even if rendering throws. The arguments reach the original unchanged.
        WhiteIslandWeather.enterPrecipitation();
        try {
            original.call(texture, partialTick, cameraX, cameraY, cameraZ);
        } finally {
            WhiteIslandWeather.exitPrecipitation();
        }
    }
}
