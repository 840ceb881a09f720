/*
 * Derives the whole well layout from one center: chamber and passage bounds, the passage's rising
 * floor, and the entrance and approach 15 blocks up at the passage end.
 */
package com.elneren.megamalum;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public record WellGeometry(BlockPos center) {
	public WellGeometry {
		center = center.immutable();
	}

	/**
	 * Center sits 14 below the surface floor at the chunk middle, so surface floor 70 gives center
	 * y 56 and entrance y 71.
	 */
	public static WellGeometry at(ChunkPos chunk, int surfaceFloor) {
		return new WellGeometry(new BlockPos(chunk.getMiddleBlockX(), surfaceFloor - 14, chunk.getMiddleBlockZ()));
	}

	public BlockPos entrance() {
		return center.offset(0, 15, 25);
	}

	public BlockPos approach() {
		return center.offset(0, 15, 30);
	}

	public BlockPos conduit() {
		return center.below(2);
	}

	public BoundingBox bounds() {
		return new BoundingBox(center.getX() - 7, center.getY() - 12, center.getZ() - 7,
				center.getX() + 7, center.getY() + 19, center.getZ() + 27);
	}

	/**
	 * Floor rises one per block from z 10 to 24: z 15 gives center plus 5, anything below 10 gives
	 * plus 0, beyond 24 plus 14.
	 */
	public int passageFloor(int relativeZ) {
		return center.getY() + Math.clamp(relativeZ - 10, 0, 14);
	}

	/**
	 * True when the ±6 by ±2 area around the center lies in one chunk.
	 */
	public boolean nativeFitsChunk() {
		ChunkPos chunk = new ChunkPos(center);
		return new ChunkPos(center.offset(-6, 0, -2)).equals(chunk)
				&& new ChunkPos(center.offset(6, 0, 2)).equals(chunk);
	}
}
