/*
 * Cancels the Alex's Caves biome noise condition test at its head and returns false, so the native
 * check never runs and never reports a match.
 */
package com.elneren.megamining.mixin;

import com.github.alexmodguy.alexscaves.server.config.BiomeGenerationNoiseCondition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the Alex's Caves biome noise condition always fail, so its biomes are
 * never selected regardless of position.
 */
@Mixin(value = BiomeGenerationNoiseCondition.class, remap = false)
public abstract class AlexsCavesBiomeConditionMixin {
    /**
     * The full descriptor pins the one test overload that takes three ints, a float, a climate
     * sampler, a resource key and Voronoi info, so the injection cannot bind to a different
     * signature.
     */
    @Inject(
            method = "test(IIIFLnet/minecraft/world/level/biome/Climate$Sampler;Lnet/minecraft/resources/ResourceKey;Lcom/github/alexmodguy/alexscaves/server/misc/VoronoiGenerator$VoronoiInfo;)Z",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void megamining$disableBiomeSelection(CallbackInfoReturnable<Boolean> callback) {
        callback.setReturnValue(false);
    }
}
