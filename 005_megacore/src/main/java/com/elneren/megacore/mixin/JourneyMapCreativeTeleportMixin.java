/*
 * Extends JourneyMap's waypoint-teleport permission check: a creative player is permitted in
 * singleplayer or on a JourneyMap server connection. In every other case the callback is left
 * untouched and JourneyMap's own isPermitted decides.
 */
package com.elneren.megacore.mixin;

import journeymap.client.JourneymapClient;
import journeymap.client.command.CmdTeleportWaypoint;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CmdTeleportWaypoint.class, remap = false)
public abstract class JourneyMapCreativeTeleportMixin {
    @Inject(method = "isPermitted", at = @At("HEAD"), cancellable = true, remap = false)
    private static void megacore$allowCreativeGuest(
            Minecraft minecraft, CallbackInfoReturnable<Boolean> callback) {
        // The null check covers calls made before a local player exists.
        if (minecraft.player != null && minecraft.player.isCreative()
                && (minecraft.hasSingleplayerServer()
                || JourneymapClient.getInstance().getStateHandler()
                .isJourneyMapServerConnection())) callback.setReturnValue(true);
    }
}
