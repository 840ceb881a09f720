/*
 * Builds the lift-portal placements for both sides of the authored cave. The surface portal is
 * centred at cave cell 50, 69, 106 and the interior one at 52, 69, 107. Each side's seam slice
 * becomes deepslate, and a 5 × 5 frame is placed around a 3 × 3 portal field, with a shroomlight
 * at the top centre. requirePassage then checks the cave walk across both levels, each side's
 * portal field, and each arrival cell.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.location.PortalArrivalBoundary;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Places the mine lift portal in the authored cave on both the surface and the
 * interior side, and checks the route through it.
 */
final class MinePortalLayout {
    /**
     * Cave z of the interior portal, the same 107 that portal and closeAndFrame use for the
     * inside.
     */
    static final int SEAM_Z = 107;

    private MinePortalLayout() {
    }

    /** Centre cell of the portal field in authored cave coordinates. */
    static BlockPos portal(BlockPos surfaceAnchor, Direction forward, boolean inside) {
        return AuthoredCaveLayout.at(surfaceAnchor, forward, inside ? 52 : 50, 69,
                inside ? 107 : 106);
    }

    /** Arrival point beside the portal, facing into the mine inside and back out on the surface. */
    static BlockPos arrival(BlockPos surfaceAnchor, Direction forward, boolean inside) {
        // The arrival faces into the mine on the inside and back out on the surface side.
        return com.elneren.megacore.location.PortalArrivalBoundary.authoredArrival(
                portal(surfaceAnchor, forward, inside),
                inside ? forward : forward.getOpposite());
    }

    /** Fills the seam slice with deepslate and builds the portal frame, field and light. */
    static List<OldIronMineLayout.Placement> closeAndFrame(
            List<OldIronMineLayout.Placement> original,
            BlockPos surfaceAnchor, Direction forward, boolean inside, BlockState portal) {
        LinkedHashMap<BlockPos, BlockState> cells = new LinkedHashMap<>();
        // The seam lies 42 ahead on the surface side (106 - 64) and 43 ahead inside (107 - 64).
        // Any original cell at that distance is replaced with deepslate.
        int seamAhead = (inside ? 107 : 106) - 64;
        for (OldIronMineLayout.Placement cell : original) {
            BlockState state = MineGeometry.ahead(
                    surfaceAnchor, forward, cell.position()) == seamAhead
                    ? Blocks.DEEPSLATE.defaultBlockState() : cell.state();
            cells.put(cell.position(), state);
        }

        BlockPos center = portal(surfaceAnchor, forward, inside);
        // Of the 25 cells at side -2..2 and up -1..3, the border cells become frame and the inner
        // side -1..1, up 0..2 block becomes portal. The shroomlight then replaces the frame cell
        // at the top centre.
        for (int side = -2; side <= 2; side++) {
            for (int up = -1; up <= 3; up++) {
                BlockPos pos = center.relative(forward.getClockWise(), side).above(up);
                boolean frame = Math.abs(side) == 2 || up == -1 || up == 3;
                cells.put(pos, frame ? Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                        : portal);
            }
        }
        cells.put(center.above(3), Blocks.SHROOMLIGHT.defaultBlockState());
        return AuthoredCaveLayout.placements(cells);
    }

    static void requirePassage(net.minecraft.server.level.ServerLevel surfaceLevel,
                               net.minecraft.server.level.ServerLevel interiorLevel,
                               BlockPos surfaceAnchor, Direction forward) {
        // Cells at ahead 42 and 43 are skipped because they are the portal seams. Cells before 43
        // are read from the surface level and the rest from the interior level.
        for (BlockPos pos : AuthoredCaveLayout.walk(surfaceAnchor, forward)) {
            int ahead = MineGeometry.ahead(surfaceAnchor, forward, pos);
            if (ahead == 42 || ahead == 43) {
                continue;
            }
            net.minecraft.server.level.ServerLevel level =
                    ahead < 43 ? surfaceLevel : interiorLevel;
            if (!MineSafetyShell.isPassableMineCell(level.getBlockState(pos))) {
                throw new IllegalStateException("Blocked portal mine route "
                        + level.dimension().location() + " at " + pos);
            }
        }
        // For each level, all 9 field cells must be the lift-portal block. The arrival must have a
        // collision shape below it and passable feet and head cells.
        for (boolean inside : new boolean[]{false, true}) {
            net.minecraft.server.level.ServerLevel level = inside
                    ? interiorLevel : surfaceLevel;
            BlockPos portal = portal(surfaceAnchor, forward, inside);
            for (int side = -1; side <= 1; side++) {
                for (int up = 0; up <= 2; up++) {
                    if (!level.getBlockState(portal.relative(forward.getClockWise(), side)
                            .above(up)).is(MegaMiningBlocks.MINE_LIFT_PORTAL.get())) {
                        throw new IllegalStateException("Missing mine portal field at " + portal);
                    }
                }
            }
            BlockPos arrival = arrival(surfaceAnchor, forward, inside);
            if (level.getBlockState(arrival.below()).getCollisionShape(level, arrival.below()).isEmpty()
                    || !MineSafetyShell.isPassableMineCell(level.getBlockState(arrival))
                    || !MineSafetyShell.isPassableMineCell(level.getBlockState(arrival.above()))) {
                throw new IllegalStateException("Unsafe mine portal arrival "
                        + level.dimension().location() + " at " + arrival);
            }
        }
    }
}
