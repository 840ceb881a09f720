package com.elneren.megadragons.runtime;

/**
 * Pure rules for dragon bond progress. Dragons grow in two owned stages with
 * the same target. Only growing dragons earn points, and only while both the
 * owner and the victim are nearby: a managed dragon victim earns ten points,
 * a hostile victim one.
 */
final class DragonBondPolicy {
    static final double RADIUS = 32.0D;
    static final int FIRST_STAGE_TARGET = 20;
    /**
     * The adult stage reuses the first target, so changing FIRST_STAGE_TARGET changes both stages.
     */
    static final int ADULT_STAGE_TARGET = FIRST_STAGE_TARGET;

    private DragonBondPolicy() {}

    static boolean withinRadius(double distanceSquared) {
        // NaN, infinite and negative inputs are rejected. The radius is squared: 32 gives 1024.
        return Double.isFinite(distanceSquared)
            && distanceSquared >= 0.0D
            && distanceSquared <= RADIUS * RADIUS;
    }

    static int earned(boolean fullyGrown, boolean ownerNearby, boolean victimNearby,
                      boolean managedDragonVictim, boolean hostileVictim) {
        if (fullyGrown || !ownerNearby || !victimNearby) return 0;
        // If both victim flags are set, the managed-dragon reward of 10 wins.
        return managedDragonVictim ? 10 : hostileVictim ? 1 : 0;
    }

    static int addCapped(int current, int earned, int stageTarget) {
        // A non-positive target adds nothing. Otherwise the total is capped, e.g. current 15,
        // earned 10, target 20 gives 20.
        if (stageTarget <= 0) return Math.max(0, current);
        return Math.min(stageTarget, Math.max(0, current) + Math.max(0, earned));
    }
}
