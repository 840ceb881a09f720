// Stand-in for Minecraft's RandomState: the seeded noise router and climate sampler of a level.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public class RandomState {
    private NoiseRouter router;
    private Climate.Sampler sampler;
    private RandomState(NoiseRouter router, Climate.Sampler sampler) {
        this.router = router;
        this.sampler = sampler;
    }

    /** The settings' router, with the climate sampler read from its climate functions. */
    public static RandomState create(NoiseGeneratorSettings settings) {
        NoiseRouter router = settings.noiseRouter();
        return new RandomState(router, new Climate.Sampler(router.temperature(), router.vegetation(),
                router.continents(), router.erosion(), router.depth(), router.ridges(), settings.spawnTarget()));
    }

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
