/*
 * Maps the persisted lifecycle read after a failed commit to a disposition: PREPARING fails
 * preparation, COMMITTED accepts the commit, and any other value, including null, propagates the
 * failure.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.location.LocationLifecycle;

final class PlacementCommitFailurePolicy {
    private PlacementCommitFailurePolicy() {
    }

    static Disposition resolve(LocationLifecycle persistedLifecycle) {
        if (persistedLifecycle == LocationLifecycle.PREPARING) {
            return Disposition.FAIL_PREPARING;
        }
        if (persistedLifecycle == LocationLifecycle.COMMITTED) {
            return Disposition.ACCEPT_COMMITTED;
        }
        return Disposition.PROPAGATE;
    }

    enum Disposition {
        FAIL_PREPARING,
        ACCEPT_COMMITTED,
        PROPAGATE
    }
}
