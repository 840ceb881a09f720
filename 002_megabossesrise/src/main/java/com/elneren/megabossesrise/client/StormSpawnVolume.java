/*
 * Models axis-aligned boxes with inclusive minimum and exclusive maximum corners, used to find
 * fresh space to spawn into when a region moves. outside subtracts a previous box, leaving up to
 * six non-overlapping slabs, and sample then picks one slab with probability proportional to its
 * volume.
 */
package com.elneren.megabossesrise.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An axis-aligned spawn region that can be split into the slabs lying outside
 * a previous region.
 */
public record StormSpawnVolume(double x0, double y0, double z0, double x1, double y1, double z1) {
    /**
     * A cloud box spans 48 blocks horizontally and 12 blocks above and below y; any other box
     * spans 24 blocks, from 4 below to 8 above, e.g. y 100 gives 96 to 108.
     */
    public static StormSpawnVolume around(double x, double y, double z, boolean cloud) {
        double r = cloud ? 24.0 : 12.0;
        return new StormSpawnVolume(x - r, y - (cloud ? 12 : 4), z - r,
                x + r, y + (cloud ? 12 : 8), z + r);
    }

    public boolean contains(double x, double y, double z) {
        return x >= x0 && x < x1 && y >= y0 && y < y1 && z >= z0 && z < z1;
    }

    public double volume() {
        // Negative extents count as zero, so inverted or degenerate boxes have no volume.
        return Math.max(0, x1 - x0) * Math.max(0, y1 - y0) * Math.max(0, z1 - z0);
    }

    public StormSpawnVolume move(double dx, double dy, double dz) {
        return new StormSpawnVolume(x0 + dx, y0 + dy, z0 + dz, x1 + dx, y1 + dy, z1 + dz);
    }

    /** Axis-aligned hole-punched complement of {@code previous}; at most 6 slabs. */
    public List<StormSpawnVolume> outside(StormSpawnVolume previous) {
        if (previous == null) return List.of(this);
        // The a and b values bound the overlap; if any axis is empty there is nothing to cut, and
        // the whole box is returned.
        double ax = Math.max(x0, previous.x0), bx = Math.min(x1, previous.x1);
        double ay = Math.max(y0, previous.y0), by = Math.min(y1, previous.y1);
        double az = Math.max(z0, previous.z0), bz = Math.min(z1, previous.z1);
        if (ax >= bx || ay >= by || az >= bz) return List.of(this);
        var slabs = new ArrayList<StormSpawnVolume>(6);
        // The slabs do not overlap: two full-height slabs on the x sides, then y-side slabs within
        // the overlap's x range, then z-side slabs within its x and y ranges.
        slabs.add(new StormSpawnVolume(x0, y0, z0, ax, y1, z1));
        slabs.add(new StormSpawnVolume(bx, y0, z0, x1, y1, z1));
        slabs.add(new StormSpawnVolume(ax, y0, z0, bx, ay, z1));
        slabs.add(new StormSpawnVolume(ax, by, z0, bx, y1, z1));
        slabs.add(new StormSpawnVolume(ax, ay, z0, bx, by, az));
        slabs.add(new StormSpawnVolume(ax, ay, bz, bx, by, z1));
        // Flat slabs drop out where a face of previous meets or passes this box, so full
        // containment leaves an empty list.
        slabs.removeIf(s -> s.volume() <= 0);
        return slabs;
    }

    public static StormSpawnVolume sample(List<StormSpawnVolume> slabs, Random random) {
        double total = 0;
        for (var slab : slabs) total += slab.volume();
        // Returns null when no slab has volume, including an empty list.
        if (total <= 0) return null;
        double value = random.nextDouble() * total;
        for (var slab : slabs) {
            value -= slab.volume();
            if (value < 0) return slab;
        }
        // Reached only when rounding leaves value at or above zero after the last subtraction.
        return slabs.getLast();
    }
}
