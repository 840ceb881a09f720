// Stand-in for Minecraft's MultiNoiseBiomeSourceParameterLists: the keys of the vanilla presets.
package net.minecraft.world.level.biome;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class MultiNoiseBiomeSourceParameterLists {
    public static final ResourceKey<MultiNoiseBiomeSourceParameterList> NETHER = key("nether");
    public static final ResourceKey<MultiNoiseBiomeSourceParameterList> OVERWORLD = key("overworld");

    private MultiNoiseBiomeSourceParameterLists() {
    }

    private static ResourceKey<MultiNoiseBiomeSourceParameterList> key(String path) {
        return ResourceKey.create(ResourceKey.createRegistryKey(
                ResourceLocation.withDefaultNamespace("worldgen/multi_noise_biome_source_parameter_list")),
                ResourceLocation.withDefaultNamespace(path));
    }
}
