/*
 * Generates candidate exit-portal placements around a boss death site and tests the block volume
 * each placement would occupy. nearestPortal walks diamond-shaped rings of anchors on the origin's
 * Y level and hands every anchor/facing pair to a caller-supplied predicate, returning the first
 * one it accepts. footprint defines the volume that the other checks test against: containment of
 * protected blocks and intersection with a hazard box. portalStructureOverlaps compares two
 * portals' built structures instead. The class keeps no state.
 */
package com.elneren.megacataclysm.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

final class ActTwoBossDefeatPortalGeometry {
    /**
     * Rings run from 0 to 24 inclusive, giving 1 + 4·(1+…+24) = 1201 anchors, each tried with 4
     * facings, so up to 4804 predicate calls.
     */
    private static final int MAX_SEARCH_RADIUS = 24;

    private ActTwoBossDefeatPortalGeometry() {
    }

    // Searches outward in rings of growing Manhattan distance, trying the preferred facing first.
    static NativeDungeonEntryService.@Nullable NativeReturnPortal nearestPortal(
            BlockPos origin,
            Direction preferredOutward,
            Predicate<NativeDungeonEntryService.NativeReturnPortal> acceptable
    ) {
        // At a single anchor, ties are settled in this order: preferred facing, then its two
        // perpendiculars, then the reverse.
        Direction[] facings = {
                preferredOutward,
                preferredOutward.getClockWise(),
                preferredOutward.getCounterClockWise(),
                preferredOutward.getOpposite()
        };
        for (int radius = 0; radius <= MAX_SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int remaining = radius - Math.abs(dx);
                // Ring tips get one z offset so they aren't visited twice; for radius 1 this
                // yields (-1,0), (0,-1), (0,1), (1,0), which is exactly 4·radius anchors.
                int[] zOffsets = remaining == 0 ? new int[]{0} : new int[]{-remaining, remaining};
                for (int dz : zOffsets) {
                    BlockPos anchor = origin.offset(dx, 0, dz);
                    for (Direction facing : facings) {
                        NativeDungeonEntryService.NativeReturnPortal portal =
                                new NativeDungeonEntryService.NativeReturnPortal(anchor, facing);
                        if (acceptable.test(portal)) {
                            return portal;
                        }
                    }
                }
            }
        }
        // Reached only when every candidate within the radius was rejected.
        return null;
    }

    // 6 lateral x 7 deep x 6 high block volume around the portal anchor, including the floor layer.
    static List<BlockPos> footprint(NativeDungeonEntryService.NativeReturnPortal portal) {
        // Capacity 252 equals 6 lateral × 7 depth × 6 vertical positions.
        ArrayList<BlockPos> positions = new ArrayList<>(252);
        Direction side = portal.outward().getClockWise();
        // The lateral range is asymmetric: two blocks toward the counter-clockwise side and three
        // toward the clockwise side of the outward facing.
        for (int lateral = -2; lateral <= 3; lateral++) {
            for (int depth = -3; depth <= 3; depth++) {
                BlockPos feet = portal.anchor().relative(side, lateral).relative(portal.outward(), depth);
                // Layer -1 is the floor below the anchor; layers 0 through 4 form the body above
                // it.
                for (int y = -1; y <= 4; y++) {
                    positions.add(feet.above(y));
                }
            }
        }
        return positions;
    }

    static boolean footprintContainsAny(
            NativeDungeonEntryService.NativeReturnPortal portal,
            Collection<BlockPos> protectedPositions
    ) {
        List<BlockPos> footprint = footprint(portal);
        // List.contains is linear, so each protected position costs a scan of up to 252 entries.
        return protectedPositions.stream().anyMatch(footprint::contains);
    }

    static boolean footprintIntersects(NativeDungeonEntryService.NativeReturnPortal portal, @Nullable AABB hazard) {
        // A null hazard never blocks a placement; otherwise each footprint block is tested as a
        // unit cube against the hazard box.
        return hazard != null && footprint(portal).stream().anyMatch(
                position -> hazard.intersects(new AABB(position))
        );
    }

    static boolean portalStructureOverlaps(
            NativeDungeonEntryService.NativeReturnPortal portal,
            NativeDungeonEntryService.@Nullable NativeReturnPortal other
    ) {
        if (other == null) {
            return false;
        }
        // Two portals overlap when any block of one's standalone structure is also a block of the
        // other's.
        List<BlockPos> otherStructure = NativeDungeonEntryService.standaloneReturnPortalStructure(other);
        return NativeDungeonEntryService.standaloneReturnPortalStructure(portal).stream()
                .anyMatch(otherStructure::contains);
    }
}
