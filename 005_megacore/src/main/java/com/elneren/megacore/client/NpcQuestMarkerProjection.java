/*
 * Sorts each NPC quest marker value by the world layer that draws it: NONE is drawn by no layer,
 * and each other listed marker is drawn overhead.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.npc.NpcQuestMarker;

/**
 * Decides which world layer owns an NPC quest marker.
 */
final class NpcQuestMarkerProjection {
    private NpcQuestMarkerProjection() {
    }

    static WorldOwner worldOwner(NpcQuestMarker marker) {
        // The switch names every constant and has no default, so a new marker value will not
        // compile until it is sorted here.
        return switch (marker) {
            case NONE -> WorldOwner.NONE;
            case MAIN_AVAILABLE, MAIN_TURN_IN,
                    SIDE_AVAILABLE, SIDE_TURN_IN, MERCHANT -> WorldOwner.OVERHEAD;
        };
    }

    static boolean ownsOverhead(NpcQuestMarker marker) {
        return worldOwner(marker) == WorldOwner.OVERHEAD;
    }

    enum WorldOwner {
        NONE,
        OVERHEAD
    }
}
