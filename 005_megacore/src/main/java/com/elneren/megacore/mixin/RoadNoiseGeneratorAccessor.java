/*
 * Reading through this accessor returns the supplier itself; callers call get() to obtain the
 * Aquifer.FluidPicker that the generator uses.
 */
package com.elneren.megacore.mixin;

import java.util.function.Supplier;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the generator's global fluid picker.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public interface RoadNoiseGeneratorAccessor {
    @Accessor("globalFluidPicker")
    Supplier<Aquifer.FluidPicker> megacore$fluidPicker();
}
