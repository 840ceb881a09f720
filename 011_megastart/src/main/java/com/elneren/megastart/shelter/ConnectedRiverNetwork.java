/*
 * Models rivers as a grid of nodes in a u/v frame rotated by a seed-derived angle. Column 0 holds
 * the trunk, each other node drains one column toward it, and trunk nodes drain one row down.
 * sample rotates a world point into that frame and fetches or builds the segments near its tile.
 * It returns the distance to the nearest segment, the water level interpolated there, a
 * noise-based character value and whether that segment is trunk; Sample turns these into a valley
 * profile. All randomness is hashed from the seed and grid indices, so one seed always yields the
 * same network; the tile cache is the only mutable state and is locked on itself.
 */
package com.elneren.megastart.shelter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deterministic river network on a rotated, jittered grid. Segments are built per tile and kept in a small
 * access-ordered cache.
 */
public final class ConnectedRiverNetwork {
    public record Point(double x, double z, double water) {}
    public record Key(int row, int column) {
        /**
         * Example: (5, -3) drains to (5, -2), (5, 2) drains to (5, 1), and (5, 0) drains to (4,
         * 0).
         */
        public Key downstream() {
            return column == 0 ? new Key(row - 1, 0) : new Key(row, column - Integer.signum(column));
        }
    }
    private record Segment(Point a, Point b, boolean trunk) {}
    public record Sample(double distance, double water, double character, boolean trunk) {
        public int waterLevel() { return (int) Math.floor(water); }
        /** Valley width, widest where the character is near zero. */
        public double valleyWidth() { return 38.0 + 58.0 * (1.0 - Math.abs(character)); }
        /** Radius of the submerged bed. */
        public double bedRadius() { return 9.6 + 2.8 * ((character + 1.0) * 0.5); }

        /** Continuous height: sunken bed, a bank rising to 1.5 above the water, then a slope up to the land. */
        public double height(double land) {
            // With character 0, the bed radius is 11.0 and the depth is 7.8, so the center lies at
            // water - 7.8. The three pieces meet without steps because smooth(1) is 1: the bed
            // ends at water - 2.4, and the bank then climbs 3.9 to water + 1.5.
            double inner = bedRadius();
            double depth = 6.6 + 2.4 * ((character + 1.0) * 0.5);
            if (distance < inner) return water - depth + ConnectedRiverNetwork.smooth(distance / inner) * (depth - 2.4);
            if (distance < inner + 6.5) return water - 2.4 + ConnectedRiverNetwork.smooth((distance - inner) / 6.5) * 3.9;
            return water + 1.5 + ConnectedRiverNetwork.smooth((distance - inner - 6.5) / valleyWidth())
                    * (land - water - 1.5);
        }
        /**
         * With character 0, the valley width is 96, so the valley reaches 11 + 6.5 + 72 = 89.5
         * blocks from the river line.
         */
        public boolean valley() { return distance < bedRadius() + 6.5 + valleyWidth() * 0.75; }
    }

    static final int ROW = 1792;
    static final int COLUMN = 1536;
    static final int STEPS = 32;
    static final int CACHE_LIMIT = 128;
    private static final double BASE_WATER = 63.5;
    private static final double TRUNK_DROP = 1.2;
    private static final double TRIBUTARY_RISE = 3.0;
    /** Bounds of the water levels the network can produce. */
    public static final int MIN_WATER_LEVEL = (int) Math.floor(BASE_WATER - TRUNK_DROP);
    public static final int MAX_WATER_LEVEL = (int) Math.floor(BASE_WATER + TRIBUTARY_RISE + TRUNK_DROP);

    private final long seed;
    private final double cos;
    private final double sin;
    /**
     * Access order moves each entry that is read to the end, so the first key is the least
     * recently used one, and that key is evicted in sample.
     */
    private final Map<Key, List<Segment>> tiles = new LinkedHashMap<>(16, 0.75F, true);

    public ConnectedRiverNetwork(long seed) {
        this.seed = seed;
        // unit returns a value in [0, 1), so the angle covers a full turn.
        double angle = unit(seed) * Math.PI * 2.0;
        cos = Math.cos(angle);
        sin = Math.sin(angle);
    }

    public Point node(Key key) {
        int row = key.row();
        int col = key.column();
        // The trunk runs along V in column 0; tributaries run along U toward it.
        double u = col * (double) COLUMN + (unit(hash(row, col, 1)) - 0.5) * (col == 0 ? 500 : 450);
        // The ±160 v offset is hashed from the row alone, so every node in a row shares it.
        // Non-trunk nodes add their own ±150; the u offsets are ±250 for the trunk and ±225
        // otherwise.
        double v = row * (double) ROW + (unit(hash(row, 0, 2)) - 0.5) * 320
                + (col == 0 ? 0 : (unit(hash(row, col, 3)) - 0.5) * 300);
        // Example: node (0, 0) has water 63.5, while water rises with row and with distance from
        // the trunk column toward 66.5 far out.
        double water = BASE_WATER
                + TRUNK_DROP * Math.tanh(row * (double) ROW / 6000.0)
                + TRIBUTARY_RISE * (1.0 - Math.exp(-Math.abs(col) * (double) COLUMN / 5000.0));
        return new Point(u, v, water);
    }

