/*
 * Cancels each listed procedure's execute method at its head, so none of the procedure's body ever
 * runs.
 */
package com.elneren.megabic.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
        "net.mcreator.borninchaosv.procedures.BlackArgilliteNKoghdaIghrokNachinaietUnichtozhatProcedure",
        "net.mcreator.borninchaosv.procedures.BlackArgilliteNKoghdaBlokRazrushienIghrokomProcedure"
}, remap = false)
public abstract class ArgilliteMiningMixin {
    // require = 1 makes loading fail if this handler cannot attach to any matching execute.
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 1)
    private static void megabic$allowMining(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo callback) {
        callback.cancel();
    }
}
