package com.elneren.megabic.ogre;

/**
 * Movement decisions for the merchant's road patrol.
 *
 * <p>Beyond the leash distance the merchant walks back to its spawn anchor;
 * otherwise it alternates between the two patrol points. Invalid distance
 * samples are rejected.
 */
final class OgreMerchantRoadMovementPolicy {
    /**
     * Horizontal distance from the spawn anchor beyond which the merchant
     * returns to the anchor.
     */
    static final double LEASH_DISTANCE = 12.0D;

    private OgreMerchantRoadMovementPolicy() {
    }

    /**
     * Decide the next movement target from horizontal distances sampled in the
     * same shared-road coordinate frame.
     */
    static Decision decide(
            double distanceFromAnchor,
            double distanceFromFirst,
            double distanceFromSecond,
            boolean patrolSecond) {
        // NaN, infinite or negative samples throw instead of producing a target.
        if (!finiteDistance(distanceFromAnchor)
                || !finiteDistance(distanceFromFirst)
                || !finiteDistance(distanceFromSecond)) {
            throw new IllegalArgumentException(
                    "Ogre merchant patrol distances must be finite and non-negative");
        }
        // The leash wins over patrol. The current leg is kept, so the patrol resumes the same leg
        // after returning to the anchor.
        if (distanceFromAnchor > LEASH_DISTANCE) {
            return new Decision(Target.ANCHOR, patrolSecond);
        }
        double currentDistance = patrolSecond ? distanceFromSecond : distanceFromFirst;
        // Reaching within 2 blocks of the current point flips the leg. For example, patrolSecond
        // false with distanceFromFirst 1.5 gives target SECOND and patrolSecond true.
        if (currentDistance <= 2.0D) {
            boolean nextSecond = !patrolSecond;
            return new Decision(
                    nextSecond ? Target.SECOND : Target.FIRST,
                    nextSecond);
        }
        return new Decision(patrolSecond ? Target.SECOND : Target.FIRST, patrolSecond);
    }

    private static boolean finiteDistance(double distance) {
        return Double.isFinite(distance) && distance >= 0.0D;
    }

    enum Target {
        ANCHOR,
        FIRST,
        SECOND
    }

    record Decision(Target target, boolean patrolSecond) {
    }
}
