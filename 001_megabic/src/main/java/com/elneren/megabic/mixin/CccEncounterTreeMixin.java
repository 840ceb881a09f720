/*
 * Stops TreeFeature.place before it builds anything whenever either of two planners reports the
 * tree's origin as protected.
 */
package com.elneren.megabic.mixin;

import com.elneren.megabic.ccc.CccEncounterPlan;
import com.elneren.megabic.illager.IllagerLandmarks;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TreeFeature.class)
abstract class CccEncounterTreeMixin {
    /**
     * cancellable = true is required so the handler below can end place early with its own return
     * value.
     */
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void megabic$keepRoadsideEntranceVisible(
            FeaturePlaceContext<TreeConfiguration> context,
            CallbackInfoReturnable<Boolean> callback) {
        // Both checks get the server level and the origin; if the first returns true, the second
        // is not consulted.
        if (CccEncounterPlan.protectsTree(
                context.level().getLevel(),
                context.origin()
        ) || IllagerLandmarks.protectsTree(
                context.level().getLevel(),
                context.origin()
        )) {
            // Setting a return value at HEAD cancels place, and false tells its caller that
            // nothing was placed.
            callback.setReturnValue(false);
        }
    }
}
