/*
 * Short-circuits the carver stage for any chunk whose position StarterSpawnRegion.controls
 * reports, returning the chunk uncarved. Other chunks fall through to vanilla carving.
 * OffshoreIslandGenerationMixin hooks the head of the same method for island chunks, and either
 * hook alone is enough to skip carving.
 */
package com.elneren.megastart.mixin;

import com.elneren.megastart.shelter.StarterSpawnRegion;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips carvers in chunks controlled by the configured starter spawn region.
 */
@Mixin(ChunkStatusTasks.class)
abstract class StarterRegionChunkStatusMixin {
	@Inject(method = "generateCarvers", at = @At("HEAD"), cancellable = true)
	private static void megastart$protectConfiguredStarterRegion(
		WorldGenContext context,
		ChunkStep step,
		StaticCache2D<GenerationChunkHolder> neighbors,
		ChunkAccess chunk,
		CallbackInfoReturnable<CompletableFuture<ChunkAccess>> callback
	) {
		// An already completed future holding the unchanged chunk satisfies the stage's return
		// type while doing no carving work.
		if (StarterSpawnRegion.controls(context.level(), chunk.getPos())) callback.setReturnValue(CompletableFuture.completedFuture(chunk));
	}
}
