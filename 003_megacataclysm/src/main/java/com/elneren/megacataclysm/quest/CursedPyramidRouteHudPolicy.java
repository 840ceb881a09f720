/*
 * Turns route state into HUD progress: inside with 0 to routeCount-1 revealed gives a 1-based step
 * (2 of 5 revealed shows 3/5), otherwise empty.
 */
package com.elneren.megacataclysm.quest;

import java.util.Optional;

final class CursedPyramidRouteHudPolicy {
    private CursedPyramidRouteHudPolicy() {
    }

    static Optional<Progress> resolve(boolean inside, int revealedCount, int routeCount) {
        if (!inside || routeCount < 1 || revealedCount < 0 || revealedCount >= routeCount) {
            return Optional.empty();
        }
        return Optional.of(new Progress(revealedCount + 1, routeCount));
    }

    record Progress(int current, int target) {
    }
}
