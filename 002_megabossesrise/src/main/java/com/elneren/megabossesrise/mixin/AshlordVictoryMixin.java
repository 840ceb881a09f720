/*
 * Reports the infernal dragon's death to AshlordRuntime.nativeVictory by two routes: after every
 * return of shouldCancelDeath, and at the end of each server-side tick while the boss is in the
 * "dead" state.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megabossesrise.AshlordRuntime;

import net.unusual.block_factorys_bosses.entity.boss.dragon.boss.InfernalDragonEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = InfernalDragonEntity.class, remap = false)
abstract class AshlordVictoryMixin {
    @Inject(method = "shouldCancelDeath", at = @At("RETURN"))
    private void megabossesrise$acceptedNativeDeath(
        CallbackInfoReturnable<Boolean> ci) {
        // The returned boolean is never inspected, so this fires on every return; with the tick
        // hook below, nativeVictory can be called repeatedly for the same boss.
        AshlordRuntime.nativeVictory((InfernalDragonEntity) (Object) this);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void megabossesrise$recoverNativeDeath(CallbackInfo ci) {
        InfernalDragonEntity boss = (InfernalDragonEntity) (Object) this;
        // The isClientSide test keeps the recovery on the server, and the state test matches again
        // on each tick the boss stays dead.
        if (!boss.level().isClientSide && boss.isState("dead")) {
            AshlordRuntime.nativeVictory(boss);
        }
    }
}
