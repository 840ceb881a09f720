/*
 * Post-processes the block state returned by debugPreliminarySurfaceLevel, but only for the three
 * overworld-style noise presets. Air or fluid at least eight blocks below the preliminary surface
 * is replaced with the settings' default block. Solid blocks, and positions closer to or above the
 * surface, keep their original state.
 */
package com.elneren.megacore.mixin;

import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Fills air and fluid deep below the preliminary surface with the default block in overworld terrain. */
@Mixin(NoiseBasedChunkGenerator.class)
abstract class AuthoredUndergroundNoiseMixin {
	/** Minimum depth below the preliminary surface at which voids are filled. */
	private static final int SURFACE_SAFETY_DEPTH = 8;

	@Shadow @Final private Holder<NoiseGeneratorSettings> settings;

	@Inject(method = "debugPreliminarySurfaceLevel", at = @At("RETURN"), cancellable = true)
	private void megacore$sealNaturalOverworldNoiseVoids(
		NoiseChunk chunk, int blockX, int y, int blockZ, BlockState fallback,
		CallbackInfoReturnable<BlockState> callback
	) {
		if (!this.isOverworldTerrain()) return;
		BlockState state = callback.getReturnValue();
		// Only air, or a state that carries fluid, is replaced. A solid block with no fluid
		// returns unchanged.
		if (!state.isAir() && state.getFluidState().isEmpty()) return;
		int surface = chunk.preliminarySurfaceLevel(blockX, blockZ);
		// MAX_VALUE is treated as having no surface and left alone. Otherwise only y values at
		// least 8 below the surface are sealed, e.g. a surface at 64 seals y 56 and lower.
		if (surface == Integer.MAX_VALUE || y > surface - SURFACE_SAFETY_DEPTH) return;
		callback.setReturnValue(this.settings.value().defaultBlock());
	}

	/**
	 * Settings are matched by holder key. Custom noise settings outside these three presets are
	 * left untouched, even when the overworld uses them.
	 */
	private boolean isOverworldTerrain() {
		return this.settings.is(NoiseGeneratorSettings.OVERWORLD)
			|| this.settings.is(NoiseGeneratorSettings.LARGE_BIOMES)
			|| this.settings.is(NoiseGeneratorSettings.AMPLIFIED);
	}
}
