/*
 * Makes doHurtTarget report failure without running the native body for fire, ice and lightning
 * dragons whenever DragonCombatBrain owns them. Melee hits from owned dragons are therefore not
 * applied through this method.
 */
package com.elneren.megadragons.mixin;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.iafenvoy.iceandfire.entity.FireDragonEntity;
import com.iafenvoy.iceandfire.entity.IceDragonEntity;
import com.iafenvoy.iceandfire.entity.LightningDragonEntity;
import com.elneren.megadragons.runtime.DragonCombatBrain;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = {FireDragonEntity.class, IceDragonEntity.class, LightningDragonEntity.class}, remap = false)
public abstract class ManagedDragonMeleeMixin
{
    // Setting the return value cancels the original, and false tells callers that no hit landed.
    // Unowned dragons keep the native behaviour.
    @Inject(method = "doHurtTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void megadragons$committedAnimation(final Entity target, final CallbackInfoReturnable<Boolean> cir)
    {
        if (DragonCombatBrain.owns((DragonBaseEntity) (Object) this))
        {
            cir.setReturnValue(false);
        }
    }
}
