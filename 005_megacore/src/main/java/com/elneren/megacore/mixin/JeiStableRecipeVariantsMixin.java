/*
 * Takes over JEI's CycleTimer.getCycled so that the entry picked from a list of alternatives comes
 * from JeiRecipeVariants.selected. Each call is cancelled at its head, so JEI's own choice never
 * runs; @Pseudo lets this compile without JEI present.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.jei.JeiRecipeVariants;

import java.util.List;
import java.util.Optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mezz.jei.library.gui.ingredients.CycleTimer", remap = false)
public abstract class JeiStableRecipeVariantsMixin {
    @Inject(method = "getCycled", at = @At("HEAD"), cancellable = true, remap = false)
    private <T> void megacore$explicitVariants(
            List<T> items, CallbackInfoReturnable<Optional<T>> callback) {
        callback.setReturnValue(JeiRecipeVariants.selected(items));
    }
}
