/*
 * Computes a rain strength from 0 to 1 for any horizontal position. The rectangle gives full
 * strength inside it and fades smoothly to zero within `fade` blocks outside it. An optional
 * EasternSea adds rain over open water east of a center point, and the stronger of the two sources
 * wins. When the rectangle is switched off, only the sea contributes.
 */
package com.elneren.megacore.weather;

import com.elneren.megacore.world.road.MainlandBoundary;

import java.util.List;
import java.util.Objects;

/** Rectangular rain influence area with a faded edge and an optional eastern sea. */
public record LocalRainArea(
		int minX,
		int minZ,
		int maxX,
		int maxZ,
		int fade,
		EasternSea sea,
		boolean shipEnabled
) {
	public LocalRainArea(int minX, int minZ, int maxX, int maxZ, int fade) {
		this(minX, minZ, maxX, maxZ, fade, null);
	}

	/**
	 * Leaves the rectangle enabled, so a two-argument-shorter call behaves like the full
	 * constructor with shipEnabled true.
	 */
	public LocalRainArea(int minX, int minZ, int maxX, int maxZ, int fade, EasternSea sea) {
		this(minX, minZ, maxX, maxZ, fade, sea, true);
	}

	public LocalRainArea(int minX, int minZ, int maxX, int maxZ, int fade, EasternSea sea,
			boolean shipEnabled) {
		// An empty or inverted rectangle is rejected, and so is a fade outside 1..256. This keeps
		// the division by fade in strength finite.
		if (maxX <= minX || maxZ <= minZ || fade < 1 || fade > 256) {
			throw new IllegalArgumentException("Invalid local rain area");
		}
		this.minX = minX;
		this.minZ = minZ;
		this.maxX = maxX;
		this.maxZ = maxZ;
		this.fade = fade;
		this.sea = sea;
		this.shipEnabled = shipEnabled;
	}

	/**
	 * Ship rain is disabled here, so the 0..1 rectangle never affects strength and only has to
	 * pass validation.
	 */
	public static LocalRainArea seaOnly(EasternSea sea) {
		return new LocalRainArea(0, 0, 1, 1, 24, Objects.requireNonNull(sea), false);
	}

	public float strength(double x, double z) {
		// dx and dz are each 0 inside the rectangle and otherwise give the distance past the
		// nearest edge. For example, with maxX 100, a point at x=112 gives dx=12; with fade 24
		// that becomes smooth(1 - 12/24) = 0.5.
		double dx = Math.max(0.0, Math.max(this.minX - x, x - this.maxX));
		double dz = Math.max(0.0, Math.max(this.minZ - z, z - this.maxZ));
		float ship = this.shipEnabled
				? (float) smooth(1.0 - Math.hypot(dx, dz) / this.fade)
				: 0.0F;
		return this.sea == null ? ship : Math.max(ship, this.sea.strength(x, z));
	}

	/**
	 * Smoothstep on the clamped value: 0 maps to 0, 1 maps to 1, and 0.5 maps to 0.5, with zero
	 * slope at both ends.
	 */
	private static double smooth(double value) {
		double t = Math.clamp(value, 0.0, 1.0);
		return t * t * (3.0 - 2.0 * t);
	}

	/** Rain over the sea east of the center, starting beyond a fixed distance from the mainland coast. */
	public record EasternSea(List<MainlandBoundary.Point> mainland, double centerX, double centerZ) {
		/**
		 * The coastline is copied so later edits to the caller's list cannot change it. It must
		 * have 3 to 256 points, all finite.
		 */
		public EasternSea {
			mainland = List.copyOf(mainland);
			if (mainland.size() < 3 || mainland.size() > 256
					|| !Double.isFinite(centerX) || !Double.isFinite(centerZ)
					|| mainland.stream().anyMatch(point -> !Double.isFinite(point.x())
							|| !Double.isFinite(point.z()))) {
				throw new IllegalArgumentException("Invalid rain coastline");
			}
		}

		public float strength(double x, double z) {
			// Shore is 0 up to 768 blocks from the mainland as measured by
			// MainlandBoundary.distance, and reaches 1 at 896. Sector is 0 unless x - centerX
			// exceeds |z - centerZ|, which is a 90-degree wedge opening east, and it reaches 1
			// about 362 blocks (256·√2) inside that wedge. Rain needs both factors, because they
			// are multiplied together.
			double shore = smooth((MainlandBoundary.distance(this.mainland, x, z) - 768.0) / 128.0);
			double sector = smooth((x - this.centerX - Math.abs(z - this.centerZ))
					/ (256.0 * Math.sqrt(2.0)));
			return (float) (shore * sector);
		}
	}
}
