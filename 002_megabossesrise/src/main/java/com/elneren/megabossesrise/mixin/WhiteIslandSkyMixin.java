/*
 * Darkens the sky of the one level WhiteIslandWeather names while it projects its sky. It raises
 * that level's rain and thunder levels to a floor and never lowers them.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megabossesrise.client.WhiteIslandWeather;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class WhiteIslandSkyMixin {
    @Inject(method = "getRainLevel", at = @At("RETURN"), cancellable = true,
            require = 1, allow = 1)
    private void localOvercast(float partialTick,
                               CallbackInfoReturnable<Float> callback) {
        // This is an identity check, so other levels keep their vanilla value. With a vanilla rain
        // level of 0.2 and a skyStrength of 0.6, the result is 0.6.
        if ((Object) this == WhiteIslandWeather.level()
                && WhiteIslandWeather.projectsSky()) {
            callback.setReturnValue(Math.max(callback.getReturnValue(),
                    WhiteIslandWeather.skyStrength()));
        }
    }

    @Inject(method = "getThunderLevel", at = @At("RETURN"), cancellable = true,
            require = 1, allow = 1)
    private void localDarkness(float partialTick,
                               CallbackInfoReturnable<Float> callback) {
        if ((Object) this == WhiteIslandWeather.level()
                && WhiteIslandWeather.projectsSky()) {
            // Thunder uses 85% of the strength, so a strength of 0.6 sets a floor of 0.51.
            callback.setReturnValue(Math.max(callback.getReturnValue(),
                    WhiteIslandWeather.skyStrength() * 0.85F));
        }
    }
}
