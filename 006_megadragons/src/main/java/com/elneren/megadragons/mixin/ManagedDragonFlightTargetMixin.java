/*
 * Adjusts the flight manager's waypoint on each update. For a dragon the combat brain owns, the
 * native update is skipped and DragonFlightMotion.preserveNativeLift gets the current target
 * instead. Other dragons run the native update, and if navigation manages them, the resulting
 * target is passed through DragonFlightNavigation.route. The tail hook is reached only when the
 * head hook did not cancel.
 */
package com.elneren.megadragons.mixin;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.elneren.megadragons.runtime.DragonCombatBrain;
import com.elneren.megadragons.runtime.DragonFlightMotion;
import com.elneren.megadragons.runtime.DragonFlightNavigation;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.iafenvoy.iceandfire.entity.util.dragon.IafDragonFlightManager", remap = false)
public abstract class ManagedDragonFlightTargetMixin
{
    @Shadow @Final private DragonBaseEntity dragon;
    @Shadow private Vec3 target;

    /**
     * Cancelling leaves the target field untouched, so an owned dragon keeps the waypoint it
     * already had.
     */
    @Inject(method = "update", at = @At("HEAD"), cancellable = true, remap = false)
    private void megadragons$keepEncounterWaypoint(final CallbackInfo callback)
    {
        if (DragonCombatBrain.owns(this.dragon))
        {
            DragonFlightMotion.preserveNativeLift(this.dragon, this.target);
            callback.cancel();
        }
    }

    /**
     * A null target is left alone. Otherwise route's result replaces the waypoint the native
     * update chose.
     */
    @Inject(method = "update", at = @At("TAIL"), remap = false)
    private void megadragons$routeManagedFlight(final CallbackInfo callback)
    {
        if (this.target != null && DragonFlightNavigation.managed(this.dragon))
        {
            this.target = DragonFlightNavigation.route(this.dragon, this.target);
        }
    }
}
