// Stand-in for Minecraft's BiomeSource: the biome at each quart position.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

public abstract class BiomeSource {
    /** The biomes this source can place, collected once on first use. */
    private Supplier<Set<Holder<Biome>>> possibleBiomes = com.google.common.base.Suppliers.memoize(
            () -> collectPossibleBiomes().collect(Collectors.toCollection(LinkedHashSet::new)));

    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.empty();
    }

    public Set<Holder<Biome>> possibleBiomes() {
        return possibleBiomes.get();
    }

    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
