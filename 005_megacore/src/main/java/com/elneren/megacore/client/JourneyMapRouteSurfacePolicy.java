package com.elneren.megacore.client;

import journeymap.api.v2.client.display.Context;

/** Client-only surface relevance for a JourneyMap route group. */
final class JourneyMapRouteSurfacePolicy {
    private JourneyMapRouteSurfacePolicy() {
    }

    /**
     * The minimap follows its own enabled flag alone. Fullscreen follows assisted rendering, and
     * the web map is never used.
     */
    static boolean shouldProject(
            Context.UI context,
            boolean assistedRouteRenderingActive,
            boolean minimapEnabled) {
        return switch (context) {
            case Minimap -> minimapEnabled;
            case Fullscreen -> assistedRouteRenderingActive;
            // Routes are never projected onto the web map.
            case Webmap -> false;
        };
    }
}
