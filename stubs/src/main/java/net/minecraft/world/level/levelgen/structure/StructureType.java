// Stand-in for Minecraft's StructureType: the codec a kind of structure is read with.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

/**
 * Each type only supplies a codec; JIGSAW is registered in the built-in structure type registry.
 */
@FunctionalInterface
public interface StructureType<S extends Structure> {
    StructureType<net.minecraft.world.level.levelgen.structure.structures.JigsawStructure> JIGSAW =
            register("jigsaw", net.minecraft.world.level.levelgen.structure.structures.JigsawStructure.CODEC);

    MapCodec<S> codec();

    private static <S extends Structure> StructureType<S> register(String name, MapCodec<S> codec) {
        StructureType<S> type = () -> codec;
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.STRUCTURE_TYPE,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }
}
