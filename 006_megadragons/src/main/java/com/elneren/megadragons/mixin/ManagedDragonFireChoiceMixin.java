/*
 * Stops fire and lightning dragons from running their native ranged attack at a target while
 * DragonCombatBrain owns them. The same handler is merged into both classes, and the cast through
 * Object treats either one as a DragonBaseEntity.
 */
package com.elneren.megadragons.mixin;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.iafenvoy.iceandfire.entity.FireDragonEntity;
import com.iafenvoy.iceandfire.entity.LightningDragonEntity;
import com.elneren.megadragons.runtime.DragonCombatBrain;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = {FireDragonEntity.class, LightningDragonEntity.class}, remap = false)
public abstract class ManagedDragonFireChoiceMixin
{
    // For an unowned dragon, shootFireAtMob proceeds unchanged.
    @Inject(method = "shootFireAtMob", at = @At("HEAD"), cancellable = true, remap = false)
    private void megadragons$oneRangedAction(final LivingEntity target, final CallbackInfo ci)
    {
        if (DragonCombatBrain.owns((DragonBaseEntity) (Object) this))
        {
            ci.cancel();
        }
    }
}