    /**
     * The exact endpoints at t 0 and 1 let consecutive reaches share nodes. The sin² envelope
     * brings the bend to zero at both ends. The bend is added across the flow (u for the trunk, v
     * for tributaries), the along-flow coordinate is eased by smooth(t), and water is linear in t.
     */
    Point reach(Key key, double t) {
        Point a = node(key); Point b = node(key.downstream());
        if (t == 0.0) return a;
        if (t == 1.0) return b;
        double stabilizedEnvelope = Math.sin(Math.PI * t);
        stabilizedEnvelope *= stabilizedEnvelope;
        double bend = stabilizedEnvelope * (110.0 * Math.sin(Math.PI * 2.0 * t)
                + (unit(hash(key.row(), key.column(), 4)) - 0.5) * 200.0);
        double u = lerp(t, a.x(), b.x()); double v = lerp(t, a.z(), b.z());
        if (key.column() == 0) u = lerp(smooth(t), a.x(), b.x()) + bend; else v = lerp(smooth(t), a.z(), b.z()) + bend;
        return new Point(u, v, lerp(t, a.water(), b.water()));
    }

    public Point toWorld(Point p) {
        return new Point(p.x() * cos - p.z() * sin, p.x() * sin + p.z() * cos, p.water());
    }

    public Sample sample(double x, double z) {
        // This is the inverse of the rotation in toWorld.
        double u = x * cos + z * sin;
        double v = -x * sin + z * cos;
        Key tile = new Key((int) Math.floor(v / ROW), (int) Math.floor(u / COLUMN));
        List<Segment> segments;
        synchronized (tiles) {
            segments = tiles.get(tile);
            // The tile is built and inserted inside the lock, so the map is never changed by two
            // threads at once; once more than 128 tiles are held, the oldest-used one is dropped.
            if (segments == null) {
                segments = buildTile(tile);
                tiles.put(tile, segments);
                if (tiles.size() > CACHE_LIMIT) tiles.remove(tiles.keySet().iterator().next());
            }
        }
        // The search radius is 160 blocks; when no segment is closer, the result is distance 160,
        // water 63.0 and no trunk.
        double best = 160.0 * 160.0;
        double bestWater = 63.0;
        double character = character(u, v);
        boolean bestTrunk = false;
        for (Segment s : segments) {
            Point a = s.a(); Point b = s.b();
            // A cheap bounding-box test skips segments that cannot lie within 160 blocks.
            if (u < Math.min(a.x(), b.x()) - 160 || u > Math.max(a.x(), b.x()) + 160
                    || v < Math.min(a.z(), b.z()) - 160 || v > Math.max(a.z(), b.z()) + 160) continue;
            double dx = b.x() - a.x(); double dz = b.z() - a.z();
            // The projection is clamped to [0, 1] so that points beyond either end measure to that
            // endpoint.
            double t = Math.clamp(((u - a.x()) * dx + (v - a.z()) * dz) / (dx * dx + dz * dz), 0.0, 1.0);
            double ex = u - lerp(t, a.x(), b.x()); double ez = v - lerp(t, a.z(), b.z());
            double d = ex * ex + ez * ez;
            if (d < best) {
                best = d; bestWater = lerp(t, a.water(), b.water());
                bestTrunk = s.trunk();
            }
        }
        return new Sample(Math.sqrt(best), bestWater, character, bestTrunk);
    }

    private double character(double u, double v) {
        // The amplitudes 0.65 and 0.35 sum to 1, so character stays in [-1, 1].
        return 0.65 * Math.sin(u / 310.0 + v / 510.0 + unit(seed + 13) * 6.0)
                + 0.35 * Math.sin(v / 230.0 - u / 590.0 + unit(seed + 21) * 6.0);
    }

    /**
     * Walks a 4×4 block of keys around the tile and cuts each reach into 32 straight pieces. A
     * piece is kept when its bounding box comes within the same 160-block margin that sample
     * searches.
     */
    private List<Segment> buildTile(Key tile) {
        List<Segment> result = new ArrayList<>();
        for (int row = tile.row() - 1; row <= tile.row() + 2; row++) {
            for (int col = tile.column() - 1; col <= tile.column() + 2; col++) {
                Key key = new Key(row, col);
                Point previous = reach(key, 0.0);
                for (int i = 1; i <= STEPS; i++) {
                    Point current = reach(key, i / (double) STEPS);
                    if (Math.max(previous.x(), current.x()) >= tile.column() * (double) COLUMN - 160
                            && Math.min(previous.x(), current.x()) <= (tile.column() + 1) * (double) COLUMN + 160
                            && Math.max(previous.z(), current.z()) >= tile.row() * (double) ROW - 160
                            && Math.min(previous.z(), current.z()) <= (tile.row() + 1) * (double) ROW + 160) {
                        result.add(new Segment(previous, current, col == 0));
                    }
                    previous = current;
                }
            }
        }
        // The cached list is immutable, so threads can share it after the lock is released.
        return List.copyOf(result);
    }

    int cachedTiles() { synchronized (tiles) { return tiles.size(); } }

    private long hash(int row, int col, int salt) {
        return mix(seed ^ row * 7146057691288625177L ^ col * -7046029254386353131L ^ salt);
    }
    private static long mix(long n) {
        n = (n ^ (n >>> 30)) * 0xBF58476D1CE4E5B9L; n = (n ^ (n >>> 27)) * 0x94D049BB133111EBL; return n ^ (n >>> 31);
    }
    /**
     * The top 53 mixed bits times 2^-53 give a double in [0, 1).
     */
    private static double unit(long n) { return (mix(n) >>> 11) * 0x1.0p-53; }
    /**
     * Smoothstep on t clamped to [0, 1]: 0 maps to 0, 0.5 to 0.5 and 1 to 1.
     */
    private static double smooth(double t) { t = Math.clamp(t, 0.0, 1.0); return t * t * (3 - 2 * t); }
    private static double lerp(double t, double a, double b) { return a + t * (b - a); }
}
