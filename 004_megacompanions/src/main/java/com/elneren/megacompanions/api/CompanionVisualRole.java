/*
 * Visual roles with fixed integer ids for network transfer; decoding an unknown id falls back to
 * GUARD instead of failing.
 */
package com.elneren.megacompanions.api;

public enum CompanionVisualRole {
    GUARD(0),
    CARRIER(1),
    GARDENER(2),
    FORGE_KEEPER(3),
    GATHERER(4);

    /**
     * Explicit ids keep the encoding stable even if constants are reordered.
     */
    private final int networkId;

    CompanionVisualRole(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() { return networkId; }

    public static CompanionVisualRole byNetworkId(int id) {
        for (CompanionVisualRole value : values()) {
            if (value.networkId == id) return value;
        }
        return GUARD;
    }
}
