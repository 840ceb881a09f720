// Stand-in for Minecraft's Biome: its precipitation and mob spawn settings.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    public enum Precipitation { NONE, RAIN, SNOW }

    private final Precipitation precipitation;
    private final MobSpawnSettings mobSettings;
    /** No placed features are attached to the stand-in biomes. */
    private final BiomeGenerationSettings generationSettings = BiomeGenerationSettings.EMPTY;

    /** A biome list in data: "#namespace:tag", one biome id or a list of biome ids. */
    public static final com.mojang.serialization.Codec<net.minecraft.core.HolderSet<Biome>> LIST_CODEC =
            com.mojang.serialization.Codec.either(com.mojang.serialization.Codec.STRING,
                    net.minecraft.resources.ResourceLocation.CODEC.listOf()).xmap(
                    either -> either.map(text -> text.startsWith("#") ? tagSet(text)
                            : idSet(java.util.List.of(net.minecraft.resources.ResourceLocation.parse(text))), Biome::idSet),
                    set -> set instanceof net.minecraft.core.HolderSet.Named<Biome> named
                            ? com.mojang.datafixers.util.Either.left("#" + named.key().location())
                            : com.mojang.datafixers.util.Either.right(set.stream()
                                    .map(holder -> holder.unwrapKey().orElseThrow().location()).toList()));

    public Biome(Precipitation precipitation, MobSpawnSettings mobSettings) {
        this.precipitation = precipitation;
        this.mobSettings = mobSettings;
    }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        // The pos is ignored here: the game picks snow or rain from the biome's temperature at
        // that position, while this stub always returns the fixed value.
        return precipitation;
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    private static net.minecraft.core.HolderSet<Biome> tagSet(String text) {
        var tag = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BIOME,
                net.minecraft.resources.ResourceLocation.parse(text.startsWith("#") ? text.substring(1) : text));
        return new net.minecraft.core.HolderSet.Named<>(tag, idSet(java.util.List.copyOf(
                net.minecraft.tags.TagContents.members(tag))).contents());
    }

    private static net.minecraft.core.HolderSet<Biome> idSet(java.util.List<net.minecraft.resources.ResourceLocation> ids) {
        java.util.List<net.minecraft.core.Holder<Biome>> holders = ids.stream()
                .<net.minecraft.core.Holder<Biome>>map(id -> new net.minecraft.core.Holder.Reference<>(
                        net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BIOME, id), null))
                .toList();
        return () -> holders;
    }
}
