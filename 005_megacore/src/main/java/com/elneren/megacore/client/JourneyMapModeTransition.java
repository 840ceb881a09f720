/*
 * Debounces map-layer readings into an on/off flag: UNDERGROUND must hold for ENTER_TICKS ticks to
 * switch on, and any other known layer for LEAVE_TICKS to switch off. For example, underground
 * readings from tick 100 switch it on at tick 110. UNKNOWN keeps the flag but restarts the timer
 * at the next known reading.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.map.MapLayer;

final class JourneyMapModeTransition {
    static final int ENTER_TICKS = 10;
    static final int LEAVE_TICKS = 15;

    private boolean active;
    private MapLayer candidate = MapLayer.UNKNOWN;
    private int since;

    boolean update(MapLayer observed, int tick) {
        if (observed == MapLayer.UNKNOWN) {
            candidate = observed;
            return active;
        }
        if (observed != candidate) {
            candidate = observed;
            since = tick;
        }
        boolean next = observed == MapLayer.UNDERGROUND;
        if (next != active && tick - since >= (next ? ENTER_TICKS : LEAVE_TICKS)) {
            active = next;
        }
        return active;
    }

    void reset() {
        active = false;
        candidate = MapLayer.UNKNOWN;
        since = 0;
    }
}
