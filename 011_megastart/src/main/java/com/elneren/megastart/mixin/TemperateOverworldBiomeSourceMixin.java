/*
 * Lets a multi-noise biome source name itself as climate owner through ClimateSourceIdentity, and
 * wraps its biome lookup so TemperateOverworldBiomes.resolve gets first say at every quart
 * position. A non-null result replaces the vanilla biome; null runs the original lookup with the
 * same arguments.
 */
package com.elneren.megastart.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elneren.megastart.shelter.ClimateSourceIdentity;
import com.elneren.megastart.shelter.TemperateOverworldBiomes;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Lets the temperate overworld overlay replace a multi-noise source's biome
 * lookup; a null replacement falls through to the original lookup.
 */
@Mixin(MultiNoiseBiomeSource.class)
abstract class TemperateOverworldBiomeSourceMixin implements ClimateSourceIdentity {
	// Exposes this source as the owner of its climate.
	@Unique
	private final MultiNoiseBiomeSource megastart$climateOwner = (MultiNoiseBiomeSource) (Object) this;

	/**
	 * Returns the self-reference stored in the unique field.
	 */
	@Override
	public MultiNoiseBiomeSource megastart$climateOwner() {
		return megastart$climateOwner;
	}

	/**
	 * The exact descriptor limits the wrap to this getNoiseBiome overload. For example, if resolve
	 * returns null at (4, 16, -8), the result is whatever original.call(4, 16, -8, sampler) gives.
	 */
	@WrapMethod(method = "getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;")
	private Holder<Biome> megastart$resolveTemperateOverworldBiome(
		int quartX,
		int quartY,
		int quartZ,
		Climate.Sampler sampler,
		Operation<Holder<Biome>> original
	) {
		// Passing this instance lets resolve distinguish one source from another.
		Holder<Biome> replacement = TemperateOverworldBiomes.resolve(
			(MultiNoiseBiomeSource) (Object) this,
			quartX,
			quartY,
			quartZ,
			sampler
		);
		return replacement != null ? replacement : original.call(quartX, quartY, quartZ, sampler);
	}
}
