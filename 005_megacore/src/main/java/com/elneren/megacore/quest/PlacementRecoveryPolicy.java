/*
 * Counts one more safe failure, treating negatives as zero and capping at MAX_SAFE_FAILURES; e.g.
 * 5 gives 3.
 */
package com.elneren.megacore.quest;

final class PlacementRecoveryPolicy {
    static final int MAX_SAFE_FAILURES = 3;

    private PlacementRecoveryPolicy() {
    }

    static int afterSafeFailure(int previousFailures) {
        return Math.min(MAX_SAFE_FAILURES, Math.max(0, previousFailures) + 1);
    }
}
