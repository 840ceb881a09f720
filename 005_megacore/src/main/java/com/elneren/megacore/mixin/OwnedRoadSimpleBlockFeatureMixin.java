/*
 * Cancels a simple block feature before it places anything when OwnedRoadVegetationPlacementGuard
 * reports that its origin should be suppressed. Returning false reports the feature as not placed.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.world.road.OwnedRoadVegetationPlacementGuard;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.SimpleBlockFeature;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SimpleBlockFeature.class)
abstract class OwnedRoadSimpleBlockFeatureMixin {
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void megacore$keepSimpleVegetationOffOwnedRoads(
            FeaturePlaceContext<SimpleBlockConfiguration> context,
            CallbackInfoReturnable<Boolean> callback) {
        // The check runs against the server level behind the generation region and looks only at
        // the feature's origin position.
        if (OwnedRoadVegetationPlacementGuard.suppress(context.level().getLevel(),
                context.origin())) {
            callback.setReturnValue(false);
        }
    }
}
