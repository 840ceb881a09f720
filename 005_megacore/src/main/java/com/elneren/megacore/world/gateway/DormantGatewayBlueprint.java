/*
 * Produces the block list for a ruined gateway platform, and checks whether an existing gateway
 * still has an intact core, frame and opening. placements lays down, for each column of a 13 by 13
 * square, a deepslate foundation, a patterned floor and cleared headroom, then appends the frame,
 * the lodestone core and four lantern pillars. activationEnvelopeIntact reads the world and tests
 * the core, frame and aperture offsets that placements uses.
 */
package com.elneren.megacore.world.gateway;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Geometry for a ruined gateway platform. Coordinates are relative to the
 * ground anchor.
 */
final class DormantGatewayBlueprint {
    /**
     * The square spans -6 to 6 on x and z, which is 13 columns per side.
     */
    static final int PLATFORM_RADIUS = 6;
    static final int FOUNDATION_DEPTH = 3;
    static final BlockPos CORE_OFFSET = new BlockPos(0, -1, 0);

    private DormantGatewayBlueprint() {
    }

    static List<Placement> placements(BlockPos anchor) {
        ArrayList<Placement> result = new ArrayList<>();

        for (int x = -PLATFORM_RADIUS; x <= PLATFORM_RADIUS; x++) {
            for (int z = -PLATFORM_RADIUS; z <= PLATFORM_RADIUS; z++) {
                BlockPos floor = anchor.offset(x, -1, z);

                // The foundation fills the three blocks below the floor, at anchor y-2 to y-4.
                for (int depth = 1; depth <= FOUNDATION_DEPTH; depth++) {
                    result.add(new Placement(floor.below(depth), Blocks.COBBLED_DEEPSLATE.defaultBlockState()));
                }

                // Chebyshev distance from the centre. Values 5 and 6 form the two outer rings,
                // which are always mossy; the inner 11 by 11 uses the pattern.
                int edge = Math.max(Math.abs(x), Math.abs(z));
                BlockState surface = edge >= PLATFORM_RADIUS - 1
                        ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState()
                        : patternedFloor(anchor, x, z);
                result.add(new Placement(floor, surface));

                // Clear six blocks of headroom above the platform.
                for (int y = 0; y <= 5; y++) {
                    result.add(new Placement(anchor.offset(x, y, z), Blocks.AIR.defaultBlockState()));
                }
            }
        }

        // The frame, the core and the pillars come after the floor and air entries that cover the
        // same positions, so applying the list in order leaves them in place.
        for (BlockPos offset : frameOffsets()) {
            result.add(new Placement(anchor.offset(offset), Blocks.CHISELED_DEEPSLATE.defaultBlockState()));
        }
        result.add(new Placement(anchor.offset(CORE_OFFSET), Blocks.LODESTONE.defaultBlockState()));

        for (BlockPos pillar : List.of(
                anchor.offset(-4, 0, -3),
                anchor.offset(5, 0, -3),
                anchor.offset(-4, 0, 3),
                anchor.offset(5, 0, 3)
        )) {
            result.add(new Placement(pillar, Blocks.POLISHED_DEEPSLATE.defaultBlockState()));
            result.add(new Placement(pillar.above(), Blocks.COBBLED_DEEPSLATE_WALL.defaultBlockState()));
            result.add(new Placement(pillar.above(2), Blocks.SOUL_LANTERN.defaultBlockState()));
        }

        return List.copyOf(result);
    }

    /**
     * Returns false at the first mismatch. A missing core, a broken frame block or anything solid
     * in the opening blocks activation.
     */
    static boolean activationEnvelopeIntact(LevelReader level, BlockPos anchor) {
        if (!level.getBlockState(anchor.offset(CORE_OFFSET)).is(Blocks.LODESTONE)) {
            return false;
        }
        for (BlockPos offset : frameOffsets()) {
            if (!level.getBlockState(anchor.offset(offset)).is(Blocks.CHISELED_DEEPSLATE)) {
                return false;
            }
        }
        for (BlockPos offset : apertureOffsets()) {
            if (!level.getBlockState(anchor.offset(offset)).isAir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a frame four blocks wide: x -1 to 2 along the bottom and top rows, and columns at
     * x=-1 and x=2. The bottom row skips x=0, the core's slot. That gives 3 bottom, 4 top and 6
     * side offsets, 13 in total.
     */
    static List<BlockPos> frameOffsets() {
        ArrayList<BlockPos> result = new ArrayList<>();
        for (int x = -1; x <= 2; x++) {
            if (x != CORE_OFFSET.getX()) {
                result.add(new BlockPos(x, -1, 0));
            }
            result.add(new BlockPos(x, 3, 0));
        }
        for (int y = 0; y <= 2; y++) {
            result.add(new BlockPos(-1, y, 0));
            result.add(new BlockPos(2, y, 0));
        }
        return List.copyOf(result);
    }

    /**
     * The opening inside the frame is two wide (x 0 and 1) and three tall (y 0 to 2), six offsets
     * in total.
     */
    static List<BlockPos> apertureOffsets() {
        ArrayList<BlockPos> result = new ArrayList<>();
        for (int y = 0; y <= 2; y++) {
            result.add(new BlockPos(0, y, 0));
            result.add(new BlockPos(1, y, 0));
        }
        return List.copyOf(result);
    }

    private static BlockState patternedFloor(BlockPos anchor, int x, int z) {
        // Uses world coordinates, so the pattern depends on absolute position. The roll is in 0 to
        // 10: 0 gives cracked (1 in 11), 1 or 2 gives mossy, and the rest give plain bricks. At
        // world (0,0) the roll is 0, so cracked; at world (1,0) it is 31 mod 11 = 9, so plain.
        int roll = Math.floorMod((anchor.getX() + x) * 31 + (anchor.getZ() + z) * 17, 11);
        if (roll == 0) {
            return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
        }
        if (roll <= 2) {
            return Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        }
        return Blocks.STONE_BRICKS.defaultBlockState();
    }

    record Placement(BlockPos position, BlockState state) {
    }
}
