/*
 * Makes the carver generation task return at once for chunks in the overworld dimension. It
 * returns an already completed future holding the unchanged chunk, so nothing is carved there,
 * while other dimensions run the original task.
 */
package com.elneren.megacore.mixin;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Skips the natural carver step for overworld chunks. */
@Mixin(ChunkStatusTasks.class)
abstract class AuthoredUndergroundCarverMixin {
	@Inject(method = "generateCarvers", at = @At("HEAD"), cancellable = true)
	private static void megacore$disableNaturalOverworldCarvers(
		WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk,
		CallbackInfoReturnable<CompletableFuture<ChunkAccess>> callback
	) {
		// The test uses the level's dimension key rather than the generator settings. Any chunk
		// generated for the overworld level is skipped, whatever terrain preset it uses.
		if (Level.OVERWORLD.equals(context.level().dimension()))
			callback.setReturnValue(CompletableFuture.completedFuture(chunk));
	}
}
