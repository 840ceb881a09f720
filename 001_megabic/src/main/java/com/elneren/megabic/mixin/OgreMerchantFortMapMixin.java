/*
 * Cancels the target merchant's two fort-map methods at their head, so neither adding nor
 * repairing that offer ever runs.
 */
package com.elneren.megabic.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.kingsandmonsters.entity.OgreMerchant", remap = false)
public abstract class OgreMerchantFortMapMixin {
    /**
     * Both methods return nothing, so cancelling just skips the body and callers continue
     * normally.
     */
    @Inject(method = "ensureFortMapOffer", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void megabic$disableFortMapOffer(CallbackInfo callback) {
        callback.cancel();
    }

    /**
     * Cancelled for the same reason, so no fort-map offer is restored either.
     */
    @Inject(method = "repairFortMapOffer", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void megabic$disableFortMapRepair(CallbackInfo callback) {
        callback.cancel();
    }
}
