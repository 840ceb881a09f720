/*
 * Enumerates the markers an NPC can show. Each has a network id, main-story and turn-in flags, a
 * service flag, map visibility, and an optional cell in the action icon atlas. The constructor
 * requires column and row to be both set or both -1, and requires NONE (network id 0) to have no
 * visual source while every other marker has exactly one: a service flag or an atlas cell.
 * fromNetworkId maps unknown ids to NONE.
 */
package com.elneren.megacore.npc;

/** Quest and service markers shown for NPCs. */
public enum NpcQuestMarker {
    // Network ids identify markers on the wire; keep existing values unchanged.
    NONE(0, false, false, false, false, -1, -1),
    MAIN_AVAILABLE(1, true, false, false, true, 0, 0),
    MAIN_TURN_IN(2, true, true, false, true, 1, 0),
    SIDE_AVAILABLE(3, false, false, false, true, 0, 1),
    SIDE_TURN_IN(4, false, true, false, true, 1, 1),
    /**
     * MERCHANT has no atlas cell, so its single visual source is the service flag.
     */
    MERCHANT(8, false, false, true, true, -1, -1);

    /**
     * These aliases are the same constants as the side markers, so == comparisons with them still
     * work.
     */
    @Deprecated(forRemoval = false)
    public static final NpcQuestMarker AVAILABLE = SIDE_AVAILABLE;
    @Deprecated(forRemoval = false)
    public static final NpcQuestMarker TURN_IN = SIDE_TURN_IN;

    private final int networkId;
    private final boolean mainStory;
    private final boolean turnIn;
    private final boolean serviceMarker;
    private final boolean mapVisible;
    private final int actionAtlasColumn;
    private final int actionAtlasRow;

    NpcQuestMarker(int networkId, boolean mainStory, boolean turnIn,
            boolean serviceMarker, boolean mapVisible, int actionAtlasColumn,
            int actionAtlasRow) {
        this.networkId = networkId;
        this.mainStory = mainStory;
        this.turnIn = turnIn;
        this.serviceMarker = serviceMarker;
        this.mapVisible = mapVisible;
        // Worked check: MAIN_TURN_IN has column 1 and row 0, so it has a cell, its service flag is
        // false, the count is 1 and its id is not 0, so it passes; NONE has -1 and -1 and no
        // service flag, so its count of 0 matches id 0.
        boolean hasActionAtlasCell = actionAtlasColumn >= 0 && actionAtlasRow >= 0;
        int visualSourceCount = (serviceMarker ? 1 : 0)
                + (hasActionAtlasCell ? 1 : 0);
        boolean consistentCoordinates = (actionAtlasColumn >= 0) == (actionAtlasRow >= 0);
        boolean consistentVisualSource = networkId == 0
                ? visualSourceCount == 0 : visualSourceCount == 1;
        if (!consistentCoordinates || !consistentVisualSource) {
            throw new IllegalArgumentException(
                    "NPC marker visual source does not match its semantics");
        }
        this.actionAtlasColumn = actionAtlasColumn;
        this.actionAtlasRow = actionAtlasRow;
    }

    public int networkId() {
        return networkId;
    }

    public boolean isMainStory() {
        return mainStory;
    }

    public boolean isTurnIn() {
        return turnIn;
    }

    /** True only for merchant service markers, never for quest offers. */
    public boolean isServiceMarker() {
        return serviceMarker;
    }

    /** Offers, turn-ins, and services may be shown on the in-game map. */
    public boolean isMapVisible() {
        return mapVisible;
    }

    /** True for offer and turn-in markers, which have a cell in the action icon atlas. */
    public boolean usesActionIconAtlas() {
        return actionAtlasColumn >= 0;
    }

    public int actionAtlasColumn() {
        // Both atlas accessors throw for NONE and MERCHANT, so callers should test
        // usesActionIconAtlas first.
        if (!usesActionIconAtlas()) {
            throw new IllegalStateException(
                    name() + " is not an offer or turn-in marker");
        }
        return actionAtlasColumn;
    }

    public int actionAtlasRow() {
        if (!usesActionIconAtlas()) {
            throw new IllegalStateException(
                    name() + " is not an offer or turn-in marker");
        }
        return actionAtlasRow;
    }

    public static NpcQuestMarker fromNetworkId(int id) {
        for (NpcQuestMarker marker : values()) {
            if (marker.networkId == id) {
                return marker;
            }
        }
        // Unknown ids decode to NONE instead of failing.
        return NONE;
    }
}
