/*
 * Reroutes how existing entities are counted while NaturalSpawner builds its spawn state, by
 * wrapping three calls: category lookup, the global per-category addTo, and the chunk-local
 * addMob. When a census frame is open, the category goes through SpawnEcology.countedCategory.
 * Each entity is then tallied on the frame as elite, nearby resident, river resident or ordinary,
 * tested in that order. Only ordinary entities also reach vanilla's global count. With no frame,
 * every wrapper just makes the original call.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.elneren.megacore.world.SpawnEcology;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LocalMobCapCalculator;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Keeps elites, nearby and river residents out of ordinary category and chunk-local accounting. */
@Mixin(NaturalSpawner.class)
public abstract class SpawnEcologyAccountingMixin {
	@WrapOperation(
			method = "createState",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getClassification(Z)Lnet/minecraft/world/entity/MobCategory;"))
	private static MobCategory megacore$classify(Entity entity, boolean forCount, Operation<MobCategory> original) {
		// The vanilla category is computed first so it can be returned unchanged when no census is
		// open.
		MobCategory category = original.call(entity, forCount);
		return SpawnEcology.census() == null ? category : SpawnEcology.countedCategory(entity.getType(), category);
	}

	@WrapOperation(
			method = "lambda$createState$2",
			at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/objects/Object2IntOpenHashMap;addTo(Ljava/lang/Object;I)I"))
	private static int megacore$riverGlobal(Object2IntOpenHashMap<MobCategory> counts, Object category, int increment,
			Operation<Integer> original, @Local(argsOnly = true) Entity entity, @Local(argsOnly = true) LevelChunk chunk) {
		SpawnEcology.Frame frame = SpawnEcology.census();
		if (frame != null && SpawnEcology.elite(entity.getType())) {
			frame.countElite(entity);
			// Returning the current count without calling addTo leaves the global map untouched
			// while still giving the caller the value addTo would have reported as the previous
			// count.
			return counts.getInt(category);
		}
		// Elite is tested first, so an elite that is also a nearby resident is tallied once, as
		// elite.
		if (frame != null && frame.nearbyResident(entity)) {
			frame.countNearby(entity);
			return counts.getInt(category);
		}
		if (frame != null && SpawnEcology.resident(entity)) {
			// River residents are tallied against the chunk being scanned rather than per entity.
			frame.countRiver(chunk.getPos());
			return counts.getInt(category);
		}
		// Ordinary entities are tallied on the frame and also added to vanilla's global count
		// below.
		if (frame != null) frame.countOrdinary(entity);
		return original.call(counts, category, increment);
	}

	@WrapOperation(
			method = "lambda$createState$2",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LocalMobCapCalculator;addMob(Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/world/entity/MobCategory;)V"))
	private static void megacore$riverLocal(LocalMobCapCalculator counts, ChunkPos pos, MobCategory category,
			Operation<Void> original, @Local(argsOnly = true) Entity entity) {
		// Only isolated residents are kept out of the per-chunk cap; other residents still count
		// locally even though they were kept out of the global map.
		if (SpawnEcology.census() == null || !SpawnEcology.census().isolatedResident(entity))
			original.call(counts, pos, category);
	}
}
