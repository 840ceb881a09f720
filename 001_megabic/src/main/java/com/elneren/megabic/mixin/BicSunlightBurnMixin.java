/*
 * Each listed per-tick procedure calls igniteForSeconds inside execute, and that call is replaced
 * with a method that does nothing. The entity is therefore never set on fire there, while the rest
 * of each procedure still runs.
 */
package com.elneren.megabic.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = {
        "net.mcreator.borninchaosv.procedures.DecayingZombiePriObnovlieniiTaktaSushchnostiProcedure",
        "net.mcreator.borninchaosv.procedures.DecrepitSkeletonPriObnovlieniiTaktaSushchnostiProcedure",
        "net.mcreator.borninchaosv.procedures.RestlessSpiritPriObnovlieniiTaktaSushchnostiProcedure",
        "net.mcreator.borninchaosv.procedures.SiameseskeletonsticProcedure"
}, remap = false)
public abstract class BicSunlightBurnMixin {
    // remap = true on the call target is needed because igniteForSeconds is a game method, while
    // the owning procedure classes keep their names. require = 1 fails loading if no matching call
    // is found.
    @Redirect(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;igniteForSeconds(F)V", remap = true),
            require = 1, expect = 1)
    private static void megabic$noSolarIgnition(Entity entity, float seconds) {
    }
}
