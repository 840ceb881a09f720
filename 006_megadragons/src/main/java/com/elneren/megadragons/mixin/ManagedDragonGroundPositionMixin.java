/*
 * Puts several DragonBaseEntity hooks under the mod's runtime services. Landing is refused while
 * DragonFlightMotion controls flight. Travel is skipped when DragonCombatBrain.travelTackle
 * reports true. Facing and attack pose are restored after every tick. The travel input is pinned
 * in place while DragonEventService holds the dragon's ground position. Both the cancellable
 * inject and the ModifyVariable act at the head of travel.
 */
package com.elneren.megadragons.mixin;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.elneren.megadragons.runtime.DragonCombatBrain;
import com.elneren.megadragons.runtime.DragonEventService;
import com.elneren.megadragons.runtime.DragonFlightMotion;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DragonBaseEntity.class, remap = false)
public abstract class ManagedDragonGroundPositionMixin
{
    /**
     * Returning false stops the native landing logic from starting while the flight phase is
     * driven by DragonFlightMotion.
     */
    @Inject(method = "doesWantToLand", at = @At("HEAD"), cancellable = true, remap = false)
    private void megadragons$phaseOwnsLanding(final CallbackInfoReturnable<Boolean> callback)
    {
        if (DragonFlightMotion.controlsFlight((DragonBaseEntity) (Object) this))
        {
            callback.setReturnValue(false);
        }
    }

    /**
     * travelTackle is asked on every travel call, and true means the native movement for that call
     * is skipped.
     */
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true, remap = false)
    private void megadragons$ownedMovement(final Vec3 input, final CallbackInfo callback)
    {
        final var dragon = (DragonBaseEntity) (Object) this;
        if (DragonCombatBrain.travelTackle(dragon))
        {
            callback.cancel();
        }
    }

    /**
     * Runs at the tail so the restored facing and pose override whatever the native tick set.
     */
    @Inject(method = "tick", at = @At("TAIL"), remap = false)
    private void megadragons$restoreFacing(final CallbackInfo callback)
    {
        final var dragon = (DragonBaseEntity) (Object) this;
        DragonCombatBrain.restoreFacing(dragon);
        DragonCombatBrain.restoreAttackPose(dragon);
    }

    /**
     * For a dragon that is not being held, the input passes through unchanged.
     */
    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true, remap = false)
    private Vec3 megadragons$holdFiringPosition(final Vec3 input)
    {
        final var dragon = (DragonBaseEntity) (Object) this;
        if (!DragonEventService.holdsGroundPosition(dragon))
        {
            return input;
        }

        // Stops pathing and clears flying and hovering, and sets usingGroundAttack, so the held
        // dragon is treated as grounded.
        dragon.getNavigation().stop();
        dragon.setFlying(false);
        dragon.setHovering(false);
        dragon.usingGroundAttack = true;
        // Zeroes horizontal motion and caps vertical motion at 0, so falling continues but upward
        // motion is dropped. For example, y = 0.3 becomes 0 while y = -0.5 stays.
        dragon.setDeltaMovement(0.0D,
            Math.min(0.0D, dragon.getDeltaMovement().y),
            0.0D);
        // Only the input's vertical component is kept, so the held dragon cannot move
        // horizontally.
        return new Vec3(0.0D, input.y, 0.0D);
    }
}
