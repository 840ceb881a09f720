/*
 * Keeps catalogued Monster types from despawning on peaceful difficulty when HabitatCatalog gives
 * them a category other than MONSTER.
 */
package com.elneren.megabic.mixin;

import com.elneren.megabic.habitat.HabitatCatalog;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Monster.class)
public abstract class HabitatPeacefulFaunaMixin {
    @Inject(method = "shouldDespawnInPeaceful", at = @At("HEAD"), cancellable = true)
    private void megabic$neutralFauna(CallbackInfoReturnable<Boolean> value) {
        // The type is looked up by its registry key; casting through Object is how the mixin
        // reaches the Monster instance it is applied to.
        var mob = HabitatCatalog.mob(BuiltInRegistries.ENTITY_TYPE.getKey(((Monster) (Object) this).getType()));
        // Types missing from the catalog, or catalogued as MONSTER, fall through to the normal
        // despawn check.
        if (mob != null && mob.category() != MobCategory.MONSTER) value.setReturnValue(false);
    }
}
