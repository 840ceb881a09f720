package com.elneren.megamining.mixin;

import com.github.alexmodguy.alexscaves.server.entity.living.CorrodentEntity;
import com.elneren.megamining.mine.MineResidentBinding;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * A managed mine resident never enters the corrodent's digging mode: every
 * setDigging request is turned into false.
 */
@Mixin(value = CorrodentEntity.class, remap = false)
public abstract class ManagedCorrodentMixin {
    @ModifyVariable(method = "setDigging", at = @At("HEAD"), argsOnly = true, remap = false)
    private boolean megamining$denyManagedWallPhasing(boolean digging) {
        // This rewrites the argument before the body runs. Requests to stop digging still pass,
        // and unmanaged corrodents keep the requested value.
        return MineResidentBinding.isManaged((Entity) (Object) this) ? false : digging;
    }
}
