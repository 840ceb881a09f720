package com.elneren.megacore.world.road;

/// Physical admission requirements for application to real terrain.
final class OwnedRoadConstructionRules {
	/// Deepest cut below the natural surface an alignment may make.
	static final int MAXIMUM_SURFACE_CUT = 2;
	/// Highest fill above the natural surface an alignment may make.
	static final int MAXIMUM_SURFACE_FILL = 5;
	/// Distance between bridge centerline samples.
	static final double BRIDGE_SAMPLE_SPACING = 12.0;
	static final int MINIMUM_BRIDGE_GRID_SPAN = 2;
	static final int MAXIMUM_BRIDGE_GRID_SPAN = 3;
	static final double MAXIMUM_BRIDGE_LENGTH = 72.0;
	static final double MAXIMUM_PHYSICAL_BRIDGE_PROMOTION_LENGTH = 10.0;
	static final double MAXIMUM_BRIDGE_RISE = 3.0;
	static final double MAXIMUM_BRIDGE_GRADE = 0.125;
	static final double MAXIMUM_BRIDGE_DEPTH = 48.0;
	static final double BRIDGE_BANK_PROBE = 2.25;
	static final double BRIDGE_BANK_HEIGHT_TOLERANCE = 2.0;

	private OwnedRoadConstructionRules() {
	}

	/**
	 * Inclusive window from 2 below to 5 above the surface. -2.0 and 5.0 pass, -2.1 and 5.1 fail.
	 */
	static boolean acceptsSurfaceEarthwork(final double targetMinusSurface) {
		return targetMinusSurface >= -MAXIMUM_SURFACE_CUT
				&& targetMinusSurface <= MAXIMUM_SURFACE_FILL;
	}

	/**
	 * Meant only for values rejected above. Anything not below the cut limit, including excess
	 * fill, reports EARTHWORK_EXCEEDED.
	 */
	static OwnedRoadTrace.ReasonCode surfaceRejection(final double targetMinusSurface) {
		return targetMinusSurface < -MAXIMUM_SURFACE_CUT
				? OwnedRoadTrace.ReasonCode.SURFACE_CUT_EXCEEDED
				: OwnedRoadTrace.ReasonCode.EARTHWORK_EXCEEDED;
	}

	/// A bridge may span only empty space or water.
	static boolean acceptsBridgeFluid(final boolean empty, final boolean water) {
		return empty || water;
	}

	/**
	 * Either natural ground or existing road surface is enough.
	 */
	static boolean acceptsExistingRoadBed(
			final boolean naturalGround,
			final boolean roadSurface) {
		return naturalGround || roadSurface;
	}

	/**
	 * Bridge banks use the same cut and fill window as ordinary surface earthwork.
	 */
	static boolean acceptsPhysicalBridgeBankEarthwork(
			final double targetMinusSurface) {
		return acceptsSurfaceEarthwork(targetMinusSurface);
	}
}
