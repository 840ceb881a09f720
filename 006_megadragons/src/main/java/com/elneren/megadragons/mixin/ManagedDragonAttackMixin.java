/*
 * Suppresses two of the dragon's own attack routines while DragonCombatBrain owns the dragon.
 * Random attack selection is skipped outright. Breath attacks run only while the brain reports the
 * dragon as emitting.
 */
package com.elneren.megadragons.mixin;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.elneren.megadragons.runtime.DragonCombatBrain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DragonBaseEntity.class, remap = false)
public abstract class ManagedDragonAttackMixin
{
    /**
     * Cancelling at the head keeps the native code from picking a new attack for an owned dragon.
     * Its current attack choice is left as it was.
     */
    @Inject(method = "randomizeAttacks", at = @At("HEAD"), cancellable = true, remap = false)
    private void megadragons$oneChoice(final CallbackInfo ci)
    {
        if (DragonCombatBrain.owns((DragonBaseEntity) (Object) this))
        {
            ci.cancel();
        }
    }

    /**
     * An owned dragon breathes only inside the brain's emitting window. Unowned dragons always
     * reach the original breathAttack.
     */
    @Inject(method = "breathAttack", at = @At("HEAD"), cancellable = true, remap = false)
    private void megadragons$oneEmitter(final double x, final double y, final double z,
                                        final boolean charge, final CallbackInfo ci)
    {
        final var dragon = (DragonBaseEntity) (Object) this;
        if (DragonCombatBrain.owns(dragon) && !DragonCombatBrain.emitting(dragon))
        {
            ci.cancel();
        }
    }
}
