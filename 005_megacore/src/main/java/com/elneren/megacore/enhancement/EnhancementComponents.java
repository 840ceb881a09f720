/*
 * Registers the persistent enhancement_level data component, which stores an item's level in the
 * megacore namespace. The codec accepts only 0..MAX_LEVEL. register must be called with the mod
 * event bus before LEVEL can be resolved.
 */
package com.elneren.megacore.enhancement;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EnhancementComponents {
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "megacore");

    /**
     * Level 0 is never stored: setLevel removes the component, and getLevel reads a missing
     * component as 0.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> LEVEL =
            COMPONENTS.registerComponentType("enhancement_level",
                    builder -> builder.persistent(Codec.intRange(0, EnhancementRules.MAX_LEVEL)));

    private EnhancementComponents() {
    }

    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
    }
}
