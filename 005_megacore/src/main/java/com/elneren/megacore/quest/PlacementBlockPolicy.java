/*
 * Blocks a placement only while it is not ready and at least one of the three failure flags is
 * set, so readiness overrides every failure.
 */
package com.elneren.megacore.quest;

final class PlacementBlockPolicy {
    private PlacementBlockPolicy() {
    }

    static boolean blocked(
            boolean ready,
            boolean authorityFailed,
            boolean safeFailureTerminal,
            boolean identityFailureTerminal) {
        return !ready
                && (authorityFailed || safeFailureTerminal || identityFailureTerminal);
    }
}
