/*
 * After each NoiseChunk is constructed, replaces its aquifer with the result of
 * RiverSurfaceAquifer.wrap, passing the original aquifer and the chunk's random state. Later fluid
 * decisions made through this noise chunk's aquifer field therefore go through the wrapper, which
 * is handed the vanilla aquifer.
 */
package com.elneren.megastart.mixin;

import com.elneren.megastart.shelter.RiverSurfaceAquifer;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps each noise chunk's aquifer in the river surface aquifer once the
 * chunk has been constructed.
 */
@Mixin(NoiseChunk.class)
public abstract class RiverNoiseChunkMixin {
	@Shadow @Final @Mutable private Aquifer aquifer;

	/**
	 * Injecting at the constructor's return ensures the vanilla aquifer has already been built
	 * before it is wrapped.
	 */
	@Inject(method = "<init>", at = @At("RETURN"))
	private void megastart$riverSurface(
		final int cellWidth,
		final RandomState randomState,
		final int firstNoiseX,
		final int firstNoiseZ,
		final NoiseSettings settings,
		final DensityFunctions.BeardifierOrMarker beardifier,
		final NoiseGeneratorSettings generatorSettings,
		final Aquifer.FluidPicker fluidPicker,
		final Blender blender,
		final CallbackInfo callback
	) {
		aquifer = RiverSurfaceAquifer.wrap(aquifer, randomState);
	}
}
