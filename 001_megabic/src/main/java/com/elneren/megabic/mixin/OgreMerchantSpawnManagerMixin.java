/*
 * Cancels the targeted spawn manager's server tick handler before any of its body runs, so its
 * per-tick work never happens.
 */
package com.elneren.megabic.mixin;

import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Silences Ogre Merchant's native random spawner. */
@Mixin(targets = "com.kingsandmonsters.world.OgreMerchantSpawnManager", remap = false)
public abstract class OgreMerchantSpawnManagerMixin {
    /**
     * require = 1 makes loading fail rather than silently skip if this handler cannot be matched.
     */
    @Inject(method = "onServerTick", at = @At("HEAD"), cancellable = true,
            require = 1, remap = false)
    private static void megabic$disableNativeRandomMerchantSpawn(
            ServerTickEvent.Post event, CallbackInfo callback) {
        // Only the target method is cancelled. The tick event still reaches other listeners.
        callback.cancel();
    }
}
