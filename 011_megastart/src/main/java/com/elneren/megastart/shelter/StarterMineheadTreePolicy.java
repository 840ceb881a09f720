package com.elneren.megastart.shelter;

/**
 * Circular exclusion test for tree roots, by block offset from the exclusion centre.
 */
final class StarterMineheadTreePolicy {
    static final int TREE_ROOT_EXCLUSION_RADIUS = 10;

    private static final int TREE_ROOT_EXCLUSION_RADIUS_SQUARED =
            TREE_ROOT_EXCLUSION_RADIUS * TREE_ROOT_EXCLUSION_RADIUS;

    private StarterMineheadTreePolicy() {}

    static boolean excludesRootOffset(int offsetX, int offsetZ) {
        long distanceSquared = (long) offsetX * offsetX + (long) offsetZ * offsetZ;
        // The boundary is inclusive, and long arithmetic prevents overflow. Example: offset (6, 8)
        // gives 100 and is excluded.
        return distanceSquared <= TREE_ROOT_EXCLUSION_RADIUS_SQUARED;
    }
}
