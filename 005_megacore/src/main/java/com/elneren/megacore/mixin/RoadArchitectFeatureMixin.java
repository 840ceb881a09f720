/*
 * Intercepts RoadFeature.place at its head. When RoadArchitectBridge is enabled for the feature's
 * server level, the boolean from RoadArchitectPaving.place becomes the return value and
 * RoadArchitect's own placement is skipped. For any other level, RoadFeature places as usual.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.world.road.RoadArchitectBridge;
import com.elneren.megacore.world.road.RoadArchitectPaving;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.oxcodsnet.roadarchitect.worldgen.RoadFeature;
import net.oxcodsnet.roadarchitect.worldgen.RoadFeatureConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands road placement to MegaCore's paving when the bridge is enabled for the level.
 */
@Mixin(value = RoadFeature.class, remap = false)
public abstract class RoadArchitectFeatureMixin {
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void megacore$localSurface(final FeaturePlaceContext<RoadFeatureConfig> context,
                                       final CallbackInfoReturnable<Boolean> ci) {
        // context.level() is the generation region, and getLevel() gives the backing ServerLevel
        // that the bridge check takes.
        if (RoadArchitectBridge.enabled(context.level().getLevel())) {
            // Setting a return value cancels the original method, so RoadArchitect's placement
            // code never runs for this level.
            ci.setReturnValue(RoadArchitectPaving.place(context));
        }
    }
}
