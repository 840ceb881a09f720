/*
 * Turns a persisted per-segment height list into one that obeys a slope limit. Consecutive centres
 * with the same X and Z are merged into a single node that takes the first one's height. The node
 * heights are clamped by a forward pass and then a backward pass, and every segment then takes its
 * node's height back. isCompliant reuses sanitize to test whether the centres' own Y values
 * already satisfy a limit of 1.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

/** Pure RoadWeaver height reconciliation. */
public final class RoadWeaverHeightProfilePolicy {
    /** Maximum height change across two segments used by the compliance check. */
    public static final int REQUIRED_MAX_SLOPE_STEP_PER_TWO_SEGMENTS = 1;

    private RoadWeaverHeightProfilePolicy() {}

    /**
     * Returns an empty list when there are no centres or the persisted profile is absent,
     * of the wrong size, or contains nulls.
     */
    public static List<Integer> sanitize(List<Integer> persistedTargetY, List<BlockPos> centers,
            int maxSlopeStepPerTwoSegments) {
        if (centers == null || centers.isEmpty()) {
            return List.of();
        }
        int size = centers.size();
        boolean completePersistedProfile = persistedTargetY != null && persistedTargetY.size() == size
                && persistedTargetY.stream().allMatch(Objects::nonNull);
        if (!completePersistedProfile) {
            return List.of();
        }

        List<Integer> segmentToNode = new ArrayList<>(size);
        List<Integer> nodeHeights = new ArrayList<>(size);
        BlockPos previous = null;
        for (int index = 0; index < size; index++) {
            BlockPos center = centers.get(index);
            if (center == null) {
                throw new IllegalArgumentException("RoadWeaver center " + index + " is null");
            }
            // A run of centres stacked at one X/Z forms a plateau that keeps only its first
            // persisted height. For example, centres (0,64,0), (0,70,0) and (1,65,0) with heights
            // 64, 70 and 65 give nodes [64,65] and segmentToNode [0,0,1].
            boolean samePlateau = previous != null && sameXZ(previous, center);
            if (!samePlateau) {
                nodeHeights.add(persistedTargetY.get(index));
            }
            segmentToNode.add(nodeHeights.size() - 1);
            previous = center;
        }

        int[] smoothedNodes = nodeHeights.stream().mapToInt(Integer::intValue).toArray();
        applyRoadWeaverSlopeLimit(smoothedNodes, maxSlopeStepPerTwoSegments);
        List<Integer> result = new ArrayList<>(segmentToNode.size());
        // Expands the node heights back to one entry per segment, so every member of a plateau
        // gets the same smoothed height.
        for (int node : segmentToNode) {
            result.add(smoothedNodes[node]);
        }
        return List.copyOf(result);
    }

    /**
     * True only when the centres' Y values come back unchanged from sanitize at step 1. A plateau
     * whose later centres differ in Y from its first one is therefore never compliant.
     */
    static boolean isCompliant(List<BlockPos> centers) {
        if (centers == null || centers.isEmpty() || centers.stream().anyMatch(value -> value == null)) {
            return false;
        }
        List<Integer> profile = centers.stream().map(Vec3i::getY).toList();
        return profile.equals(sanitize(profile, centers, REQUIRED_MAX_SLOPE_STEP_PER_TWO_SEGMENTS));
    }

    private static void applyRoadWeaverSlopeLimit(int[] heights, int configuredStepPerTwoSegments) {
        if (heights.length < 2) {
            return;
        }
        // The configured step is held to 0..8 and split into single-step allowances. For a step of
        // 1, the first and last single steps may not change height (1/2 = 0), and inner steps may
        // change by 1 ((1+1)/2 = 1).
        int allowedTwoSegmentStep = Math.max(0, Math.min(8, configuredStepPerTwoSegments));
        int firstAdjacentStep = Math.max(0, allowedTwoSegmentStep / 2);
        int laterAdjacentStep = Math.max(0, (allowedTwoSegmentStep + 1) / 2);

        // In the forward pass, each node is clamped to its predecessor and, from the third node
        // on, to the node two back; with step 1, [10,12,15] becomes [10,10,11].
        for (int index = 1; index < heights.length; index++) {
            int adjacentAllowance = index == 1 ? firstAdjacentStep : laterAdjacentStep;
            heights[index] = clampAround(heights[index], heights[index - 1], adjacentAllowance);
            if (index >= 2) {
                heights[index] = clampAround(heights[index], heights[index - 2],
                        allowedTwoSegmentStep);
            }
        }
        // The backward pass applies the same clamps against the following nodes; continuing the
        // example, [10,10,11] becomes [10,11,11].
        for (int index = heights.length - 2; index >= 0; index--) {
            int adjacentAllowance = index == heights.length - 2 ? firstAdjacentStep : laterAdjacentStep;
            heights[index] = clampAround(heights[index], heights[index + 1], adjacentAllowance);
            if (index + 2 < heights.length) {
                heights[index] = clampAround(heights[index], heights[index + 2],
                        allowedTwoSegmentStep);
            }
        }
    }

    private static int clampAround(int value, int reference, int allowance) {
        // Computed in long so that reference plus or minus allowance cannot overflow int. Because
        // the allowance is never negative here, the clamped result always fits back into an int.
        long minimum = (long) reference - allowance;
        long maximum = (long) reference + allowance;
        return (int) Math.max(minimum, Math.min(maximum, value));
    }

    private static boolean sameXZ(BlockPos first, BlockPos second) {
        return first.getX() == second.getX() && first.getZ() == second.getZ();
    }
}
