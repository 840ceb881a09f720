/*
 * Horizontal distance checks that compare squared lengths in long arithmetic, so no square root is
 * needed.
 */
package com.elneren.megacore.quest;

final class QuestLocationDistancePolicy {
    private QuestLocationDistancePolicy() {
    }

    /**
     * A negative minimum counts as zero, and a maximum of zero or less means there is no upper
     * limit. For example, offsets 3 and 4 give 25, which lies inside the range 5..5.
     */
    static boolean isWithinRange(long deltaX, long deltaZ, int minimumDistance, int maximumDistance) {
        long distanceSquared = deltaX * deltaX + deltaZ * deltaZ;
        int normalizedMinimum = Math.max(0, minimumDistance);
        return distanceSquared >= (long) normalizedMinimum * normalizedMinimum
                && (maximumDistance <= 0 || distanceSquared <= (long) maximumDistance * maximumDistance);
    }

    static boolean meetsMinimum(long deltaX, long deltaZ, int minimumDistance) {
        // A minimum of zero or less passes at once.
        if (minimumDistance <= 0) {
            return true;
        }
        long distanceSquared = deltaX * deltaX + deltaZ * deltaZ;
        return distanceSquared >= (long) minimumDistance * minimumDistance;
    }
}
