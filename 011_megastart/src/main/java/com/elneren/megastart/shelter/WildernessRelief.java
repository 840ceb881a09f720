/*
 * Computes how far wilderness ground rises away from rivers, from seeded smooth value noise. The
 * rise is scaled by the plan's protection weight and by distance past the river valley. Several
 * noise octaves, one per seed offset, shape it: a domain warp, ridges, broad regional height and
 * fine detail.
 */
package com.elneren.megastart.shelter;

import com.elneren.megacore.world.road.WildernessTerrainPlan;

final class WildernessRelief {
	static final double MAX_RISE = 64.0;

	private WildernessRelief() {
	}

	static double rise(
			WildernessTerrainPlan plan,
			double x,
			double z,
			ConnectedRiverNetwork.Sample river) {
		// Example: bedRadius 4 and valleyWidth 20 give valleyEnd 30.5, so the smoothing input
		// stays at or below zero out to distance 38.5.
		double valleyEnd = river.bedRadius() + 6.5 + river.valleyWidth();
		double riverWeight = WildernessTerrainPlan.smooth((river.distance() - valleyEnd - 8.0) / 44.0);
		if (riverWeight == 0.0) {
			return 0.0;
		}
		double protection = plan.weight(x, z);
		if (protection == 0.0) {
			return 0.0;
		}

		long seed = plan.seed();
		double warpX = 48.0 * noise(seed + 1L, x / 360.0, z / 360.0);
		double warpZ = 48.0 * noise(seed + 2L, x / 360.0, z / 360.0);
		double ridge = 1.0 - Math.abs(noise(seed + 3L, (x + warpX) / 180.0, (z + warpZ) / 180.0));
		double region = (noise(seed + 4L, x / 620.0, z / 620.0) + 1.0) * 0.5;
		double detail = (noise(seed + 5L, x / 72.0, z / 72.0) + 1.0) * 0.5;
		// Ridge, region and detail each stay within 0 to 1. With all three at 1, the factor is 64
		// before protection and river weight, matching MAX_RISE.
		return protection * riverWeight * (20.0 + 44.0 * region) * ridge * ridge * (0.82 + 0.18 * detail);
	}

	/**
	 * Bilinear interpolation of hashed lattice values at the four surrounding integer corners,
	 * eased with a quintic fade curve.
	 */
	static double noise(long seed, double x, double z) {
		int ix = (int) Math.floor(x);
		int iz = (int) Math.floor(z);
		double tx = fade(x - ix);
		double tz = fade(z - iz);
		return lerp(
				tz,
				lerp(tx, value(seed, ix, iz), value(seed, ix + 1, iz)),
				lerp(tx, value(seed, ix, iz + 1), value(seed, ix + 1, iz + 1)));
	}

	private static double value(long seed, int x, int z) {
		// Mixes the seed and coordinates into 64 bits. The top 53 bits then become a double in
		// [-1, 1).
		long n = seed ^ x * 7146057691288625177L ^ z * -7046029254386353131L;
		n = (n ^ n >>> 30) * -4658895280553007687L;
		n = (n ^ n >>> 27) * -7723592293110705685L;
		return ((n ^ n >>> 31) >>> 11) * 0x1.0p-53 * 2.0 - 1.0;
	}

	private static double fade(double t) {
		return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
	}

	private static double lerp(double t, double a, double b) {
		return a + t * (b - a);
	}
}
