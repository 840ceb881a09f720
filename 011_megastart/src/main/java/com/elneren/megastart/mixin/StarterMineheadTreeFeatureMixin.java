/*
 * Intercepts each configured feature's place call and cancels it when the feature's registry key
 * marks it as a tree and the minehead placement guard suppresses the origin in the server level.
 * Other features, and trees the guard allows, proceed to vanilla placement unchanged.
 */
package com.elneren.megastart.mixin;

import com.elneren.megacore.tree.TreeProvenance;
import com.elneren.megastart.shelter.StarterMineheadTreePlacementGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cancels tree features whose origin the minehead placement guard suppresses.
 */
@Mixin(ConfiguredFeature.class)
abstract class StarterMineheadTreeFeatureMixin {
	@Inject(method = "place", at = @At("HEAD"), cancellable = true)
	private void megastart$keepWholeTreesOutsideMineheadGlade(
		WorldGenLevel level,
		ChunkGenerator chunkGenerator,
		RandomSource random,
		BlockPos origin,
		CallbackInfoReturnable<Boolean> callback
	) {
		// The mixin's code runs inside ConfiguredFeature, so this double cast reaches the
		// instance's own feature.
		Feature<?> feature = ((ConfiguredFeature<?, ?>) (Object) this).feature();
		// The tree check comes first, so the guard is consulted only for tree features; getLevel()
		// hands the guard the server level rather than the generation region.
		if (TreeProvenance.isTreeFeature(BuiltInRegistries.FEATURE.getKey(feature))
			&& StarterMineheadTreePlacementGuard.suppressTree(level.getLevel(), origin)) {
			// Cancelling at the head means none of the tree's blocks are written, so a tree is
			// placed whole by vanilla or not at all.
			callback.setReturnValue(false);
		}
	}
}
