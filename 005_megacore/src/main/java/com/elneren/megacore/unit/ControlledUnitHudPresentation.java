/*
 * HUD presentation styles with fixed integer ids for the network. byNetworkId decodes unknown ids
 * to STANDARD; for example, 7 gives STANDARD.
 */
package com.elneren.megacore.unit;

public enum ControlledUnitHudPresentation {
    STANDARD(0), DRAGON_COMPANION(1);
    private final int networkId;
    ControlledUnitHudPresentation(int networkId) { this.networkId = networkId; }
    public int networkId() { return networkId; }
    public static ControlledUnitHudPresentation byNetworkId(int networkId) {
        for (ControlledUnitHudPresentation value : values()) {
            if (value.networkId == networkId) return value;
        }
        return STANDARD;
    }
}
