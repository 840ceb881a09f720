/*
 * Pure checks for whether a companion dragon may fight a target. Every boolean precondition must
 * hold, and three squared distances (companion to owner, owner to target, companion to target)
 * must each fall inside their radius. Also holds the per-target damage cap and the cooldown that
 * the damage cadence uses.
 */
package com.elneren.megadragons.runtime;

/**
 * Pure engagement gates for companion combat. Non-finite or negative
 * distances deny engagement.
 */
final class DragonCompanionCombatPolicy {
    static final double OWNER_ENGAGEMENT_RADIUS = 24.0D;
    static final double COMPANION_ENGAGEMENT_RADIUS = 24.0D;
    static final double MAX_OWNER_DISTANCE = 28.0D;
    static final float MAX_DAMAGE_PER_TARGET = 4.0F;
    static final int DAMAGE_COOLDOWN_TICKS = 20;

    private DragonCompanionCombatPolicy() {
    }

    /**
     * Compares the squared distance with radius squared, so no square root is needed. With radius
     * 24 the limit is 576: a distance of 24.0 passes, while 24.1 (580.81) fails. NaN, infinite and
     * negative inputs return false.
     */
    static boolean withinEngagementRadius(double distanceSquared, double radius) {
        return Double.isFinite(distanceSquared) && distanceSquared >= 0D
                && distanceSquared <= radius * radius;
    }

    static boolean canEngage(
            boolean adult,
            boolean ownerPresent,
            boolean sameLevel,
            boolean targetAlive,
            boolean targetIsPlayer,
            boolean targetFriendly,
            boolean hostileOrManaged,
            double companionToOwnerDistanceSquared,
            double ownerToTargetDistanceSquared,
            double companionToTargetDistanceSquared) {
        // The companion may be up to 28 blocks from its owner and still engage, but both owner and
        // companion must be within 24 blocks of the target. Players and friendly targets are
        // always refused.
        return adult && ownerPresent && sameLevel && targetAlive && !targetIsPlayer && !targetFriendly
                && hostileOrManaged
                && withinEngagementRadius(companionToOwnerDistanceSquared, MAX_OWNER_DISTANCE)
                && withinEngagementRadius(ownerToTargetDistanceSquared, OWNER_ENGAGEMENT_RADIUS)
                && withinEngagementRadius(companionToTargetDistanceSquared, COMPANION_ENGAGEMENT_RADIUS);
    }
}
