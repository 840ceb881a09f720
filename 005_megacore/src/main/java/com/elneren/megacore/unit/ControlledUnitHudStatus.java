/*
 * Pairs each of four HUD statuses with a fixed integer id for network transfer; decoding scans
 * every value and falls back to ACTIVE for an unmatched id.
 */
package com.elneren.megacore.unit;

public enum ControlledUnitHudStatus {
    ACTIVE(0),
    PROTECTED(1),
    RECOVERING(2),
    UNAVAILABLE(3);

    private final int networkId;

    ControlledUnitHudStatus(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    public static ControlledUnitHudStatus byNetworkId(int networkId) {
        for (ControlledUnitHudStatus status : values()) {
            if (status.networkId == networkId) {
                return status;
            }
        }
        return ACTIVE;
    }
}
