/*
 * Overrides Entity.getTeamColor so that any entity ClientSkillTargeting reports as highlighted
 * returns a fixed color; other entities keep their team color.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.ClientSkillTargeting;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Entity.class, priority = 1100)
public abstract class SkillTargetColorMixin {
    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void megacore$targetColor(final CallbackInfoReturnable<Integer> ci) {
        if (ClientSkillTargeting.highlighted((Entity) (Object) this)) {
            // 0xFF3333 is an RGB red. Returning it cancels the original team-color lookup.
            ci.setReturnValue(0xFF3333);
        }
    }
}
