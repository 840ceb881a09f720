/*
 * Maps block coordinates and road segment extents to chunk coordinates with floor division by 16,
 * so negative blocks land in the right chunk.
 */
package com.elneren.megacore.world.road;

import net.minecraft.world.level.ChunkPos;

/// Translates the continuous road plan into the discrete chunks that own it.
final class OwnedRoadChunkCoverage {
	private OwnedRoadChunkCoverage() {
	}

	static ChunkPos chunkAtBlock(final int blockX, final int blockZ) {
		// floorDiv puts block -1 in chunk -1; truncating division would put it in chunk 0.
		return new ChunkPos(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16));
	}

	static ChunkBounds forBlocks(
			final int minimumX,
			final int minimumZ,
			final int maximumX,
			final int maximumZ) {
		if (minimumX > maximumX || minimumZ > maximumZ) {
			throw new IllegalArgumentException("Road block bounds must be ordered");
		}
		return new ChunkBounds(
				Math.floorDiv(minimumX, 16),
				Math.floorDiv(minimumZ, 16),
				Math.floorDiv(maximumX, 16),
				Math.floorDiv(maximumZ, 16));
	}

	static ChunkBounds forSegment(final RoadSegment segment, final double margin) {
		if (margin < 0.0) {
			throw new IllegalArgumentException("Road chunk margin cannot be negative");
		}
		// For example, x from 3.5 to 20.2 with margin 2 gives blocks 1 to 23, which is chunks 0 to
		// 1 inclusive.
		return forBlocks(
				(int) Math.floor(Math.min(segment.from().x(), segment.to().x()) - margin),
				(int) Math.floor(Math.min(segment.from().z(), segment.to().z()) - margin),
				(int) Math.ceil(Math.max(segment.from().x(), segment.to().x()) + margin),
				(int) Math.ceil(Math.max(segment.from().z(), segment.to().z()) + margin));
	}

	/**
	 * All four values are inclusive chunk coordinates.
	 */
	record ChunkBounds(int minimumX, int minimumZ, int maximumX, int maximumZ) {
	}
}
