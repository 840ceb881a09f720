/*
 * Hooks the head of both getHeight overloads of CacheManager and sends them into one helper. For
 * levels where the bridge is enabled, the helper answers from OwnedRoadTerrain instead of the
 * cache or loader. The packed-key overload first splits its long into x and z. For other levels,
 * neither hook sets a value, and the cached lookup proceeds.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.world.road.OwnedRoadTerrain;
import com.elneren.megacore.world.road.RoadArchitectBridge;

import java.util.function.IntSupplier;

import net.minecraft.server.level.ServerLevel;
import net.oxcodsnet.roadarchitect.util.CacheManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes RoadArchitect's height queries read MegaCore's owned road terrain when
 * the bridge is enabled for the level.
 */
@Mixin(value = CacheManager.class, remap = false)
abstract class RoadArchitectTerrainMixin {
    @Inject(method = "getHeight(Lnet/minecraft/server/level/ServerLevel;JLjava/util/function/IntSupplier;)I",
            at = @At("HEAD"), cancellable = true)
    private static void megacore$sharedColumn(final ServerLevel level, final long key,
                                              final IntSupplier loader,
                                              final CallbackInfoReturnable<Integer> ci) {
        // The high 32 bits hold x and the low 32 bits hold z. For example, key 0x00000005_FFFFFFFD
        // gives x = 5 and z = -3, because the int cast keeps the low bits as a signed value.
        final int x = (int) (key >> 32);
        final int z = (int) key;
        height(level, x, z, ci);
    }

    @Inject(method = "getHeight(Lnet/minecraft/server/level/ServerLevel;II)I",
            at = @At("HEAD"), cancellable = true)
    private static void megacore$sharedStabilityColumn(final ServerLevel level,
                                                       final int x, final int z,
                                                       final CallbackInfoReturnable<Integer> ci) {
        height(level, x, z, ci);
    }

    private static void height(final ServerLevel level, final int x, final int z,
                               final CallbackInfoReturnable<Integer> ci) {
        if (RoadArchitectBridge.enabled(level)) {
            // The sampled height is cast to int and raised by one, so a sample of 63.7 yields 64.
            // Returning it cancels the original method, so the loader is never called for this
            // level.
            ci.setReturnValue((int) OwnedRoadTerrain.forLevel(level).sample(x, z).height() + 1);
        }
    }
}
