/*
 * Work tools with fixed integer network ids; byNetworkId maps an unknown id to DEFAULT rather than
 * failing.
 */
package com.elneren.megacompanions.api;

public enum CompanionWorkTool {
    DEFAULT(0),
    HOE(1),
    HAMMER(2),
    PICKAXE(3),
    AXE(4);

    /**
     * Explicit ids keep the encoding stable even if constants are reordered.
     */
    private final int networkId;

    CompanionWorkTool(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() { return networkId; }

    public static CompanionWorkTool byNetworkId(int networkId) {
        for (CompanionWorkTool tool : values()) {
            if (tool.networkId == networkId) return tool;
        }
        return DEFAULT;
    }
}
