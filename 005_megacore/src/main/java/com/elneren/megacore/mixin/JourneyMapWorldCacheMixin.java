/*
 * Intercepts JourneyMap's lookup of its per-world data directory. When a singleplayer integrated
 * server is running with a loaded client level, it returns JourneyMapWorldCache.directory for that
 * server instead, and the requested world id is not used. In every other case JourneyMap's own
 * lookup runs.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.JourneyMapWorldCache;

import java.io.File;

import journeymap.client.io.FileHandler;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FileHandler.class, remap = false)
public abstract class JourneyMapWorldCacheMixin {

    @Inject(
        method = "getJMWorldDirForWorldId",
        at = @At("HEAD"),
        cancellable = true,
        require = 1
    )
    private static void megacore$localWorldCache(
        Minecraft mc,
        String requestedWorldId,
        CallbackInfoReturnable<File> callback
    ) {
        // Each guard returns before cancelling. A null client, no loaded level or no integrated
        // server leaves the original method in charge.
        if (mc == null || mc.level == null || !mc.hasSingleplayerServer()) {
            return;
        }

        // Singleplayer worlds use the cache directory derived from the integrated server.
        callback.setReturnValue(JourneyMapWorldCache.directory(mc.getSingleplayerServer()));
    }
}
