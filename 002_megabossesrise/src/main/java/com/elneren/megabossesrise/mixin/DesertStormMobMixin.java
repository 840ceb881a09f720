/*
 * Cancels the storm mod's per-mob AI tick before it runs for any mob that AzhariqStorm.affects
 * rejects. Storm-driven mob behavior then applies only to affected mobs, and the phase argument
 * plays no part in the choice.
 */
package com.elneren.megabossesrise.mixin;

import com.BreadRes.DesertStorms.logic.SandstormPhase;
import com.BreadRes.DesertStorms.logic.StormMobAIController;
import com.elneren.megabossesrise.AzhariqStorm;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StormMobAIController.class, remap = false)
abstract class DesertStormMobMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private static void megabossesrise$ownedAI(
        Mob mob, ServerLevel level, SandstormPhase phase, CallbackInfo ci
    ) {
        if (!AzhariqStorm.affects(mob)) {
            ci.cancel();
        }
    }
}
