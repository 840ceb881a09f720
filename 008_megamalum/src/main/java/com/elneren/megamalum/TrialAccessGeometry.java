/*
 * Describes a shaft by its bottom and a horizontal exit direction, and rejects vertical exits and
 * surface floors fewer than six blocks above the bottom.
 */
package com.elneren.megamalum;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public record TrialAccessGeometry(BlockPos bottom, int surfaceFloor, Direction exit) {
    public TrialAccessGeometry {
        bottom = bottom.immutable();
        if (exit.getAxis().isVertical() || surfaceFloor <= bottom.getY() + 5)
            throw new IllegalArgumentException("Invalid trial access geometry");
    }

    /**
     * lateral steps counter-clockwise from the exit and forward steps along it, while y is
     * absolute.
     */
    public BlockPos at(int lateral, int y, int forward) {
        return new BlockPos(bottom.getX(), y, bottom.getZ())
            .relative(exit.getCounterClockWise(), lateral).relative(exit, forward);
    }

    public BlockPos entrance() { return at(0, surfaceFloor + 1, 3); }

    public BoundingBox bounds() {
        return BoundingBox.fromCorners(at(-2, bottom.getY() - 1, -2), at(2, surfaceFloor + 4, 4));
    }
}
