/*
 * Makes getValue for the FOCUSING_SPEED attribute skip its original body and ignore the passed
 * ArtificeAttributeData. It returns the stored value times the cached tuning multiplier instead,
 * and all other attribute types run unchanged.
 */
package com.elneren.megamalum.mixin;

import com.sammy.malum.core.systems.artifice.ArtificeAttributeData;
import com.sammy.malum.core.systems.artifice.ArtificeAttributeType;
import com.sammy.malum.core.systems.artifice.ArtificeAttributeValue;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ArtificeAttributeValue.class, remap = false)
public abstract class FocusingCycleSpeedMixin {
    @Shadow @Final public ArtificeAttributeType type;

    @Shadow private float value;

    @Shadow private float tuningMultiplierCache;

    @Inject(method = "getValue", require = 1, cancellable = true, at = @At("HEAD"))
    private void megamalum$stableFocusingSpeed(ArtificeAttributeData data, CallbackInfoReturnable<Float> callback) {
        // Setting the return value cancels the rest of getValue, so no other input can change the
        // result.
        if (type == ArtificeAttributeType.FOCUSING_SPEED) callback.setReturnValue(value * tuningMultiplierCache);
    }
}
