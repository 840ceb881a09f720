// Stand-in for Minecraft's NoiseRouter: the density functions that shape terrain and climate.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(
        DensityFunction barrierNoise,
        DensityFunction fluidLevelFloodednessNoise,
        DensityFunction fluidLevelSpreadNoise,
        DensityFunction lavaNoise,
        DensityFunction temperature,
        DensityFunction vegetation,
        DensityFunction continents,
        DensityFunction erosion,
        DensityFunction depth,
        DensityFunction ridges,
        DensityFunction initialDensityWithoutJaggedness,
        DensityFunction finalDensity,
        DensityFunction veinToggle,
        DensityFunction veinRidged,
        DensityFunction veinGap) {
    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(barrierNoise.mapAll(visitor), fluidLevelFloodednessNoise.mapAll(visitor),
                fluidLevelSpreadNoise.mapAll(visitor), lavaNoise.mapAll(visitor), temperature.mapAll(visitor),
                vegetation.mapAll(visitor), continents.mapAll(visitor), erosion.mapAll(visitor), depth.mapAll(visitor),
                ridges.mapAll(visitor), initialDensityWithoutJaggedness.mapAll(visitor), finalDensity.mapAll(visitor),
                veinToggle.mapAll(visitor), veinRidged.mapAll(visitor), veinGap.mapAll(visitor));
    }
}
