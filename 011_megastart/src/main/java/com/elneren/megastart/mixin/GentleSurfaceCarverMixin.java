/*
 * Cancels a world carver's per-block carve step before any of it runs whenever
 * GentleTerrainDensity reports that the surface at that block's height is protected, so the block
 * is left untouched. The check receives only the context's random state and the block's Y, not X,
 * Z or the carver configuration.
 */
package com.elneren.megastart.mixin;

import com.elneren.megastart.shelter.GentleTerrainDensity;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.carver.CarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.WorldCarver;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips carving a block when the gentle terrain density protects the surface
 * at its height.
 */
@Mixin(WorldCarver.class)
abstract class GentleSurfaceCarverMixin {
	/**
	 * Runs at the head of carveBlock; cancellable is needed so that setReturnValue can end the
	 * method early.
	 */
	@Inject(method = "carveBlock", at = @At("HEAD"), cancellable = true)
	private void megastart$preserveGentleSurface(
		CarvingContext context,
		CarverConfiguration configuration,
		ChunkAccess chunk,
		Function<BlockPos, Holder<Biome>> biomes,
		CarvingMask mask,
		BlockPos.MutableBlockPos position,
		BlockPos.MutableBlockPos exposedPosition,
		Aquifer aquifer,
		MutableBoolean reachedSurface,
		CallbackInfoReturnable<Boolean> callback
	) {
		// Setting false cancels carveBlock for this position, so none of its body runs and the
		// carver gets false as the result.
		if (GentleTerrainDensity.protectsSurface(context.randomState(), position.getY())) callback.setReturnValue(false);
	}
}
