package com.elneren.megacore.mixin;

import com.elneren.megacore.world.road.OwnedRoadTreePlacementGuard;
import com.elneren.megacore.world.road.RoadArchitectBridge;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cancels a complete tree when its origin is protected or falls inside an
 * owned path corridor, so corridor trees are excluded rather than clipped
 * by the roadway.
 */
@Mixin(TreeFeature.class)
abstract class OwnedRoadTreeFeatureMixin {
    /**
     * Runs at HEAD so the whole tree is skipped before any block is set. Either check alone
     * cancels it.
     */
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void megacore$keepWholeTreesOutsideOwnedPathCorridor(
            FeaturePlaceContext<TreeConfiguration> context, CallbackInfoReturnable<Boolean> callback) {
        // The bridge check comes first, and the corridor guard is only consulted when the bridge
        // does not protect the origin.
        if (RoadArchitectBridge.protectsTree(context.level().getLevel(), context.origin())
                || OwnedRoadTreePlacementGuard.suppressTree(context.level().getLevel(), context.origin())) {
            callback.setReturnValue(false);
        }
    }
}
