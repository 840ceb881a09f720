/*
 * Makes the evoker's summon-spell goal always report that it cannot start, so evokers never summon
 * vexes through that goal.
 */
package com.elneren.megacore.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.world.entity.monster.Evoker$EvokerSummonSpellGoal")
public abstract class EvokerSummonRestrictionMixin {
    @Inject(method = "canUse", at = @At("HEAD"), cancellable = true)
    private void megacore$noVexSummon(CallbackInfoReturnable<Boolean> result) {
        result.setReturnValue(false);
    }
}
