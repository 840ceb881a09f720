/*
 * Wraps the Ice and Fire client init so that its whole body is handed to the setup event's
 * enqueueWork instead of running straight away during parallel client setup.
 */
package com.elneren.megadragons.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "com.iafenvoy.iceandfire.IceAndFireClient", remap = false)
public abstract class IceAndFireClientSetupSerializationMixin
{
    /**
     * With require = 1, mixin application fails if init cannot be wrapped, instead of skipping the
     * wrap silently.
     */
    @WrapMethod(method = "init", remap = false, require = 1)
    private static void megadragons$serializeClientSetup(
        final FMLClientSetupEvent event,
        final Operation<Void> original)
    {
        event.enqueueWork(() -> original.call(event));
    }
}
