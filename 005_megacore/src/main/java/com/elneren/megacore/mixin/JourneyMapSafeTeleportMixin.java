/*
 * Replaces the player teleport inside JourneyMap's teleportEntity with a call to
 * JourneyMapTeleportSafety.teleport. Setting the return value at the first teleportTo call reached
 * cancels the method there, so teleportEntity returns whatever boolean the replacement reports.
 * @Pseudo lets the mixin load when the target class is absent.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.travel.JourneyMapTeleportSafety;

import journeymap.common.network.model.Location;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "journeymap.common.util.JourneyMapTeleport", remap = false)
public abstract class JourneyMapSafeTeleportMixin {

    /**
     * require = 2 makes loading fail unless two ServerPlayer.teleportTo call sites match inside
     * teleportEntity.
     */
    @Inject(
        method = "teleportEntity",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V",
            remap = false
        ),
        cancellable = true,
        require = 2,
        remap = false
    )
    private void megacore$resolveAuthorizedArrival(
        ServerLevel sourceLevel,
        Entity entity,
        Location location,
        CallbackInfoReturnable<Boolean> callback
    ) {
        // Cancelling here means the vanilla teleportTo and any code after it in teleportEntity do
        // not run.
        callback.setReturnValue(
            JourneyMapTeleportSafety.teleport(sourceLevel, (ServerPlayer) entity, location)
        );
    }
}
