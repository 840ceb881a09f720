/*
 * Works out a conservative budget for finalizing a Soul Forge entrance. It grows the structure's
 * bounding box to cover the new entrance corridor and, when given, the previous one, and adds
 * fixed write and route-search costs. With no previous entrance the operations total 898 + 1026 +
 * 20,000 × 2 = 41,924. A previous entrance adds another 1026, giving 42,950. Exact arithmetic
 * throws ArithmeticException instead of wrapping on overflow.
 */
package com.elneren.megacataclysm.quest;

final class SoulForgeFinalizationBudget {
    /**
     * These package-visible constants are the only inputs to the cost figures in plan.
     */
    static final int MAXIMUM_ROUTE_SEARCH_NODES = 20_000;
    static final long ESTIMATED_ROUTE_NODE_BYTES = 128L;
    static final long ENTRY_BUILD_WRITES = 898L;
    static final long ENTRY_CLEANUP_WRITES = 1026L;
    static final int ROUTE_SEARCH_PASSES = 2;

    /**
     * The new corridor box reaches from 2 blocks behind the anchor (against the outward direction)
     * to 19 blocks in front of it. The previous corridor is covered from 1 to 19.
     */
    private static final int MINIMUM_NEW_ENTRY_DISTANCE = -2;
    private static final int MAXIMUM_ENTRY_DISTANCE = 19;
    /**
     * The corridor spans lateral offsets -4 to 4, which is 9 blocks wide, and from 1 below to 6
     * above the anchor's y.
     */
    private static final int ENTRY_HALF_WIDTH = 4;
    private static final int ENTRY_MINIMUM_Y_OFFSET = -1;
    private static final int ENTRY_MAXIMUM_Y_OFFSET = 6;

    private SoulForgeFinalizationBudget() {}

    static Plan plan(
            Envelope structure,
            Point entranceAnchor,
            int entranceOutwardX,
            int entranceOutwardZ,
            Point previousEntranceAnchor,
            int previousEntranceOutwardX,
            int previousEntranceOutwardZ) {
        MutableEnvelope envelope = new MutableEnvelope(structure);
        envelope.includeOrientedEntry(
                entranceAnchor,
                entranceOutwardX,
                entranceOutwardZ,
                MINIMUM_NEW_ENTRY_DISTANCE,
                MAXIMUM_ENTRY_DISTANCE);
        // 898 + 1026 = 1924 block writes for building the new entry and cleaning it up.
        long writes = Math.addExact(ENTRY_BUILD_WRITES, ENTRY_CLEANUP_WRITES);
        if (previousEntranceAnchor != null) {
            // The previous entrance area also has to be cleaned up.
            envelope.includeOrientedEntry(
                    previousEntranceAnchor,
                    previousEntranceOutwardX,
                    previousEntranceOutwardZ,
                    1,
                    MAXIMUM_ENTRY_DISTANCE);
            writes = Math.addExact(writes, ENTRY_CLEANUP_WRITES);
        }
        // The constant is cast to long before multiplying: 20,000 × 2 = 40,000.
        long routeWork = Math.multiplyExact(
                (long) MAXIMUM_ROUTE_SEARCH_NODES,
                ROUTE_SEARCH_PASSES);
        long finalizationOperations = Math.addExact(writes, routeWork);
        // Both operation fields get the same total. Pending bytes are 40,000 × 128 = 5,120,000.
        return new Plan(
                envelope.toEnvelope(),
                finalizationOperations,
                finalizationOperations,
                Math.multiplyExact(routeWork, ESTIMATED_ROUTE_NODE_BYTES));
    }

    record Point(int x, int y, int z) {}

    /**
     * Bounds are inclusive on both ends. Construction throws if any maximum is below its minimum.
     */
    record Envelope(
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ) {
        Envelope {
            if (maxX < minX || maxY < minY || maxZ < minZ) {
                throw new IllegalArgumentException(
                        "Soul Forge finalization envelope is inverted");
            }
        }
    }

    record Plan(
            Envelope envelope,
            long supplementalBlockOperations,
            long maximumAtomicSupplementalBlockOperations,
            long supplementalPendingBytes) {}

    /**
     * A box that can only grow. include widens it to contain each point it is given.
     */
    private static final class MutableEnvelope {
        private int minX;
        private int minY;
        private int minZ;
        private int maxX;
        private int maxY;
        private int maxZ;

        private MutableEnvelope(Envelope bounds) {
            minX = bounds.minX();
            minY = bounds.minY();
            minZ = bounds.minZ();
            maxX = bounds.maxX();
            maxY = bounds.maxY();
            maxZ = bounds.maxZ();
        }

        private void includeOrientedEntry(
                Point anchor,
                int outwardX,
                int outwardZ,
                int minimumDistance,
                int maximumDistance) {
            // Rejects zero and diagonal vectors such as (0,0) or (1,1). Only a single unit step
            // along x or z passes.
            if (Math.abs(outwardX) + Math.abs(outwardZ) != 1) {
                throw new IllegalArgumentException(
                        "Soul Forge entrance direction is not horizontal");
            }
            // Horizontal direction perpendicular to the outward direction.
            int sideX = -outwardZ;
            int sideZ = outwardX;
            // Only the corners are visited, two distances × two lateral offsets × two heights = 8
            // points, because the box is axis-aligned and the corners bound the whole corridor.
            // Example: anchor (0,64,0), outward (1,0), distances -2..19 gives x -2..19, z -4..4
            // and y 63..70.
            for (int distance : new int[]{
                    minimumDistance,
                    maximumDistance
            }) {
                for (int lateral : new int[]{
                        -ENTRY_HALF_WIDTH,
                        ENTRY_HALF_WIDTH
                }) {
                    int x = Math.addExact(anchor.x(), Math.addExact(
                            Math.multiplyExact(outwardX, distance),
                            Math.multiplyExact(sideX, lateral)));
                    int z = Math.addExact(anchor.z(), Math.addExact(
                            Math.multiplyExact(outwardZ, distance),
                            Math.multiplyExact(sideZ, lateral)));
                    include(
                            x,
                            Math.addExact(anchor.y(), ENTRY_MINIMUM_Y_OFFSET),
                            z);
                    include(
                            x,
                            Math.addExact(anchor.y(), ENTRY_MAXIMUM_Y_OFFSET),
                            z);
                }
            }
        }

        private void include(int x, int y, int z) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }

        private Envelope toEnvelope() {
            return new Envelope(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }
}
