/*
 * Turns two lever power readings into the citadel route's stage, starting at the upper lever, then
 * the lower levers, then the boss. `initial` works out a starting stage from the current lever
 * states. `advance` moves forward from the current stage and never goes back, even if levers are
 * turned off again.
 */
package com.elneren.megacataclysm.quest;

/** Lever-driven stage sequence for the Void Citadel route. */
final class VoidCitadelRoutePolicy {

    // ═══════════════════════════════════════════════════════════════════
    //  Constructor
    // ═══════════════════════════════════════════════════════════════════

    private VoidCitadelRoutePolicy() {
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Inner types
    // ═══════════════════════════════════════════════════════════════════

    enum RouteStage {
        UPPER_LEVER,
        LOWER_LEVERS,
        BOSS
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Stage transitions
    // ═══════════════════════════════════════════════════════════════════

    static RouteStage initial(
            boolean upperLeverPowered,
            boolean lowerLeverPowered
    ) {
        // The lower lever wins over the upper one: powered lower means BOSS whatever the upper
        // state is.
        if (lowerLeverPowered) {
            return RouteStage.BOSS;
        }
        return upperLeverPowered
                ? RouteStage.LOWER_LEVERS
                : RouteStage.UPPER_LEVER;
    }

    static RouteStage advance(
            RouteStage current,
            boolean upperLeverPowered,
            boolean lowerLeverPowered
    ) {
        // From UPPER_LEVER both levers are checked, with the lower winning. From LOWER_LEVERS only
        // the lower lever counts, so switching the upper lever off there leaves the stage at
        // LOWER_LEVERS.
        return switch (current) {
            case UPPER_LEVER -> lowerLeverPowered
                    ? RouteStage.BOSS
                    : upperLeverPowered
                            ? RouteStage.LOWER_LEVERS
                            : RouteStage.UPPER_LEVER;
            case LOWER_LEVERS -> lowerLeverPowered
                    ? RouteStage.BOSS
                    : RouteStage.LOWER_LEVERS;
            // BOSS is terminal, so lever changes after it is reached have no effect.
            case BOSS -> RouteStage.BOSS;
        };
    }
}
