/*
 * Commits a placement through a Boundary and, when the commit throws, reads the persisted
 * lifecycle to choose the outcome: call failPreparing and rethrow, accept the commit and return
 * normally, or rethrow. release runs afterwards on every path past the null check, and secondary
 * failures are attached to the commit failure as suppressed exceptions.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.location.LocationLifecycle;

import java.util.Objects;

final class PlacementCommitCoordinator {
    private PlacementCommitCoordinator() {
    }

    static void commit(Boundary boundary) {
        Objects.requireNonNull(boundary, "boundary");
        // Holds the exception about to leave the method, so the finally block knows whether a
        // release failure must be thrown or only suppressed.
        RuntimeException pendingFailure = null;
        try {
            boundary.commit();
        } catch (RuntimeException failure) {
            pendingFailure = failure;
            PlacementCommitFailurePolicy.Disposition disposition;
            try {
                disposition = PlacementCommitFailurePolicy.resolve(boundary.persistedLifecycle());
            } catch (RuntimeException reconciliationFailure) {
                failure.addSuppressed(reconciliationFailure);
                throw failure;
            }
            if (disposition == PlacementCommitFailurePolicy.Disposition.FAIL_PREPARING) {
                try {
                    boundary.failPreparing();
                } catch (RuntimeException transitionFailure) {
                    failure.addSuppressed(transitionFailure);
                }
            } else if (disposition == PlacementCommitFailurePolicy.Disposition.ACCEPT_COMMITTED) {
                // Returning from inside catch swallows the commit failure, and clearing
                // pendingFailure first lets a release failure throw on its own.
                pendingFailure = null;
                return;
            }
            throw failure;
        } finally {
            try {
                boundary.release();
            } catch (RuntimeException releaseFailure) {
                if (pendingFailure == null) {
                    throw releaseFailure;
                }
                pendingFailure.addSuppressed(releaseFailure);
            }
        }
    }

    interface Boundary {
        void commit();

        LocationLifecycle persistedLifecycle();

        void failPreparing();

        void release();
    }
}
