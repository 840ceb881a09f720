/*
 * Hooks the dragon logic helper in two ways for a dragon owned by DragonCombatBrain. Such a dragon
 * skips the native contact-attack update. On each server update it is also reset to the
 * scorch-stream air attack with tackling off. Both checks read the shadowed dragon field of the
 * logic instance.
 */
package com.elneren.megadragons.mixin;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.iafenvoy.iceandfire.entity.util.dragon.IafDragonAttacks;
import com.iafenvoy.iceandfire.entity.util.dragon.IafDragonLogic;
import com.elneren.megadragons.runtime.DragonCombatBrain;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = IafDragonLogic.class, remap = false)
public abstract class ManagedDragonDamageAnimationMixin
{
    @Shadow @Final private DragonBaseEntity dragon;

    @Inject(method = "updateDragonAttack", at = @At("HEAD"), cancellable = true, remap = false)
    private void megadragons$oneContact(final CallbackInfo ci)
    {
        if (DragonCombatBrain.owns(this.dragon))
        {
            ci.cancel();
        }
    }

    /**
     * This hook does not cancel: the rest of updateDragonServer still runs, but each call starts
     * from a non-tackling state with a fixed air attack.
     */
    @Inject(method = "updateDragonServer", at = @At("HEAD"), remap = false)
    private void megadragons$noAutomaticTackle(final CallbackInfo ci)
    {
        if (DragonCombatBrain.owns(this.dragon))
        {
            this.dragon.airAttack = IafDragonAttacks.Air.SCORCH_STREAM;
            this.dragon.setTackling(false);
        }
    }
}
