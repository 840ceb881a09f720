/*
 * Computes trail details along a road's point list. shoreDeck marks short wet stretches next to a
 * physical bank so they can be decked. posts places marker positions to the side of the trail at
 * spaced markers, skipping shore and non-physical points. occupiesWalkway and outsideWalkways then
 * drop posts that would fall on a nearby road corridor held in per-chunk point lists.
 */
package com.elneren.megacore.world.road;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.oxcodsnet.roadarchitect.util.PathDecorUtil;

/** Pure helpers for trail details: shore decks, marker posts and walkway checks. */
final class RoadTrailDetails {
    static final int SHORE_LENGTH = 5;
    static final int TORCH_SPACING = 28;
    static final int POST_OFFSET = 3;

    private RoadTrailDetails() {}

    /**
     * Samples wetness for every point, then defers to the BitSet overload; an interrupted thread
     * stops it with CancellationException.
     */
    static BitSet shoreDeck(List<BlockPos> points, BitSet physical, RoadTerrainSampler terrain) {
        BitSet wet = new BitSet();
        for (int index = 0; index < points.size(); index++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("Road stopped");
            }
            BlockPos point = points.get(index);
            if (terrain.sample(point.getX(), point.getZ()).wet()) wet.set(index);
        }
        return shoreDeck(points, physical, wet);
    }

    /**
     * At each wet/dry change, walks from the dry bank into the water and marks wet points until
     * the distance walked exceeds SHORE_LENGTH or a point's y+1 differs from the bank's y by more
     * than one, e.g. bank 64 accepts water at y 62 to 64 but stops at 61.
     */
    static BitSet shoreDeck(List<BlockPos> points, BitSet physical, BitSet wet) {
        BitSet result = new BitSet();
        for (int index = 1; index < points.size(); index++) {
            if (wet.get(index) == wet.get(index - 1)) continue;
            int dry = wet.get(index) ? index - 1 : index;
            int direction = wet.get(index) ? 1 : -1;
            // Banks that are not part of the physical road start no deck.
            if (!physical.get(dry)) continue;
            BlockPos bank = points.get(dry);
            double length = 0.0D;
            BlockPos previous = bank;
            for (int next = dry + direction; next >= 0 && next < points.size()
                && wet.get(next); next += direction) {
                BlockPos point = points.get(next);
                length += SectionedRoadPlanner.distance(previous, point);
                if (length > SHORE_LENGTH
                    || Math.abs(bank.getY() - (point.getY() + 1)) > 1) break;
                result.set(next);
                previous = point;
            }
        }
        return result;
    }

    /**
     * Places one post per marker from PathDecorUtil at TORCH_SPACING spacing, offset perpendicular
     * to the local direction by POST_OFFSET blocks, alternating side by marker parity.
     */
    static Map<Integer, BlockPos> posts(String key, List<BlockPos> points, BitSet physical, BitSet shore) {
        if (points.size() < 2) return Map.of();
        double[] prefix = PathDecorUtil.computePrefix(points);
        Map<Integer, BlockPos> posts = new LinkedHashMap<>();
        for (var marker : PathDecorUtil.markersInWindow(
            prefix, 0, points.size(), TORCH_SPACING, TORCH_SPACING / 2)) {
            int index = marker.index();
            if (!physical.get(index) || shore.get(index)) continue;
            BlockPos before = points.get(Math.max(0, index - 2));
            BlockPos after = points.get(Math.min(points.size() - 1, index + 2));
            double distance = SectionedRoadPlanner.distance(before, after);
            // Points whose neighbours two steps away nearly coincide give no usable direction and
            // skip the division.
            if (distance < 0.5D) continue;
            int side = (marker.k() & 1L) == 0L ? 1 : -1;
            BlockPos center = points.get(index);
            // Perpendicular offset example: before (0,0), after (4,0), distance 4, side 1 gives x
            // unchanged and z + round(4/4*3) = z+3; side -1 gives z-3.
            int x = center.getX() + (int) Math.round(
                -(after.getZ() - before.getZ()) / distance * POST_OFFSET * side);
            int z = center.getZ() + (int) Math.round(
                (after.getX() - before.getX()) / distance * POST_OFFSET * side);
            boolean inTrail = false;
            // A post landing within one block of any trail point up to eight indices away is
            // dropped, so it never stands on the path itself.
            for (int other = Math.max(0, index - 8);
                 other <= Math.min(points.size() - 1, index + 8); other++) {
                BlockPos point = points.get(other);
                if (Math.abs(point.getX() - x) <= 1 && Math.abs(point.getZ() - z) <= 1) {
                    inTrail = true;
                    break;
                }
            }
            if (!inTrail) posts.put(index, new BlockPos(x, center.getY(), z));
        }
        return Map.copyOf(posts);
    }

    static BlockState groundMaterial() {
        return Blocks.DIRT_PATH.defaultBlockState();
    }

    static boolean occupiesWalkway(Map<ChunkPos, List<BlockPos>> corridors,
                                   BlockPos pos, int lateral) {
        // Subtraction binds before the shift, so this is (x - lateral) >> 4, which floors negative
        // coordinates to the correct chunk; every chunk the lateral square overlaps is searched.
        for (int chunkX = pos.getX() - lateral >> 4;
             chunkX <= (pos.getX() + lateral) >> 4; chunkX++) {
            for (int chunkZ = pos.getZ() - lateral >> 4;
                 chunkZ <= (pos.getZ() + lateral) >> 4; chunkZ++) {
                for (var road : corridors.getOrDefault(new ChunkPos(chunkX, chunkZ), List.of())) {
                    // A corridor point counts when it lies within lateral blocks on both
                    // horizontal axes and within 8 blocks vertically.
                    if (Math.abs(road.getY() - pos.getY()) <= 8
                        && Math.abs(road.getX() - pos.getX()) <= lateral
                        && Math.abs(road.getZ() - pos.getZ()) <= lateral) return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps only the posts whose position is not on any walkway within lateral blocks.
     */
    static Map<Integer, BlockPos> outsideWalkways(Map<Integer, BlockPos> posts,
                                                  Map<ChunkPos, List<BlockPos>> corridors, int lateral) {
        Map<Integer, BlockPos> result = new LinkedHashMap<>();
        posts.forEach((index, point) -> {
            if (!occupiesWalkway(corridors, point, lateral)) result.put(index, point);
        });
        return Map.copyOf(result);
    }
}
