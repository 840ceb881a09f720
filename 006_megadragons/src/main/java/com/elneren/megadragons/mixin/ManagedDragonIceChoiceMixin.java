/*
 * Stops ice dragons from running the native shootIceAtMob while DragonCombatBrain owns them,
 * mirroring the hook on fire and lightning dragons.
 */
package com.elneren.megadragons.mixin;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.iafenvoy.iceandfire.entity.IceDragonEntity;
import com.elneren.megadragons.runtime.DragonCombatBrain;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = IceDragonEntity.class, remap = false)
public abstract class ManagedDragonIceChoiceMixin
{
    /**
     * Unowned ice dragons run the original method. The target parameter is never consulted.
     */
    @Inject(method = "shootIceAtMob", at = @At("HEAD"), cancellable = true, remap = false)
    private void megadragons$oneRangedAction(final LivingEntity target, final CallbackInfo ci)
    {
        if (DragonCombatBrain.owns((DragonBaseEntity) (Object) this))
        {
            ci.cancel();
        }
    }
}
