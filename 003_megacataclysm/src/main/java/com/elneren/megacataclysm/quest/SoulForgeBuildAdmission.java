/*
 * Pure admission rules for Soul Forge builds: limits on active builds and queued requests, a retry
 * cap, and two small stateful helpers for a preload timeout and a one-call finalization delay.
 * Each check throws IllegalArgumentException on negative counts or out-of-range limits.
 */
package com.elneren.megacataclysm.quest;

final class SoulForgeBuildAdmission {
    private SoulForgeBuildAdmission() {
    }

    /**
     * A requester who already owns a build always passes; for example, with 3 active builds and a
     * maximum of 3, a newcomer is refused but the owner is allowed.
     */
    static boolean canStart(
        int activeBuilds, boolean requesterAlreadyOwnsBuild, int maximumActiveBuilds) {
        if (activeBuilds < 0 || maximumActiveBuilds < 1) {
            throw new IllegalArgumentException("Invalid Soul Forge active-build count");
        }
        return requesterAlreadyOwnsBuild || activeBuilds < maximumActiveBuilds;
    }

    /**
     * The limit is inclusive: with 2 retries, failure counts 0, 1 and 2 may attempt, which is
     * three attempts in total, and 3 may not. With zero retries the first attempt is still
     * allowed.
     */
    static boolean mayAttempt(int previousFailures, int maximumAutomaticRetries) {
        if (previousFailures < 0 || maximumAutomaticRetries < 0) {
            throw new IllegalArgumentException("Invalid Soul Forge retry count");
        }
        return previousFailures <= maximumAutomaticRetries;
    }

    /**
     * Already pending requests pass regardless of the count, so a resubmission is never refused
     * for a full queue.
     */
    static boolean canEnqueue(
        int pendingRequests, boolean alreadyPending, int maximumPendingRequests) {
        if (pendingRequests < 0 || maximumPendingRequests < 1) {
            throw new IllegalArgumentException("Invalid Soul Forge pending-request count");
        }
        return alreadyPending || pendingRequests < maximumPendingRequests;
    }

    /**
     * Measures how long the current preload wait has lasted; it expects calls in rising tick
     * order.
     */
    static final class PreloadDeadline {
        private int observedIssued = -1;
        private int waitingSinceTick = -1;

        boolean timedOut(
            int currentTick, int issuedRequests, boolean waiting, int maximumWaitTicks) {
            if (currentTick < 0 || issuedRequests < 0 || maximumWaitTicks < 1) {
                throw new IllegalArgumentException("Invalid Soul Forge preload deadline state");
            }
            // Leaving the waiting state clears the start tick and records the current count, so
            // the next wait starts fresh.
            if (!waiting) {
                observedIssued = issuedRequests;
                waitingSinceTick = -1;
                return false;
            }
            // Any newly issued request restarts the wait.
            if (issuedRequests != observedIssued || waitingSinceTick < 0) {
                observedIssued = issuedRequests;
                waitingSinceTick = currentTick;
                return false;
            }
            // subtractExact throws on int overflow. For example, a wait that starts at tick 100
            // with a maximum of 20 returns false on ticks 101 to 119 and true from tick 120 on.
            return Math.subtractExact(currentTick, waitingSinceTick) >= maximumWaitTicks;
        }
    }

    /**
     * Returns false on the first call and true on every later one; the flag never resets, so each
     * placement needs a fresh gate.
     */
    static final class FinalizationGate {
        private boolean placementTickDeferred;

        // Defers finalization by one call after placement.
        boolean mayFinalize() {
            if (!placementTickDeferred) {
                placementTickDeferred = true;
                return false;
            }
            return true;
        }
    }
}
