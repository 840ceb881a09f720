/*
 * Wraps the chunk cache's call to NaturalSpawner.createState so a census frame is active while
 * vanilla counts entities. For managed levels a new Frame is opened as the census scope, and the
 * entity iterable is wrapped so each entity passes through countWildlife as vanilla consumes it.
 * Afterwards the frame is attached to the returned state, refill delays are charged, and the frame
 * logs the result.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elneren.megacore.world.DaytimeHostilePolicy;
import com.elneren.megacore.world.SpawnEcology;

import java.util.stream.StreamSupport;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LocalMobCapCalculator;
import net.minecraft.world.level.NaturalSpawner;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Opens the census scope around the existing spawn state while the chunk iterable is consumed. */
@Mixin(ServerChunkCache.class)
public abstract class SpawnEcologyCensusMixin {
	@Shadow @Final ServerLevel level;

	@WrapOperation(method = "tickChunks", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/level/NaturalSpawner;createState(ILjava/lang/Iterable;Lnet/minecraft/world/level/NaturalSpawner$ChunkGetter;Lnet/minecraft/world/level/LocalMobCapCalculator;)Lnet/minecraft/world/level/NaturalSpawner$SpawnState;"))
	private NaturalSpawner.SpawnState megacore$census(int chunks, Iterable<Entity> entities,
			NaturalSpawner.ChunkGetter getter, LocalMobCapCalculator players, Operation<NaturalSpawner.SpawnState> original) {
		// Unmanaged levels get a null frame, so no wildlife counting, state attachment or logging
		// happens below.
		SpawnEcology.Frame frame = SpawnEcology.managed(level) ? new SpawnEcology.Frame(level, chunks, players) : null;
		// try-with-resources closes the scope even when createState throws.
		try (DaytimeHostilePolicy.Scope ignored = SpawnEcology.census(frame)) {
			// Counting is lazy: peek fires only as createState walks the iterator, so the wildlife
			// tally covers exactly the entities vanilla iterates, in the same pass.
			Iterable<Entity> counted = frame == null ? entities : () -> StreamSupport.stream(entities.spliterator(), false)
					.peek(frame::countWildlife).iterator();
			NaturalSpawner.SpawnState state = original.call(chunks, counted, getter, players);
			if (frame != null) {
				// The double cast is needed because SpawnEcologyStateMixin makes SpawnState
				// implement SpawnEcology.State. The frame must be attached before
				// applyRefillDelays, which returns early while the state has no frame.
				SpawnEcology.State s = (SpawnEcology.State) (Object) state;
				s.megacore$ecology(frame);
				s.megacore$applyRefillDelays();
				frame.log(state);
			}
			return state;
		}
	}
}
