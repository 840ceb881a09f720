/*
 * Walks consecutive stored centres, counting the steps that change XZ and rejecting any repeated
 * XZ that changes height. After the walk it hands the full list to RoadWeaverHeightProfilePolicy
 * for the grade check. A same-column height jump is therefore reported before excessive grade, and
 * excessive grade before the absence of horizontal segments.
 */
package com.elneren.megacore.world.road;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Validates a stored road center line: no height change at a repeated XZ, a
 * compliant height profile, and at least one horizontal segment.
 */
final class RoadWeaverStoredRoadPolicy {
    private RoadWeaverStoredRoadPolicy() {}

    static Result validate(List<BlockPos> centers) {
        // A null list, fewer than two points or any null point fails before the walk.
        if (centers == null || centers.size() < 2 || centers.stream().anyMatch(position -> position == null)) {
            return Result.failure("incomplete_height_profile");
        }
        BlockPos previous = centers.getFirst();
        int horizontalSegments = 0;
        for (int index = 1; index < centers.size(); index++) {
            BlockPos current = centers.get(index);
            if (sameXZ(previous, current)) {
                // A repeated XZ is only allowed at the same height.
                if (previous.getY() != current.getY()) {
                    return Result.failure("vertical_same_xz=" + previous.toShortString()
                            + "->" + current.toShortString());
                }
                previous = current;
                continue;
            }
            // Only steps that move horizontally count toward the result.
            horizontalSegments++;
            previous = current;
        }
        if (!RoadWeaverHeightProfilePolicy.isCompliant(centers)) {
            return Result.failure("excessive_grade");
        }
        // Example: two points in the same column at the same height pass the walk and the grade
        // check but produce zero segments.
        if (horizontalSegments == 0) return Result.failure("no_horizontal_geometry");
        return new Result(true, "valid", horizontalSegments);
    }

    private static boolean sameXZ(BlockPos first, BlockPos second) {
        return first.getX() == second.getX() && first.getZ() == second.getZ();
    }

    /**
     * Failures report zero horizontal segments.
     */
    record Result(boolean valid, String reason, int horizontalSegments) {
        private static Result failure(String reason) {
            return new Result(false, reason, 0);
        }
    }
}
