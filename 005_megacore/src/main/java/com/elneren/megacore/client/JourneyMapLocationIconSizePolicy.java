/*
 * Gives the size used for location icons on each map surface: 48 on the fullscreen map and 20 on
 * the minimap.
 */
package com.elneren.megacore.client;

import java.util.Objects;

final class JourneyMapLocationIconSizePolicy {
    private static final int FULLSCREEN_SIZE = 48;
    private static final int MINIMAP_SIZE = 20;

    private JourneyMapLocationIconSizePolicy() {
    }

    static int size(Surface surface) {
        // A null surface throws NullPointerException with the message "surface".
        return switch (Objects.requireNonNull(surface, "surface")) {
            case FULLSCREEN -> FULLSCREEN_SIZE;
            case MINIMAP -> MINIMAP_SIZE;
        };
    }

    enum Surface {
        FULLSCREEN,
        MINIMAP
    }
}
