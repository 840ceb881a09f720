/*
 * Plans a route by cutting the straight line from start to end into sections of at most 96 blocks
 * and asking the search function for a path across each one. A path that starts and ends within 6
 * blocks of the section ends is used whole; one that only starts nearby is used if it brings the
 * route more than 16 blocks closer to the end, and the remainder is planned again. Otherwise the
 * section is halved until it is at most 16 blocks long and then bridged by a straight unpaved
 * line. Every point is appended to one shared list at ground height, and a bit set marks which
 * points are paved, so each planner serves a single route.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;
import java.util.function.ToIntBiFunction;

import net.minecraft.core.BlockPos;

/** Plans one route in sections, reusing search results where they fit and bisecting where they don't. */
public final class SectionedRoadPlanner {
    public static final int SECTION_LENGTH = 96;
    public static final int MIN_SECTION_LENGTH = 16;

    /**
     * Maps a section's start and end to waypoints; it must not return null.
     */
    private final BiFunction<BlockPos, BlockPos, List<BlockPos>> search;
    /**
     * Gives the ground Y for an (x, z) pair; every appended point takes its height from here.
     */
    private final ToIntBiFunction<Integer, Integer> groundHeight;
    private final ArrayList<BlockPos> points = new ArrayList<>();
    /**
     * Bit i set means point i is paved.
     */
    private final BitSet physical = new BitSet();

    public SectionedRoadPlanner(BiFunction<BlockPos, BlockPos, List<BlockPos>> search,
                               ToIntBiFunction<Integer, Integer> groundHeight) {
        this.search = Objects.requireNonNull(search);
        this.groundHeight = Objects.requireNonNull(groundHeight);
    }

    public Plan plan(BlockPos from, BlockPos to) {
        // Points accumulate across calls, so a second plan on the same planner is refused.
        if (!points.isEmpty()) throw new IllegalStateException("Use one planner per route");
        // Example: a 200-block route gives ceil(200 / 96) = 3 sections; a zero-length route still
        // gets one section.
        int count = Math.max(1, (int) Math.ceil(distance(from, to) / SECTION_LENGTH));
        BlockPos start = from;
        for (int index = 1; index <= count; index++) {
            // Section ends carry only X and Z; interpolate sets Y to 0.
            BlockPos end = interpolate(from, to, index / (double) count);
            section(start, end);
            start = end;
        }
        // The first and last points are replaced with the exact inputs, including their own Y,
        // instead of the ground height; their paved bits are left as they were.
        points.set(0, from.immutable());
        points.set(points.size() - 1, to.immutable());
        return new Plan(points, physical);
    }

    private void section(BlockPos from, BlockPos to) {
        // Checked on every section and every recursive call, so an interrupt stops planning
        // between searches.
        if (Thread.currentThread().isInterrupted()) throw new CancellationException("Road planning cancelled");
        if (sameXZ(from, to)) {
            // Same column: a single paved point covers the section.
            append(from, true);
            return;
        }

        List<BlockPos> found = Objects.requireNonNull(search.apply(from, to), "Search must return a list");
        boolean startsHere = !found.isEmpty() && distance(from, found.getFirst()) <= 6.0;
        boolean endsHere = !found.isEmpty() && distance(to, found.getLast()) <= 6.0;
        // Full fit: bridging lines join the section ends to the path, and everything is paved.
        if (startsHere && endsHere && found.size() >= 2) {
            line(from, found.getFirst(), true);
            for (int i = 1; i < found.size(); i++) line(found.get(i - 1), found.get(i), true);
            line(found.getLast(), to, true);
            return;
        }
        // Partial fit: used only if the gap left is more than 16 blocks shorter. Example: a
        // 90-block section whose path ends 70 blocks from the target gives 70 + 16 = 86 < 90, so
        // the path is kept and the rest is planned again.
        if (startsHere && found.size() >= 2 && distance(found.getLast(), to) + MIN_SECTION_LENGTH < distance(from, to)) {
            line(from, found.getFirst(), true);
            for (int i = 1; i < found.size(); i++) line(found.get(i - 1), found.get(i), true);
            section(found.getLast(), to);
            return;
        }
        // Halving stops once a section is at most 16 blocks long.
        if (distance(from, to) > MIN_SECTION_LENGTH) {
            BlockPos middle = interpolate(from, to, 0.5D);
            section(from, middle);
            section(middle, to);
            return;
        }
        line(from, to, false);
    }

    /**
     * Emits one point per block along the longer horizontal axis, both ends included; shared ends
     * of consecutive lines are merged by append.
     */
    private void line(BlockPos from, BlockPos to, boolean paved) {
        int steps = Math.max(Math.abs(to.getX() - from.getX()), Math.abs(to.getZ() - from.getZ()));
        for (int i = 0; i <= steps; i++) {
            append(interpolate(from, to, steps == 0 ? 0 : i / (double) steps), paved);
        }
    }

    private void append(BlockPos position, boolean paved) {
        // A point in the same column as the last one is dropped, and an unpaved request clears the
        // paved bit of the point already there, so unpaved wins at a shared end.
        if (!points.isEmpty() && sameXZ(points.getLast(), position)) {
            if (!paved) physical.clear(points.size() - 1);
            return;
        }
        BlockPos ground = new BlockPos(position.getX(),
            groundHeight.applyAsInt(position.getX(), position.getZ()), position.getZ());
        // The bit is set before the add, so it lands on the index the new point receives.
        if (paved) physical.set(points.size());
        points.add(ground);
    }

    static BlockPos interpolate(BlockPos from, BlockPos to, double t) {
        // Rounds each horizontal coordinate to the nearest block.
        return new BlockPos((int) Math.round(from.getX() + (to.getX() - from.getX()) * t), 0,
            (int) Math.round(from.getZ() + (to.getZ() - from.getZ()) * t));
    }

    static boolean sameXZ(BlockPos first, BlockPos second) {
        return first.getX() == second.getX() && first.getZ() == second.getZ();
    }

    static double distance(BlockPos first, BlockPos second) {
        return Math.hypot((double) first.getX() - second.getX(), (double) first.getZ() - second.getZ());
    }

    /**
     * Copies both inputs and rejects a paved bit past the last point; the accessor returns a copy,
     * so callers cannot alter the plan's flags.
     */
    public record Plan(List<BlockPos> points, BitSet physical) {
        public Plan {
            points = List.copyOf(points);
            physical = (BitSet) physical.clone();
            if (physical.length() > points.size()) throw new IllegalArgumentException("Physical range outside route");
        }

        public BitSet physical() {
            return (BitSet) physical.clone();
        }
    }
}
