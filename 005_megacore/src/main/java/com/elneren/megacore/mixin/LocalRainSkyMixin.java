/*
 * Raises the rain level reported by every Level to at least the sky strength LocalRain gives for
 * that level, and keeps the ordinary value when it is higher.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.LocalRain;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LocalRainSkyMixin {

    /**
     * Raises the level's rain level to at least the local rain sky strength.
     */
    @Inject(
        method = "getRainLevel",
        at = @At("RETURN"),
        cancellable = true,
        allow = 1,
        require = 1
    )
    private void megacore$localRainSky(float partialTick, CallbackInfoReturnable<Float> callback) {
        float ordinary = callback.getReturnValue();
        // The level itself is passed to skyStrength. An ordinary 0.2 with a local 0.7 yields 0.7,
        // while 0.9 against 0.7 yields 0.9.
        float local = LocalRain.skyStrength(this);
        float finalStrength = Math.max(ordinary, local);

        callback.setReturnValue(finalStrength);
    }
}
