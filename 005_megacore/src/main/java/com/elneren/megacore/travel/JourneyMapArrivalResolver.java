/*
 * Finds a safe arrival point near a target column through the Terrain interface, so the search
 * never touches the world directly. SURFACE mode checks each column's surface height. NEAR_HEIGHT
 * scans each column outward from the requested height, clamped into the allowed band.
 */
package com.elneren.megacore.travel;

import java.util.Optional;

public final class JourneyMapArrivalResolver {
    public enum Mode { SURFACE, NEAR_HEIGHT }
    private static final int SEARCH_RADIUS = 4;

    public interface Terrain {
        int minY();
        int maxY();
        int surfaceY(int x, int z);
        boolean safe(int x, int y, int z);
    }

    public record Arrival(int x, int y, int z) {}

    private JourneyMapArrivalResolver() {}

    /** Searches square rings of growing radius around the requested column for a safe arrival. */
    public static Optional<Arrival> resolve(Terrain terrain, int x, int requestedY, int z, Mode mode) {
        // Allowed heights run from minY+1 to maxY-2; for example minY -64 and maxY 320 give
        // -63..318.
        int min = terrain.minY() + 1;
        int max = terrain.maxY() - 2;
        if (max < min) {
            return Optional.empty();
        }
        int base = Math.clamp(requestedY, min, max);
        for (int radius = 0; radius <= SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Keeps only cells on the ring's edge: radius 0 is the centre, radius 1 the
                    // eight neighbours, so at most 81 columns are checked.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    int px = x + dx;
                    int pz = z + dz;
                    if (mode == Mode.SURFACE) {
                        int y = terrain.surfaceY(px, pz);
                        if (y >= min && y <= max && terrain.safe(px, y, pz)) {
                            return Optional.of(new Arrival(px, y, pz));
                        }
                    } else {
                        // Tries base, base+1, base-1, base+2 and so on, so upward wins ties; the
                        // distance bound covers the whole band from either side.
                        for (int distance = 0; distance <= Math.max(base - min, max - base); distance++) {
                            int up = base + distance;
                            if (up <= max && terrain.safe(px, up, pz)) {
                                return Optional.of(new Arrival(px, up, pz));
                            }
                            int down = base - distance;
                            if (distance > 0 && down >= min && terrain.safe(px, down, pz)) {
                                return Optional.of(new Arrival(px, down, pz));
                            }
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }
}
