/*
 * Serves as a final-density wrapper that uses the input density at and below y 32 and the surface
 * density at and above y 48, with a smoothstep blend between the two. owns reports whether a
 * density function is this wrapper, looking through StarterTerrainDensity inputs and holder
 * references. protectsSurface uses owns to decide whether ground at a given height is shaped
 * purely by the surface density of a level's router.
 */
package com.elneren.megastart.shelter;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.RandomState;

/** Blends the input density into the surface density between y 32 and y 48. */
public record GentleTerrainDensity(DensityFunction input, DensityFunction surface) implements DensityFunction {
    public static final int UNDERGROUND_UNCHANGED_BELOW = 32;
    public static final int SURFACE_SHELL_FROM = 48;
    public static final MapCodec<GentleTerrainDensity> DATA_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            HOLDER_HELPER_CODEC.fieldOf("input").forGetter(GentleTerrainDensity::input),
            HOLDER_HELPER_CODEC.fieldOf("surface").forGetter(GentleTerrainDensity::surface)
    ).apply(instance, GentleTerrainDensity::new));
    private static final KeyDispatchDataCodec<GentleTerrainDensity> CODEC = KeyDispatchDataCodec.of(DATA_CODEC);

    @Override public double compute(FunctionContext context) {
        // At the two ends, only one of the two functions is evaluated.
        if (context.blockY() <= UNDERGROUND_UNCHANGED_BELOW) return input.compute(context);
        if (context.blockY() >= SURFACE_SHELL_FROM) return surface.compute(context);
        // Example: y 40 gives (40 - 32)/16 = 0.5, and smoothstep leaves it at 0.5, an even mix; y
        // 36 gives 0.25, which becomes 0.15625.
        double value = (context.blockY() - UNDERGROUND_UNCHANGED_BELOW)
                / (double) (SURFACE_SHELL_FROM - UNDERGROUND_UNCHANGED_BELOW);
        value = value * value * (3.0 - 2.0 * value);
        return (1.0 - value) * input.compute(context) + value * surface.compute(context);
    }

    @Override public void fillArray(double[] values, ContextProvider provider) { provider.fillAllDirectly(values, this); }
    @Override
    public DensityFunction mapAll(Visitor visitor) {
        return visitor.apply(new GentleTerrainDensity(input.mapAll(visitor), surface.mapAll(visitor)));
    }
    /**
     * The blend is a weighted average with weights in [0, 1], so it never leaves the combined
     * range of both inputs.
     */
    @Override public double minValue() { return Math.min(input.minValue(), surface.minValue()); }
    @Override public double maxValue() { return Math.max(input.maxValue(), surface.maxValue()); }
    @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return CODEC; }

    /** Whether terrain at this height comes from the surface density of a gentle terrain router. */
    public static boolean protectsSurface(RandomState randomState, int groundY) {
        // Ground below 48 is blended or comes from the input, so it is never reported as
        // protected.
        return groundY >= SURFACE_SHELL_FROM && owns(randomState.router().finalDensity());
    }

    /**
     * Only the three shapes checked here are looked through; any other wrapper type makes this
     * return false.
     */
    public static boolean owns(DensityFunction function) {
        if (function instanceof GentleTerrainDensity) return true;
        if (function instanceof StarterTerrainDensity starter) return owns(starter.input());
        if (function instanceof DensityFunctions.HolderHolder holder) return owns(holder.function().value());
        return false;
    }
}
