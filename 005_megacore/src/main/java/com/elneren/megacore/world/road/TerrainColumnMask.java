/*
 * Holds a set of authored terrain columns and blends them into the surrounding terrain. The
 * constructor checks and deduplicates the columns. It then rasterises each one into a flat grid of
 * samples over a bounding box padded by the blend radius, and each cell keeps the strongest nearby
 * column. Weight, height and density queries all interpolate four grid cells bilinearly, and each
 * cell pulls a baseline value toward its column's limits by the cell's weight. encode and decode
 * turn the columns into a flat int array and back; the blend radius is not stored, so decode must
 * be given the same radius.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/** Immutable authored column map, blended into the surrounding terrain. */
public final class TerrainColumnMask {
    public static final int MIN_HEIGHT = -48;
    public static final int MAX_HEIGHT = 280;
    public static final int MIN_BOTTOM = -60;

    /** A maximum of Integer.MAX_VALUE leaves the column open above its minimum; the bottom is always authored. */
    public record Column(int x, int z, int minimum, int maximum, int bottom) {
        /**
         * Rejects coordinates beyond ±30,000,000, a minimum outside MIN_HEIGHT..MAX_HEIGHT, a
         * maximum below the minimum or above MAX_HEIGHT unless it is Integer.MAX_VALUE, and a
         * bottom outside MIN_BOTTOM..minimum. The coordinate limit also keeps the padded bounds
         * clear of int overflow.
         */
        public Column {
            if (Math.abs((long) x) > 30_000_000 || Math.abs((long) z) > 30_000_000
                    || minimum < MIN_HEIGHT || minimum > MAX_HEIGHT || maximum < minimum
                    || maximum != Integer.MAX_VALUE && maximum > MAX_HEIGHT || bottom < MIN_BOTTOM || bottom > minimum) {
                throw new IllegalArgumentException("Invalid authored terrain column");
            }
        }

        /**
         * A surface column is pinned to one height, since its minimum and maximum are equal.
         */
        public static Column surface(int x, int z, int height, int bottom) {
            return new Column(x, z, height, height, bottom);
        }
    }

    private record Sample(Column column, double weight) {}

    private final List<Column> columns;
    private final Sample[] samples;
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;
    private final int depth;

