/*
 * Cancels the static PathFinderManager.computePaths at its head when the bridge is enabled for the
 * level, and runs RoadArchitectBridge.computePaths in its place. Other levels keep RoadArchitect's
 * own computation.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.world.road.RoadArchitectBridge;

import net.minecraft.server.level.ServerLevel;
import net.oxcodsnet.roadarchitect.handlers.PathFinderManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces RoadArchitect's path computation with MegaCore's when the bridge is
 * enabled for the level.
 */
@Mixin(value = PathFinderManager.class, remap = false)
public abstract class RoadArchitectPathFinderMixin {
    @Inject(method = "computePaths(Lnet/minecraft/server/level/ServerLevel;II)V",
            at = @At("HEAD"), cancellable = true)
    private static void megacore$localSections(final ServerLevel level,
                                               final int prefill,
                                               final int maxSteps,
                                               final CallbackInfo ci) {
        if (RoadArchitectBridge.enabled(level)) {
            // The prefill and maxSteps arguments are not passed on; the bridge receives only the
            // level.
            RoadArchitectBridge.computePaths(level);
            // Cancelling after the bridge call keeps RoadArchitect's computation from also running
            // for this level.
            ci.cancel();
        }
    }
}
