/*
 * Adds envelope state to RoadArchitect's PathFinder. A caller stores a constraint through the
 * RoadPathEnvelopeAccess setter. Every later stability sample at a column the constraint rejects
 * then returns Double.MAX_VALUE before the original sampling runs. While no constraint is stored,
 * sampling is unchanged.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.world.road.RoadPathEnvelopeAccess;
import com.elneren.megacore.world.road.RoadRouteEnvelope;

import net.oxcodsnet.roadarchitect.util.PathFinder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Confines the pathfinder to the active route envelope: any column the envelope
 * does not allow is reported from {@code sampleStability} as maximally unstable.
 */
@Mixin(value = PathFinder.class, remap = false)
abstract class RoadArchitectEnvelopeMixin implements RoadPathEnvelopeAccess {
    /**
     * Held per PathFinder instance, and null means unconstrained. It stays in force until the
     * setter is called again, for example with null.
     */
    @Unique private RoadRouteEnvelope.Constraint megacore$envelope;

    @Override
    public void megacore$setEnvelope(final RoadRouteEnvelope.Constraint envelope) {
        megacore$envelope = envelope;
    }

    @Inject(method = "sampleStability(III)D", at = @At("HEAD"), cancellable = true)
    private void megacore$roadCorridor(final int x, final int z,
                                       final int y,
                                       final CallbackInfoReturnable<Double> ci) {
        if (megacore$envelope != null && !megacore$envelope.allows(x, z)) {
            // Setting the return value cancels the original sampling, so a rejected column costs
            // the pathfinder as much as a double can express.
            ci.setReturnValue(Double.MAX_VALUE);
        }
    }
}
