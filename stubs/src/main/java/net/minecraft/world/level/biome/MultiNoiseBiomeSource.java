// Stand-in for Minecraft's MultiNoiseBiomeSource: the biome whose climate point lies nearest the sampled climate.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import com.mojang.datafixers.util.Pair;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public class MultiNoiseBiomeSource extends BiomeSource {
    private final List<Pair<Climate.ParameterPoint, Holder<Biome>>> parameters;
    private final Optional<ResourceKey<MultiNoiseBiomeSourceParameterList>> preset;

    public MultiNoiseBiomeSource(List<Pair<Climate.ParameterPoint, Holder<Biome>>> parameters,
            Optional<ResourceKey<MultiNoiseBiomeSourceParameterList>> preset) {
        if (parameters.isEmpty()) throw new IllegalArgumentException("Need at least one biome");
        this.parameters = List.copyOf(parameters);
        this.preset = preset;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return parameters.stream().map(Pair::getSecond).distinct();
    }

    /** True when this source was built from the given preset. */
    public boolean stable(ResourceKey<MultiNoiseBiomeSourceParameterList> key) {
        return preset.isPresent() && preset.get().equals(key);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return getNoiseBiome(sampler.sample(quartX, quartY, quartZ));
    }

    /** The biome of the parameter point nearest the target (squared distance over the six climate axes). */
    public Holder<Biome> getNoiseBiome(Climate.TargetPoint target) {
        // A linear scan over single points, unlike the game, which measures distance to each
        // biome's parameter ranges through a search tree; on a tie the earlier entry is kept.
        Holder<Biome> best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Pair<Climate.ParameterPoint, Holder<Biome>> entry : parameters) {
            Climate.ParameterPoint p = entry.getFirst();
            double d = sq(p.temperature(), target.temperature()) + sq(p.humidity(), target.humidity())
                    + sq(p.continentalness(), target.continentalness()) + sq(p.erosion(), target.erosion())
                    + sq(p.depth(), target.depth()) + sq(p.weirdness(), target.weirdness())
                    + (double) p.offset() * p.offset();
            if (d < bestDistance) {
                bestDistance = d;
                best = entry.getSecond();
            }
        }
        return best;
    }

    private static double sq(float parameter, long target) {
        double d = Climate.quantizeCoord(parameter) - target;
        return d * d;
    }
}
