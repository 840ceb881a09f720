package com.elneren.megastart.shelter;

import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

/** Exposes the multi-noise source that owns the climate. */
public interface ClimateSourceIdentity {
    /**
     * Returns the multi-noise source that owns the climate.
     */
    MultiNoiseBiomeSource megastart$climateOwner();
}
