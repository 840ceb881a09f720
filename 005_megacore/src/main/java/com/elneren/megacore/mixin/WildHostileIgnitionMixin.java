/*
 * Cancels Entity.setRemainingFireTicks before it runs whenever
 * WildHostileCombatPolicy.preventsIgnition, given this entity and the requested tick count, says
 * so; the entity's current fire ticks then stay as they were.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.combat.WildHostileCombatPolicy;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class WildHostileIgnitionMixin {
    @Inject(method = "setRemainingFireTicks", at = @At("HEAD"), cancellable = true)
    private void megacore$noPeerIgnition(int ticks, CallbackInfo callback) {
        Entity victim = (Entity) (Object) this;
        if (WildHostileCombatPolicy.preventsIgnition(victim, ticks)) callback.cancel();
    }
}
