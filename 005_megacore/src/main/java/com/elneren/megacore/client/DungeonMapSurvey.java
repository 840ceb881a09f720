package com.elneren.megacore.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

/**
 * Breadth-first survey of walkable floor spans around an origin.
 *
 * <p>The caller supplies column spans through {@link Columns}, keeping the
 * algorithm deterministic and testable away from live chunk access. Spans in
 * neighbouring columns connect when they share enough vertical clearance, so
 * a room stacked above another is discovered as a separate layer.</p>
 */
final class DungeonMapSurvey {
    /**
     * Marks a column with no reached span in floors and from floor().
     */
    static final int UNKNOWN = Integer.MIN_VALUE;
    static final int MAX_RADIUS = 128;
    static final int VERTICAL_REACH = 64;

    /**
     * side is 2 * radius + 1, so the origin column is at local (radius, radius).
     */
    final int x, y, z, radius, side;

    /** Walkable air gap in one column. {@link #floorY} is the supported feet
     * position, not the solid block top. */
    record Span(int floorY, int ceilingY, int rgb) {
        boolean connects(Span other) {
            int headClear = Math.min(ceilingY, other.ceilingY);
            int feetClear = Math.max(floorY, other.floorY);
            // Two spans join when their shared opening is at least 2 blocks tall. Floors 64 and 65
            // with ceilings 67 and 68 give 67 - 65 = 2, so they connect.
            return headClear - feetClear >= 2;
        }
    }

    interface Columns {
        /** Positive-Y ordered spans from an inclusive Y range. */
        List<Span> read(int worldX, int worldZ, int minimumY, int maximumY);
    }

    /** Scans a column treating every roof as open. */
    static List<Span> scanColumn(int minimumY, int maximumY,
                                 IntUnaryOperator materialRgb) {
        return scanColumn(minimumY, maximumY, materialRgb, y -> true);
    }

    /** Collects air gaps at least two blocks tall that rest on material and
     * whose closing block passes {@code roofIsOpen}. */
    static List<Span> scanColumn(int minimumY, int maximumY,
                                 IntUnaryOperator materialRgb,
                                 IntPredicate roofIsOpen) {
        var spans = new ArrayList<Span>();
        // air holds the first air Y of the current gap, or MIN_VALUE when no gap is open.
        int air = Integer.MIN_VALUE, floorRgb = 0;
        boolean ground = false;
        for (int y = minimumY; y <= maximumY; y++) {
            int rgb = materialRgb.applyAsInt(y);
            // -1 marks air; any other value is the colour of a solid block.
            if (rgb == -1) {
                // A gap opens only after a solid block has been seen lower in the range, so air at
                // the bottom of the range is ignored.
                if (air == Integer.MIN_VALUE && ground) air = y;
            } else {
                // The gap runs from air to y - 1. Air at 64 with a solid block at 66 is 2 blocks
                // tall. A gap still open at maximumY is never emitted.
                if (air != Integer.MIN_VALUE && y - air >= 2
                        && roofIsOpen.test(y)) {
                    spans.add(new Span(air, y, floorRgb));
                }
                air = Integer.MIN_VALUE;
                ground = true;
                floorRgb = rgb;
            }
        }
        return spans;
    }

    private record Node(int index, int span) {
    }

    private final Columns source;
    private final List<Span>[] columns;
    private final boolean[][] reached;
    private final ArrayDeque<Node> pending = new ArrayDeque<>();
    private final int[] floors, colors, layers;
    private boolean started;
    private int revision, mapped;

    DungeonMapSurvey(int x, int y, int z, int radius, Columns source) {
        this.x = x;
        this.y = y;
        this.z = z;
        // The radius is clamped to 8..128, so side ranges from 17 to 257.
        this.radius = Math.clamp(radius, 8, MAX_RADIUS);
        side = this.radius * 2 + 1;
        this.source = source;
        // Grid index = lz * side + lx, where lx 0 is world x - radius.
        columns = new List[side * side];
        reached = new boolean[side * side][];
        floors = new int[side * side];
        colors = new int[side * side];
        layers = new int[side * side];
        Arrays.fill(floors, UNKNOWN);
    }

    /** Advances a bounded amount of source work and graph expansion. */
    void advance(int nodeBudget, long deadline) {
        if (!started) {
            started = true;
            int center = radius * side + radius;
            List<Span> column = column(center);
            for (int i = 0; i < column.size(); i++) {
                Span span = column.get(i);
                // Takes the lowest span holding the origin. A y one block below floorY still
                // counts, matching contains().
                if (y + 1 >= span.floorY && y < span.ceilingY) {
                    visit(center, i);
                    break;
                }
            }
        }
        // Work is limited by both node count and deadline. A deadline that has already passed
        // processes no nodes, and the start step above is not budgeted.
        for (int n = 0; n < nodeBudget && !pending.isEmpty()
                && System.nanoTime() < deadline; n++) {
            Node node = pending.removeFirst();
            Span span = columns[node.index()].get(node.span());
            int lx = node.index() % side;
            int lz = node.index() / side;
            // Expands to the four edge neighbours only, with no diagonals, staying inside the
            // grid.
            if (lx > 0) connect(node.index() - 1, span);
            if (lx + 1 < side) connect(node.index() + 1, span);
            if (lz > 0) connect(node.index() - side, span);
            if (lz + 1 < side) connect(node.index() + side, span);
        }
    }

