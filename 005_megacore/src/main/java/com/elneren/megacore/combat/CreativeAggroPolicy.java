/*
 * Pure predicate for keeping a forced Creative-aggro binding: every flag must allow it, the
 * distance must be finite and within 128 blocks, and no Survival player may have priority.
 */
package com.elneren.megacore.combat;

final class CreativeAggroPolicy {
    static final double MAX_DISTANCE = 128.0;
    /**
     * Squared so callers compare directly with distanceToSqr; 128 blocks gives 16384.
     */
    static final double MAX_DISTANCE_SQUARED = MAX_DISTANCE * MAX_DISTANCE;

    private CreativeAggroPolicy() {}

    static boolean shouldHold(boolean enabled, boolean creative, boolean spectator,
                              boolean playerAlive, boolean mobAlive, boolean sameLevel,
                              double distanceSquared, boolean survivalPlayerHasPriority) {
        return enabled && creative && !spectator && playerAlive && mobAlive && sameLevel
                && Double.isFinite(distanceSquared)
                && distanceSquared <= MAX_DISTANCE_SQUARED
                && !survivalPlayerHasPriority;
    }
}
