/*
 * Wraps every server-level entity tick, for ridden passengers and top-level entities alike, so
 * combat bookkeeping surrounds the vanilla tick. The entity is passed to
 * AlliedCombatProtection.rememberSource, a WildHostileCombatPolicy.acting scope is opened for it,
 * reconcile runs, and then the original tick runs. Try-with-resources closes the scope even if the
 * tick throws.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elneren.megacore.combat.AlliedCombatProtection;
import com.elneren.megacore.combat.WildHostileCombatPolicy;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerLevel.class)
public abstract class WildHostileTickMixin {
    @WrapMethod(method = "tickNonPassenger")
    private void megacore$actor(Entity entity, Operation<Void> original) {
        // Called before the scope opens, so it runs outside the try block.
        AlliedCombatProtection.rememberSource(entity);
        try (WildHostileCombatPolicy.Scope ignored = WildHostileCombatPolicy.acting(entity)) {
            WildHostileCombatPolicy.reconcile(entity);
            original.call(entity);
        }
    }

    @WrapMethod(method = "tickPassenger")
    private void megacore$passengerActor(Entity vehicle, Entity passenger, Operation<Void> original) {
        AlliedCombatProtection.rememberSource(passenger);
        // The passenger is the actor here; the vehicle is only forwarded to the original call.
        try (WildHostileCombatPolicy.Scope ignored = WildHostileCombatPolicy.acting(passenger)) {
            WildHostileCombatPolicy.reconcile(passenger);
            original.call(vehicle, passenger);
        }
    }
}
