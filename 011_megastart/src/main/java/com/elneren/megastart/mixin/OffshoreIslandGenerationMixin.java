/*
 * Hooks three chunk-generation stages so that chunks holding an offshore island are built by
 * OffshoreIslandPlacement and AuthoredIslandDecoration instead of the usual carvers and features.
 * The surface hook calls place for each chunk. The carver and feature hooks ask find whether the
 * chunk holds an island and, if so, complete at once. In island chunks the feature hook first
 * primes heightmaps and runs the authored decoration, so vanilla features never run there.
 */
package com.elneren.megastart.mixin;

import com.elneren.megastart.shelter.AuthoredIslandDecoration;
import com.elneren.megastart.shelter.OffshoreIslandPlacement;

import java.util.EnumSet;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Places offshore islands after surface generation; in island chunks the
 * carvers are skipped and the features are replaced by authored decoration.
 */
@Mixin(ChunkStatusTasks.class)
abstract class OffshoreIslandGenerationMixin {
	/**
	 * Runs as generateSurface returns, after the vanilla surface pass; place itself decides
	 * whether this chunk receives island blocks.
	 */
	@Inject(method = "generateSurface", at = @At("RETURN"))
	private static void megastart$authoredSurface(
		WorldGenContext context,
		ChunkStep step,
		StaticCache2D<GenerationChunkHolder> neighbors,
		ChunkAccess chunk,
		CallbackInfoReturnable<CompletableFuture<ChunkAccess>> callback
	) {
		OffshoreIslandPlacement.place(context.level(), chunk);
	}

	@Inject(method = "generateCarvers", at = @At("HEAD"), cancellable = true)
	private static void megastart$authoredCaves(
		WorldGenContext context,
		ChunkStep step,
		StaticCache2D<GenerationChunkHolder> neighbors,
		ChunkAccess chunk,
		CallbackInfoReturnable<CompletableFuture<ChunkAccess>> callback
	) {
		// A non-null find result marks an island chunk; returning an already completed future with
		// the unchanged chunk skips all carving there.
		if (OffshoreIslandPlacement.find(context.level(), chunk) != null) {
			callback.setReturnValue(CompletableFuture.completedFuture(chunk));
		}
	}

	@Inject(method = "generateFeatures", at = @At("HEAD"), cancellable = true)
	private static void megastart$authoredFeatures(
		WorldGenContext context,
		ChunkStep step,
		StaticCache2D<GenerationChunkHolder> neighbors,
		ChunkAccess chunk,
		CallbackInfoReturnable<CompletableFuture<ChunkAccess>> callback
	) {
		// Non-island chunks fall through to vanilla feature generation.
		if (OffshoreIslandPlacement.find(context.level(), chunk) == null) return;
		// Computes these four heightmaps from the blocks already in the chunk, so height lookups
		// made while decorating reflect the placed island.
		Heightmap.primeHeightmaps(chunk, EnumSet.of(
			Heightmap.Types.MOTION_BLOCKING,
			Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
			Heightmap.Types.OCEAN_FLOOR,
			Heightmap.Types.WORLD_SURFACE
		));
		// A WorldGenRegion built from the step and the neighbor cache lets decoration reach the
		// surrounding chunks the step provides, not only this one.
		AuthoredIslandDecoration.place(new WorldGenRegion(context.level(), neighbors, step, chunk), chunk, context.generator());
		// Completing here cancels vanilla generateFeatures for the island chunk.
		callback.setReturnValue(CompletableFuture.completedFuture(chunk));
	}
}
