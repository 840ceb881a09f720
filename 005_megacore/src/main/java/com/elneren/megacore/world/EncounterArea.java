/*
 * Geometry for one player's encounter area. It is a horizontal disc of radius 48 around the
 * player, with positions nearer than 32 excluded when spawning. A position must be on the same
 * layer, surface or cave, as the area, and within 32 blocks vertically for surface or 12 for
 * caves.
 */
package com.elneren.megacore.world;

import net.minecraft.core.BlockPos;

/** One player's encounter ring, either on the surface or in caves. */
public record EncounterArea(BlockPos player, boolean surface) {
	public static final int MIN_SPAWN_DISTANCE = 32;
	public static final int RADIUS = 48;
	public static final int SURFACE_DEPTH = 2;
	public static final int SURFACE_VERTICAL_RANGE = 32;
	public static final int CAVE_VERTICAL_RANGE = 12;

	/**
	 * With surfaceY 64, y 62 counts as surface and y 61 counts as cave.
	 */
	public static boolean surface(int y, int surfaceY) {
		// Positions at most SURFACE_DEPTH blocks below the surface count as surface.
		return y >= surfaceY - SURFACE_DEPTH;
	}

	public boolean contains(BlockPos position, int surfaceY, boolean spawning) {
		return containsLayer(position, surface(position.getY(), surfaceY), spawning);
	}

	public boolean containsLayer(BlockPos position, boolean positionSurface, boolean spawning) {
		// Widening to long keeps the squared distances from overflowing int for far-apart
		// coordinates.
		long dx = (long) position.getX() - player.getX();
		long dz = (long) position.getZ() - player.getZ();
		long horizontal = dx * dx + dz * dz;
		if (horizontal > RADIUS * RADIUS || spawning && horizontal < MIN_SPAWN_DISTANCE * MIN_SPAWN_DISTANCE
			|| positionSurface != surface) return false;
		long dy = (long) position.getY() - player.getY();
		return Math.abs(dy) <= (surface ? SURFACE_VERTICAL_RANGE : CAVE_VERTICAL_RANGE);
	}

	public boolean reaches(int minX, int minZ, int maxX, int maxZ) {
		// Clamping gives the rectangle point closest to the player. For a player at x 0 and a box
		// spanning 40..60 with z inside, the point is at dx 40 and dz 0, so 1600 ≤ 2304 and the
		// area reaches the box.
		int x = Math.clamp(player.getX(), minX, maxX);
		int z = Math.clamp(player.getZ(), minZ, maxZ);
		long dx = (long) x - player.getX();
		long dz = (long) z - player.getZ();
		return dx * dx + dz * dz <= RADIUS * RADIUS;
	}
}
