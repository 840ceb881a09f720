/*
 * Wraps the mod's doClientStuff so its whole body runs through event.enqueueWork, on the main
 * thread after parallel setup rather than on a setup worker; require = 1 makes a missing target
 * fail at load.
 */
package com.elneren.megacataclysm.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "com.github.L_Ender.cataclysm.client.event.ClientSetup", remap = false)
public abstract class CataclysmClientSetupSerializationMixin {
    @WrapMethod(method = "doClientStuff", require = 1, remap = false)
    private static void megacataclysm$serializeClientSetup(
            FMLClientSetupEvent event,
            Operation<Void> original) {
        event.enqueueWork(() -> original.call(event));
    }
}
