package com.elneren.megabic.quest;

/** Pure rules of the authored dungeon build engine, kept free of level access. */
final class AuthoredDungeonBuildPolicy {
    private AuthoredDungeonBuildPolicy() {}

    /** An axis-aligned block box; both corners are inclusive. */
    record IntBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /** Two footprints intersect when they share at least one block on every axis. */
    static boolean footprintsIntersect(IntBox left, IntBox right) {
        return left.minX() <= right.maxX() && right.minX() <= left.maxX()
                && left.minY() <= right.maxY() && right.minY() <= left.maxY()
                && left.minZ() <= right.maxZ() && right.minZ() <= left.maxZ();
    }
}
