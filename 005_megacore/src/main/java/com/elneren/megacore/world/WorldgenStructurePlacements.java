/*
 * Registers, under the megacore namespace, a structure placement type named "disabled" whose codec
 * is DisabledStructurePlacement.CODEC. register must be given the mod event bus, or the deferred
 * entry is never added to the registry.
 */
package com.elneren.megacore.world;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WorldgenStructurePlacements {
    private static final DeferredRegister<StructurePlacementType<?>> PLACEMENT_TYPES = DeferredRegister.create(
        BuiltInRegistries.STRUCTURE_PLACEMENT,
        "megacore"
    );
    /**
     * The outer lambda is the registry supplier; the inner lambda implements
     * StructurePlacementType by returning the codec.
     */
    static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<DisabledStructurePlacement>> DISABLED =
        PLACEMENT_TYPES.register(
            "disabled",
            () -> () -> DisabledStructurePlacement.CODEC
        );

    private WorldgenStructurePlacements() {
    }

    public static void register(IEventBus modEventBus) {
        PLACEMENT_TYPES.register(modEventBus);
    }
}
