/*
 * Enforces a minimum horizontal distance of four blocks between a portal anchor and its arrival
 * point. authoredArrival places the arrival exactly that far out along a horizontal direction.
 * accepts checks any arrival by squared X/Z distance, ignoring Y. requireAcceptable turns a failed
 * check into an IllegalArgumentException.
 */
package com.elneren.megacore.location;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Shared authored rule for normal portal-to-arrival spacing. */
public final class PortalArrivalBoundary {
    public static final int MINIMUM_CLEARANCE_BLOCKS = 4;

    private PortalArrivalBoundary() {}

    public static BlockPos authoredArrival(BlockPos portalAnchor, Direction outward) {
        Objects.requireNonNull(portalAnchor, "portalAnchor");
        Objects.requireNonNull(outward, "outward");
        // Up or down would leave the horizontal distance at zero, which accepts would reject.
        if (outward.getAxis() == Direction.Axis.Y) {
            throw new IllegalArgumentException("Portal arrival direction must be horizontal");
        }
        return portalAnchor.relative(outward, MINIMUM_CLEARANCE_BLOCKS).immutable();
    }

    public static boolean accepts(BlockPos portalAnchor, BlockPos arrival) {
        Objects.requireNonNull(portalAnchor, "portalAnchor");
        Objects.requireNonNull(arrival, "arrival");
        // Differences are widened to long before squaring so that large coordinates cannot
        // overflow int.
        long dx = (long) arrival.getX() - portalAnchor.getX();
        long dz = (long) arrival.getZ() - portalAnchor.getZ();
        long minimum = MINIMUM_CLEARANCE_BLOCKS;
        // Squared distances avoid a square root; an offset of (3,3) gives 18 ≥ 16 and passes,
        // while (3,2) gives 13 and fails.
        return dx * dx + dz * dz >= minimum * minimum;
    }

    public static void requireAcceptable(BlockPos portalAnchor, BlockPos arrival) {
        if (!accepts(portalAnchor, arrival)) {
            throw new IllegalArgumentException(
                "Portal safe arrival must be at least " + MINIMUM_CLEARANCE_BLOCKS
                    + " horizontal blocks from its portal anchor");
        }
    }
}
