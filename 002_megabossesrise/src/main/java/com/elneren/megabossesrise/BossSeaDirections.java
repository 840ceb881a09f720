/*
 * Gives each of the four boss islands its own compass direction and checks at class load that no
 * two share one.
 */
package com.elneren.megabossesrise;

import java.util.Set;

import net.minecraft.core.Direction;

/** Non-overlapping directional sectors for the four boss islands. */
final class BossSeaDirections {
    static final Direction YETI = Direction.NORTH;
    static final Direction KRAKEN = Direction.EAST;
    static final Direction SIROK = Direction.SOUTH;
    static final Direction ASHLORD = Direction.WEST;

    static {
        // Set.of already throws IllegalArgumentException on a duplicate, so any overlap fails
        // class initialisation before the size is compared.
        if (Set.of(YETI, KRAKEN, SIROK, ASHLORD).size() != 4)
            throw new IllegalStateException("Overlapping boss sea sectors");
    }

    private BossSeaDirections() {}
}
