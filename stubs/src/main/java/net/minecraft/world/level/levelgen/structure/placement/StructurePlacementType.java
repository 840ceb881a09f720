// Stand-in for Minecraft's StructurePlacementType: the codec a kind of placement is read with.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;

/**
 * Registers random_spread in the built-in placement type registry.
 */
@FunctionalInterface
public interface StructurePlacementType<SP extends StructurePlacement> {
    StructurePlacementType<RandomSpreadStructurePlacement> RANDOM_SPREAD = register("random_spread", RandomSpreadStructurePlacement.TYPE);

    MapCodec<SP> codec();

    private static <SP extends StructurePlacement> StructurePlacementType<SP> register(String name, StructurePlacementType<SP> type) {
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.STRUCTURE_PLACEMENT,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }
}
