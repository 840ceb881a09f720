/*
 * Turns the world's continents density into a column sampler that evaluates at y 0 and caches each
 * column in the caller's map, so repeated lookups of the same column compute only once.
 */
package com.elneren.megastart.shelter;

import com.elneren.megacore.world.road.OwnedRoadFeasibility;

import java.util.Map;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Samples the world's continents density at y = 0, caching each column's value in the given map.
 */
final class StarterRoadContinentalness {
    private StarterRoadContinentalness() {}

    static OwnedRoadFeasibility.ContinentalnessSampler sampler(RandomState randomState,
            Map<Long, Double> cache) {
        DensityFunction continents = randomState.router().continents();
        // The key packs x into the high 32 bits and z, masked to unsigned, into the low 32, giving
        // each column its own long.
        return (blockX, blockZ) -> cache.computeIfAbsent(
                (((long) blockX) << 32) ^ (blockZ & 0xffffffffL),
                ignored -> continents.compute(new DensityFunction.SinglePointContext(blockX, 0, blockZ)));
    }
}
