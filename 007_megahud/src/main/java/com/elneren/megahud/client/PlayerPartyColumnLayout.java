/*
 * Decides how many controlled-unit and teammate rows fit in the column below the player card. The
 * count-based overloads build arrays of default row heights and pass them to the array version.
 * That version starts from the visible caps and removes rows in a fixed priority until the
 * combined height fits. The result is an Allocation holding the counts, the section heights and
 * the total.
 */
package com.elneren.megahud.client;

import java.util.Arrays;

final class PlayerPartyColumnLayout {
    static final int MAX_VISIBLE_UNITS = 5;
    static final int MAX_VISIBLE_TEAMMATES = 3;
    /**
     * Up to this many units are kept until the last teammate has been removed.
     */
    static final int PRIORITY_UNIT_FLOOR = 2;
    static final int SECTION_GAP = 4;
    static final int UNIT_ROW_HEIGHT = 29;
    static final int PARTY_ROW_HEIGHT = 27;

    private PlayerPartyColumnLayout() {
    }

    static Allocation allocate(
        final int availableHeight,
        final int playerHeight,
        final int unitTotal,
        final int teammateTotal
    ) {
        final int[] rowHeights = new int[Math.max(0, teammateTotal)];
        Arrays.fill(rowHeights, PARTY_ROW_HEIGHT);
        return allocate(availableHeight, playerHeight, unitTotal, rowHeights);
    }

    static Allocation allocate(
        final int availableHeight,
        final int playerHeight,
        final int unitTotal,
        final int[] rowHeights
    ) {
        final int[] unitRows = new int[Math.max(0, unitTotal)];
        Arrays.fill(unitRows, UNIT_ROW_HEIGHT);
        return allocate(availableHeight, playerHeight, unitRows, rowHeights);
    }

    static Allocation allocate(
        final int availableHeight,
        final int playerHeight,
        final int[] unitRows,
        final int[] rowHeights
    ) {
        final int unitTotal = unitRows.length;
        final int teammateTotal = rowHeights.length;
        // Negative totals cannot occur from array lengths, but the clamps keep both counts between
        // zero and their caps.
        int visibleUnits = Math.min(MAX_VISIBLE_UNITS, Math.max(0, unitTotal));
        int visibleTeammates = Math.min(MAX_VISIBLE_TEAMMATES, Math.max(0, teammateTotal));
        int protectedUnits = Math.min(PRIORITY_UNIT_FLOOR, visibleUnits);

        // Shrink until it fits: extra teammates first, then units above the floor, then the rest.
        while (combinedHeight(playerHeight, unitRows, visibleUnits, rowHeights, visibleTeammates) > availableHeight) {
            // Example: with available 200, player 100, four 29-pixel units and three 27-pixel
            // teammates, the start total is 305. Dropping to one teammate gives 251, dropping
            // units to 3 gives 222, and dropping to 2 gives 193, which fits.
            if (visibleTeammates > 1) {
                visibleTeammates--;
            } else if (visibleUnits > protectedUnits) {
                visibleUnits--;
            } else if (visibleTeammates > 0) {
                visibleTeammates--;
            } else if (visibleUnits > 0) {
                visibleUnits--;
                // This keeps protectedUnits no greater than visibleUnits once the floor itself is
                // being cut.
                protectedUnits = Math.min(protectedUnits, visibleUnits);
            } else {
                // This is reached only when both counts are zero; the player card alone then
                // exceeds availableHeight, and totalHeight reports that.
                break;
            }
        }

        final int unitHeight = unitPanelHeight(unitRows, visibleUnits);
        final int partyHeight = partyPanelHeight(rowHeights, visibleTeammates);
        return new Allocation(
            visibleUnits,
            visibleTeammates,
            unitHeight,
            partyHeight,
            combinedHeight(playerHeight, unitRows, visibleUnits, rowHeights, visibleTeammates)
        );
    }

    /**
     * The count-based forms ignore total and multiply the visible count by the default row height.
     */
    static int unitPanelHeight(final int total, final int visible) {
        return visible <= 0 ? 0 : visible * UNIT_ROW_HEIGHT;
    }

    static int unitPanelHeight(final int[] heights, final int visible) {
        int height = 0;
        for (int i = 0; i < Math.min(visible, heights.length); i++) {
            // Each unit row counts at least 19 pixels, and visible counts beyond the array length
            // are ignored.
            height += Math.max(19, heights[i]);
        }
        return height;
    }

    static int partyPanelHeight(final int total, final int visible) {
        return visible <= 0 ? 0 : visible * PARTY_ROW_HEIGHT;
    }

    static int partyPanelHeight(final int[] rowHeights, final int visible) {
        int height = 0;
        for (int i = 0; i < Math.min(visible, rowHeights.length); i++) {
            // A teammate row is never shorter than PARTY_ROW_HEIGHT, even if its reported height
            // is smaller.
            height += Math.max(PARTY_ROW_HEIGHT, rowHeights[i]);
        }
        return height;
    }

    private static int combinedHeight(
        final int playerHeight,
        final int[] unitRows,
        final int visibleUnits,
        final int[] rowHeights,
        final int visibleTeammates
    ) {
        final int unitHeight = unitPanelHeight(unitRows, visibleUnits);
        final int partyHeight = partyPanelHeight(rowHeights, visibleTeammates);
        int height = playerHeight;
        // A gap is added only before a non-empty section, so an empty section costs nothing.
        if (unitHeight > 0) height += SECTION_GAP + unitHeight;
        if (partyHeight > 0) height += SECTION_GAP + partyHeight;
        return height;
    }

    record Allocation(
        int visibleUnits,
        int visibleTeammates,
        int unitHeight,
        int partyHeight,
        int totalHeight
    ) {
    }
}
