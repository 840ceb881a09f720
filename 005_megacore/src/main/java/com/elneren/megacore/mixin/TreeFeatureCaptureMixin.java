/*
 * Wraps every ConfiguredFeature.place in a tree provenance capture. The capture begins for the
 * feature and level before placement and is finished with whether placement succeeded; when begin
 * returns null there is nothing to finish.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elneren.megacore.tree.TreeProvenance;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

import org.spongepowered.asm.mixin.Mixin;

/** Opens a provenance capture around the configured feature's place method. */
@Mixin(ConfiguredFeature.class)
abstract class TreeFeatureCaptureMixin {
	@WrapMethod(method = "place")
	private boolean megacore$captureTree(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos,
			Operation<Boolean> original) {
		TreeProvenance.Capture capture = TreeProvenance.begin(((ConfiguredFeature<?, ?>) (Object) this).feature(), level);
		// Starts false so a throwing place still reaches finish, with false.
		boolean success = false;
		try {
			// Assigning inside the return records the result before the finally block runs.
			return success = original.call(level, generator, random, pos);
		} finally {
			if (capture != null) capture.finish(success);
		}
	}
}
