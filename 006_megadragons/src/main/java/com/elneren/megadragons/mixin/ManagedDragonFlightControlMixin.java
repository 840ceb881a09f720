/*
 * Lets DragonFlightNavigation take over a tick of the flight move helper. recoverFlight is called
 * with the helper's dragon before the native tick, and when it returns true the native movement
 * for that tick is skipped.
 */
package com.elneren.megadragons.mixin;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.elneren.megadragons.runtime.DragonFlightNavigation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.iafenvoy.iceandfire.entity.util.dragon.IafDragonFlightManager$FlightMoveHelper", remap = false)
public abstract class ManagedDragonFlightControlMixin
{
    @Shadow @Final private DragonBaseEntity dragon;

    /**
     * recoverFlight is called on every tick for every dragon, so anything it changes happens
     * whether or not it returns true.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, remap = false)
    private void megadragons$recoverManagedFlight(final CallbackInfo callback)
    {
        if (DragonFlightNavigation.recoverFlight(this.dragon))
        {
            callback.cancel();
        }
    }
}
