package com.elneren.megadragons.runtime;

/**
 * Pure HUD decisions. Availability states are disjoint: without an active
 * lineage nothing is shown, and recovery takes precedence over the live entity.
 */
final class DragonCompanionHudPolicy {
    static final int ACTIVE_DRAGON_PRIORITY = 0;

    private DragonCompanionHudPolicy() {
    }

    enum Availability {
        ABSENT,
        LIVE,
        RECOVERING,
        UNAVAILABLE
    }

    /**
     * The checks are ordered so the states stay disjoint: recovery wins even when a live entity is
     * reported.
     */
    static Availability availability(boolean activeLineage, boolean recovering, boolean liveEntity) {
        if (!activeLineage) {
            return Availability.ABSENT;
        }
        if (recovering) {
            return Availability.RECOVERING;
        }
        return liveEntity ? Availability.LIVE : Availability.UNAVAILABLE;
    }

    record BondProgress(int current, int target) {
    }

    /**
     * At the final stage the bar reads a full 20/20. Otherwise the bond is clamped into
     * 0..threshold, so bond 25 against threshold 20 shows 20/20. A negative threshold makes
     * Math.clamp throw.
     */
    static BondProgress bondProgress(boolean hasNextStage, int bond, int nextStageThreshold) {
        int target = hasNextStage ? nextStageThreshold : 20;
        int current = hasNextStage ? bond : target;
        return new BondProgress(Math.clamp(current, 0, target), target);
    }
}