    public TerrainColumnMask(Collection<Column> input, int blend) {
        if (input.isEmpty() || input.size() > 100_000 || blend < 1 || blend > 16) {
            throw new IllegalArgumentException("Unbounded authored terrain mask");
        }
        // Keyed by packed x and z, so a second column at the same position is rejected; insertion
        // order is kept, so columns() and encode() follow the input order.
        var seeds = new LinkedHashMap<Long, Column>();
        for (var column : input) {
            if (seeds.putIfAbsent(key(column.x, column.z), column) != null) {
                throw new IllegalArgumentException("Duplicate authored terrain column");
            }
        }
        columns = List.copyOf(seeds.values());
        // Padding each side by blend + 1 keeps every cell of a column's blend footprint inside the
        // grid.
        minX = columns.stream().mapToInt(Column::x).min().orElseThrow() - blend - 1;
        minZ = columns.stream().mapToInt(Column::z).min().orElseThrow() - blend - 1;
        maxX = columns.stream().mapToInt(Column::x).max().orElseThrow() + blend + 1;
        maxZ = columns.stream().mapToInt(Column::z).max().orElseThrow() + blend + 1;
        // Multiplied in long so a wide box cannot overflow before the 500,000-cell check.
        if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > 500_000) {
            throw new IllegalArgumentException("Unbounded terrain mask extent");
        }
        depth = maxZ - minZ + 1;
        var expanded = new Sample[(maxX - minX + 1) * depth];
        for (var column : columns) {
            for (int dx = -blend; dx <= blend; dx++) {
                for (int dz = -blend; dz <= blend; dz++) {
                    var weight = 1 - WildernessTerrainPlan.smooth(Math.hypot(dx, dz) / blend);
                    if (weight <= 0) continue;
                    // Cells are stored x-major: with minX 10, minZ 20 and depth 5, cell (12, 23)
                    // sits at index 2 * 5 + 3 = 13.
                    var index = (column.x + dx - minX) * depth + column.z + dz - minZ;
                    var old = expanded[index];
                    // Where footprints overlap, the larger weight wins, and a tie goes to the
                    // column with the higher minimum.
                    if (old == null || weight > old.weight
                            || weight == old.weight && column.minimum > old.column.minimum) {
                        expanded[index] = new Sample(column, weight);
                    }
                }
            }
        }
        samples = expanded;
    }

    public List<Column> columns() { return columns; }
    public LocationSiteSpacing.Area area() { return new LocationSiteSpacing.Area(minX, minZ, maxX, maxZ); }
    public double weight(double x, double z) { return interpolate(0, x, 0, z, 0); }
    /**
     * Floors the point to its cell and reports a surface only where that cell has full weight and
     * a closed maximum.
     */
    public boolean hasSurface(double x, double z) {
        var sample = sample((int) Math.floor(x), (int) Math.floor(z));
        return sample != null && sample.weight == 1 && sample.column.maximum != Integer.MAX_VALUE;
    }

    public double height(double baseline, double x, double z) {
        return interpolate(baseline, x, 0, z, 1);
    }

    public double density(double baseline, double x, double y, double z) {
        return interpolate(baseline, x, y, z, 2);
    }

    /**
     * Outside the padded box the baseline comes back unchanged. With tx 0.25, tz 0.5 and corner
     * values 0, 4, 8 and 12, the result is 1 * 0.5 + 9 * 0.5 = 5.
     */
    private double interpolate(double base, double x, double y, double z, int kind) {
        if (x < minX || x > maxX || z < minZ || z > maxZ) return base;
        int ix = (int) Math.floor(x);
        int iz = (int) Math.floor(z);
        double tx = x - ix;
        double tz = z - iz;
        double a = value(base, ix, y, iz, kind);
        double b = value(base, ix + 1, y, iz, kind);
        double c = value(base, ix, y, iz + 1, kind);
        double d = value(base, ix + 1, y, iz + 1, kind);
        return (a + (b - a) * tx) * (1 - tz) + (c + (d - c) * tx) * tz;
    }

    private double value(double base, int x, double y, int z, int kind) {
        var sample = sample(x, z);
        if (sample == null) return base;
        if (kind == 0) return sample.weight;
        var column = sample.column;
        double weight = sample.weight;
        double target;
        if (kind == 1) {
            // Baseline 70, a surface at 64 and weight 0.5 give 70 + (64 - 70) * 0.5 = 67; an open
            // maximum only lifts terrain that lies below the minimum.
            target = Math.clamp(base, column.minimum, column.maximum);
        } else {
            // Weight is scaled by a smoothed distance above the bottom over four blocks, and the
            // limits ramp over eight blocks. With minimum 64 at y 60, lower is (64.5 - 60) / 8 =
            // 0.5625, so density is raised to at least that; with maximum 64 at y 72, upper is
            // -0.9375.
            weight *= WildernessTerrainPlan.smooth((y - column.bottom) / 4);
            double lower = Math.clamp((column.minimum + .5 - y) / 8, -1, 1);
            double upper = column.maximum == Integer.MAX_VALUE
                    ? 1
                    : Math.clamp((column.maximum + .5 - y) / 8, -1, 1);
            target = Math.clamp(base, lower, upper);
        }
        return base + (target - base) * weight;
    }

    /**
     * Five ints per column in x, z, minimum, maximum, bottom order, which is the order decode
     * reads back.
     */
    public int[] encode() {
        var data = new int[columns.size() * 5];
        int index = 0;
        for (var column : columns) {
            data[index++] = column.x;
            data[index++] = column.z;
            data[index++] = column.minimum;
            data[index++] = column.maximum;
            data[index++] = column.bottom;
        }
        return data;
    }

    private Sample sample(int x, int z) {
        return x < minX || x > maxX || z < minZ || z > maxZ
                ? null : samples[(x - minX) * depth + z - minZ];
    }

    public static TerrainColumnMask decode(int[] data, int blend) {
        // The cap of 500,000 ints equals 100,000 columns, the constructor's own limit.
        if (data.length == 0 || data.length % 5 != 0 || data.length > 500_000) {
            throw new IllegalArgumentException("Invalid saved terrain mask");
        }
        var columns = new ArrayList<Column>();
        for (int index = 0; index < data.length; index += 5) {
            columns.add(new Column(data[index], data[index + 1], data[index + 2],
                    data[index + 3], data[index + 4]));
        }
        return new TerrainColumnMask(columns, blend);
    }

    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }
}