    private List<Span> column(int index) {
        if (columns[index] == null) {
            // Each column is read at most once, over the inclusive range y - 64 to y + 64.
            columns[index] = List.copyOf(source.read(x - radius + index % side,
                    z - radius + index / side, y - VERTICAL_REACH,
                    y + VERTICAL_REACH));
            reached[index] = new boolean[columns[index].size()];
        }
        return columns[index];
    }

    private void connect(int index, Span from) {
        List<Span> neighbouring = column(index);
        for (int i = 0; i < neighbouring.size(); i++) {
            // A span is marked reached before it is queued, so each span is queued at most once.
            if (!reached[index][i] && from.connects(neighbouring.get(i))) {
                visit(index, i);
            }
        }
    }

    private void visit(int index, int spanIndex) {
        reached[index][spanIndex] = true;
        pending.addLast(new Node(index, spanIndex));
        Span span = columns[index].get(spanIndex);
        // mapped counts columns with at least one reached span, not spans.
        if (floors[index] == UNKNOWN) mapped++;
        layers[index]++;
        // The layer vertically closest to the origin owns the colour and
        // primary height; extra layers only add overlap shading.
        if (floors[index] == UNKNOWN
                || Math.abs(span.floorY - y) < Math.abs(floors[index] - y)) {
            floors[index] = span.floorY;
            colors[index] = span.rgb;
        }
        // Increases on every visit, so callers can detect a changed map by comparing values.
        revision++;
    }

    int floor(int lx, int lz) {
        // Outside the grid reads as UNKNOWN, so border cells get edge shading.
        return lx < 0 || lz < 0 || lx >= side || lz >= side
                ? UNKNOWN : floors[lz * side + lx];
    }

    boolean contains(int worldX, int actorY, int worldZ) {
        int lx = worldX - x + radius, lz = worldZ - z + radius;
        if (lx < 0 || lz < 0 || lx >= side || lz >= side) return false;
        int index = lz * side + lx;
        // Columns never read by the survey count as not contained.
        if (columns[index] == null) return false;
        for (int i = 0; i < columns[index].size(); i++) {
            Span span = columns[index].get(i);
            if (reached[index][i] && actorY + 1 >= span.floorY
                    && actorY < span.ceilingY) return true;
        }
        return false;
    }

    int rgb(int lx, int lz, int subX, int subZ) {
        int index = lz * side + lx;
        int floor = floors[index];
        // Unreached cells use a fixed dark fill.
        if (floor == UNKNOWN) return 0x191B20;
        // A material colour of 0 falls back to the default floor colour.
        int base = colors[index] == 0 ? 0x827D70 : colors[index];
        // Shade moves 0.008 per block of height from the origin, clamped to 0.48..1.12. A floor 10
        // below gives 0.80, and one 50 below gives 0.48.
        double shade = Math.clamp(0.88 + (floor - y) * 0.008, 0.48, 1.12);
        // Each sub-cell quadrant tests its own side: subX 0 checks the west neighbour and 1 the
        // east, and likewise for subZ.
        int nx = lx + (subX == 0 ? -1 : 1), nz = lz + (subZ == 0 ? -1 : 1);
        if (edge(floor, floor(nx, lz)) || edge(floor, floor(lx, nz)))
            shade *= 0.55;
        // Cells with more than one layer get a darker diagonal pattern.
        if (layers[index] > 1 && subX == subZ) shade *= 0.72;
        // A shade above 1 could push a channel past 255, so each channel is capped.
        int r = (int) Math.min(255, ((base >> 16) & 255) * shade);
        int g = (int) Math.min(255, ((base >> 8) & 255) * shade);
        int b = (int) Math.min(255, (base & 255) * shade);
        return (r << 16) | (g << 8) | b;
    }

    static boolean edge(int current, int neighbour) {
        // An edge is an unknown neighbour or a height step of more than 2 blocks.
        return neighbour == UNKNOWN || Math.abs(current - neighbour) > 2;
    }

    /** Whether the survey has started and no queued expansion remains. */
    boolean complete() {
        // Also true right after the first advance when no span held the origin, since nothing was
        // queued.
        return started && pending.isEmpty();
    }

    int revision() {
        return revision;
    }

    int mapped() {
        return mapped;
    }
}
