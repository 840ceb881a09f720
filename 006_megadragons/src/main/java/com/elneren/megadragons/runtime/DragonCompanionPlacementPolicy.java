/*
 * Builds the fixed order in which positions around the owner are tried for placing a companion.
 * Candidates go outward ring by ring, and each ring is tried at every vertical offset before
 * moving to the next radius.
 */
package com.elneren.megadragons.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure owner-relative search order: square rings of growing radius, each ring
 * tried at the vertical offsets in order.
 */
final class DragonCompanionPlacementPolicy {
    static final int MIN_RADIUS = 2;
    static final int MAX_RADIUS = 5;
    private static final int[] Y_OFFSETS = {0, 1, -1, 2, -2};

    private DragonCompanionPlacementPolicy() {
    }

    record Offset(int x, int y, int z) {
    }

    static List<Offset> offsets() {
        List<Offset> result = new ArrayList<>();
        // For each radius from 2 to 5 and each of five heights, the loops walk the square's
        // perimeter. The top and bottom rows include the corners, and the side columns skip them,
        // so no cell repeats. A ring of radius r gives 8r cells (16 at radius 2), so the list
        // holds 8·(2+3+4+5)·5 = 560 offsets.
        for (int radius = MIN_RADIUS; radius <= MAX_RADIUS; radius++) {
            for (int yOffset : Y_OFFSETS) {
                for (int x = -radius; x <= radius; x++) {
                    result.add(new Offset(x, yOffset, -radius));
                    result.add(new Offset(x, yOffset, radius));
                }
                for (int z = -radius + 1; z < radius; z++) {
                    result.add(new Offset(-radius, yOffset, z));
                    result.add(new Offset(radius, yOffset, z));
                }
            }
        }
        // Returned as an unmodifiable list.
        return List.copyOf(result);
    }
}
