/*
 * Mixin accessor that generates a setter for the biome source's possibleBiomes field, so a
 * different supplier of the biome set can be installed after construction.
 */
package com.elneren.megastart.mixin;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Allows replacing the supplier of a biome source's possible biomes.
 */
@Mixin(BiomeSource.class)
public interface BiomeSourceAccessor {
	@Mutable
	@Accessor("possibleBiomes")
	void megastart$setPossibleBiomes(Supplier<Set<Holder<Biome>>> permittedBiomes);
}
