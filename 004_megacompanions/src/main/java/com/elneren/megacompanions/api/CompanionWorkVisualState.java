/*
 * Work visual states with fixed integer network ids; byNetworkId maps an unknown id to IDLE rather
 * than failing.
 */
package com.elneren.megacompanions.api;

public enum CompanionWorkVisualState {
    IDLE(0),
    MOVING(1),
    WORKING(2),
    BLOCKED(3);

    /**
     * Explicit ids keep the encoding stable even if constants are reordered.
     */
    private final int networkId;

    CompanionWorkVisualState(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() { return networkId; }

    public static CompanionWorkVisualState byNetworkId(int networkId) {
        for (CompanionWorkVisualState state : values()) {
            if (state.networkId == networkId) return state;
        }
        return IDLE;
    }
}
