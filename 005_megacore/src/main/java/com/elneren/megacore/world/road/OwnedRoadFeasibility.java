/*
 * Samples continentalness on a grid laid out around an origin: its columns run along the tangent
 * and its rows run along the road direction. It then floods over the land cells from the center
 * and reports whether the flood reached either end of the center row. spawnFrontage is the only
 * preset profile.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayDeque;

/// Measures whether one interest point has roadable continental land in front of
/// it. This is a source-grid topology test, not a full route solve.
public final class OwnedRoadFeasibility {
	/// Lowest continentalness treated as land.
	private static final double SPAWN_LAND_MINIMUM = -0.08;
	/**
	 * Step 24, half length 440 and detour 168 give a radius of 19 columns and 7 rows, so the grid
	 * is 39 by 15, or 585 samples.
	 */
	private static final Profile SPAWN_FRONTAGE = new Profile(
			SPAWN_LAND_MINIMUM,
			24,
			440,
			168);

	private OwnedRoadFeasibility() {
	}

	public static Profile spawnFrontage() {
		return SPAWN_FRONTAGE;
	}

	@FunctionalInterface
	public interface ContinentalnessSampler {
		double sample(int blockX, int blockZ);
	}

	public static final class Profile {
		private final double minimumContinentalness;
		private final int gridStepBlocks;
		private final int frontageHalfLengthBlocks;
		private final int frontageDetourBlocks;

		private Profile(
				final double minimumContinentalness,
				final int gridStepBlocks,
				final int frontageHalfLengthBlocks,
				final int frontageDetourBlocks) {
			if (!Double.isFinite(minimumContinentalness)) {
				throw new IllegalArgumentException("Road continentalness boundary must be finite");
			}
			// A positive half length keeps the column radius at 1 or more, which is needed for the
			// division in assess; a detour of at least one step keeps at least one row on each
			// side.
			if (gridStepBlocks <= 0
					|| frontageHalfLengthBlocks <= 0
					|| frontageDetourBlocks < gridStepBlocks) {
				throw new IllegalArgumentException("Road feasibility dimensions must be positive");
			}
			this.minimumContinentalness = minimumContinentalness;
			this.gridStepBlocks = gridStepBlocks;
			this.frontageHalfLengthBlocks = frontageHalfLengthBlocks;
			this.frontageDetourBlocks = frontageDetourBlocks;
		}

		public double minimumContinentalness() {
			return this.minimumContinentalness;
		}

		public int gridStepBlocks() {
			return this.gridStepBlocks;
		}

		public int frontageHalfLengthBlocks() {
			return this.frontageHalfLengthBlocks;
		}

		public int frontageDetourBlocks() {
			return this.frontageDetourBlocks;
		}

		public boolean isTraversableLand(final double continentalness) {
			// NaN and infinite samples never count as land.
			return Double.isFinite(continentalness)
					&& continentalness >= this.minimumContinentalness;
		}

		public int sampleCount() {
			// multiplyExact throws on overflow instead of returning a wrapped count.
			return Math.multiplyExact(this.gridWidth(), this.gridHeight());
		}

		public Assessment assess(
				final ContinentalnessSampler sampler,
				final int originX,
				final int originZ,
				double directionX,
				double directionZ) {
			if (sampler == null) {
				throw new IllegalArgumentException("Road continentalness sampler is required");
			}
			final double directionLength = Math.hypot(directionX, directionZ);
			if (!Double.isFinite(directionLength) || directionLength < 1.0E-6) {
				throw new IllegalArgumentException("Road direction must be finite and non-zero");
			}
			directionX /= directionLength;
			directionZ /= directionLength;
			// The tangent is the direction turned 90 degrees; for example, direction (0, 1) gives
			// tangent (-1, 0).
			final double tangentX = -directionZ;
			final double tangentZ = directionX;
			final int radiusX = this.gridRadiusX();
			final int radiusZ = this.gridRadiusZ();
			final int width = this.gridWidth();
			final int height = this.gridHeight();
			final boolean[] allowed = new boolean[width * height];
			for (int gridZ = 0; gridZ < height; ++gridZ) {
				final double localZ = (gridZ - radiusZ) * this.gridStepBlocks;
				for (int gridX = 0; gridX < width; ++gridX) {
					// Columns are spaced half length / radius apart, not one grid step, so the
					// outer columns sit exactly at -440 and +440 along the tangent (about 23.16
					// blocks apart).
					final double localX = (gridX - radiusX)
							* ((double) this.frontageHalfLengthBlocks / radiusX);
					// Each position is rounded to the nearest block before it is sampled.
					final int blockX = (int) Math.round(
							originX + tangentX * localX + directionX * localZ);
					final int blockZ = (int) Math.round(
							originZ + tangentZ * localX + directionZ * localZ);
					allowed[index(gridX, gridZ, width)] = this.isTraversableLand(
							sampler.sample(blockX, blockZ));
				}
			}

			final int startX = radiusX;
			final int startZ = radiusZ;
			final int start = index(startX, startZ, width);
			if (!allowed[start]) {
				// If the origin sample is not land, both sides are reported as unreached and the
				// sample count is 0.
				return new Assessment(false, false, 0);
			}
			// Breadth-first flood over eight-connected land samples. A coordinate
			// is enqueued at most once because reachability is marked before
			// insertion and never cleared.
			final boolean[] reachable = new boolean[allowed.length];
			final ArrayDeque<GridPoint> pending = new ArrayDeque<>();
			reachable[start] = true;
			pending.addLast(new GridPoint(startX, startZ));
			int reachableSamples = 0;
			while (!pending.isEmpty()) {
				final GridPoint current = pending.removeFirst();
				// Counted when dequeued, so reachableSamples equals the size of the connected land
				// region that holds the origin.
				++reachableSamples;
				for (int deltaZ = -1; deltaZ <= 1; ++deltaZ) {
					for (int deltaX = -1; deltaX <= 1; ++deltaX) {
						if (deltaX == 0 && deltaZ == 0) {
							continue;
						}
						final int nextX = current.x() + deltaX;
						final int nextZ = current.z() + deltaZ;
						if (nextX < 0 || nextX >= width
								|| nextZ < 0 || nextZ >= height) {
							continue;
						}
						final int next = index(nextX, nextZ, width);
						if (!reachable[next] && allowed[next]) {
							reachable[next] = true;
							pending.addLast(new GridPoint(nextX, nextZ));
						}
					}
				}
			}
			// Column 0 is the end toward the negative tangent and the last column is the positive
			// end; diagonal steps can reach them too.
			return new Assessment(
					reachable[index(0, startZ, width)],
					reachable[index(width - 1, startZ, width)],
					reachableSamples);
		}

		private int gridRadiusX() {
			return ceilDiv(this.frontageHalfLengthBlocks, this.gridStepBlocks);
		}

		private int gridRadiusZ() {
			return ceilDiv(this.frontageDetourBlocks, this.gridStepBlocks);
		}

		private int gridWidth() {
			return this.gridRadiusX() * 2 + 1;
		}

		private int gridHeight() {
			return this.gridRadiusZ() * 2 + 1;
		}
	}

	public record Assessment(
			boolean negativeFrontageConnected,
			boolean positiveFrontageConnected,
			int reachableSamples) {
		public int connectionRank() {
			// Ranges from 0 to 2: one for each frontage end the flood reached.
			return (this.negativeFrontageConnected ? 1 : 0)
					+ (this.positiveFrontageConnected ? 1 : 0);
		}
	}

	private static int ceilDiv(final int value, final int divisor) {
		// Rounds up for positive operands; for example, 440 and 24 give 463 / 24 = 19.
		return (value + divisor - 1) / divisor;
	}

	private static int index(final int x, final int z, final int width) {
		// Row-major layout: each row of width cells is stored one after another.
		return z * width + x;
	}

	private record GridPoint(int x, int z) {
	}
}
