// Stand-in for Minecraft's PlacedFeature: a configured feature with the modifiers that place it.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<PlacementModifier> placement) {
    /** A placed feature named by id in a data file: a reference by key, bound once the registry holds it. */
    public static final com.mojang.serialization.Codec<Holder<PlacedFeature>> CODEC = net.minecraft.resources.ResourceLocation.CODEC.xmap(
            id -> new Holder.Reference<>(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.PLACED_FEATURE, id), null),
            holder -> holder.unwrapKey().orElseThrow().location());

    public java.util.stream.Stream<ConfiguredFeature<?, ?>> getFeatures() {
        return Stream.of(feature.value());
    }

    /** Places only where the origin's biome allows the feature; every biome here does. */
    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return place(level, generator, random, origin);
    }

    /** Runs the modifiers from the origin and places the feature at every position they yield. */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        PlacementContext context = new PlacementContext(level, generator);
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier modifier : placement) {
            positions = positions.flatMap(pos -> modifier.getPositions(context, random, pos));
        }
        boolean[] placed = {false};
        positions.forEach(pos -> placed[0] |= feature.value().place(level, generator, random, pos));
        return placed[0];
    }
}
