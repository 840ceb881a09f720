/*
 * Wraps an authored block map with generated stone so that passable cells are enclosed and falling
 * blocks rest on solid footing. Both entry points follow the same steps: replace falling blocks
 * that sit over passable or fluid cells, collect shell cells only where the authored map has no
 * entry, build a map with the shell first and the authored blocks after it, then verify the
 * result. prependAroundPassable encloses every passable cell on all six faces. prependDescentShell
 * instead lines the roof and walls of a 32-step sloping corridor. Shell material is chosen
 * deterministically from each cell's coordinates.
 */
package com.elneren.megamining.mine;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Adds stable geology around passable mine cells and beneath falling blocks. */
final class MineSafetyShell {
    private MineSafetyShell() {
    }

    static Map<BlockPos, BlockState> prependAroundPassable(Map<BlockPos, BlockState> blocks) {
        Map<BlockPos, BlockState> authored = stabilizeUnsupportedFallingBlocks(blocks);
        Map<BlockPos, BlockState> shell = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockState> entry : authored.entrySet()) {
            // Air counts as passable, so every authored air cell gets all six neighbours filled
            // unless they are already authored.
            if (isPassableMineCell(entry.getValue())) {
                for (Direction direction : Direction.values()) {
                    addShellUnlessAuthored(shell, authored, entry.getKey().relative(direction));
                }
            }
            // Falling blocks need solid footing beneath them unless that cell is already authored.
            if (entry.getValue().getBlock() instanceof FallingBlock) {
                addShellUnlessAuthored(shell, authored, entry.getKey().below());
            }
        }
        Map<BlockPos, BlockState> ordered = prepend(shell, authored);
        // The checks run on the combined map, so an authored neighbour counts as enclosure even
        // when it is passable itself.
        requireClosedPassableVolume(ordered);
        requireSupportedFallingBlocks(ordered);
        return ordered;
    }

    /**
     * For each step s from 1 to 32 ahead, floorUp = verticalOffset - 1 - s and roofUp = floorUp +
     * headroom + 1. For example, with verticalOffset 0 and headroom 3, step 1 gives floor -2 and
     * roof 2. The roof row spans right -3 to 3.
     */
    static Map<BlockPos, BlockState> prependDescentShell(Map<BlockPos, BlockState> blocks,
                                                        BlockPos anchor,
                                                        Direction forward,
                                                        int verticalOffset,
                                                        int headroom) {
        Map<BlockPos, BlockState> authored = stabilizeUnsupportedFallingBlocks(blocks);
        Map<BlockPos, BlockState> shell = new LinkedHashMap<>();
        for (int step = 1; step <= 32; step++) {
            int floorUp = verticalOffset - 1 - step;
            int roofUp = floorUp + headroom + 1;
            for (int right = -3; right <= 3; right++) {
                addShellUnlessAuthored(shell, authored,
                        MineGeometry.at(anchor, forward, right, roofUp, step));
            }
            // Side walls at right -3 and 3 start only at step 4 and run from floor to roof
            // inclusive.
            if (step >= 4) {
                for (int up = floorUp; up <= roofUp; up++) {
                    addShellUnlessAuthored(shell, authored,
                            MineGeometry.at(anchor, forward, -3, up, step));
                    addShellUnlessAuthored(shell, authored,
                            MineGeometry.at(anchor, forward, 3, up, step));
                }
            }
        }
        for (Map.Entry<BlockPos, BlockState> entry : authored.entrySet()) {
            if (entry.getValue().getBlock() instanceof FallingBlock) {
                addShellUnlessAuthored(shell, authored, entry.getKey().below());
            }
        }
        Map<BlockPos, BlockState> ordered = prepend(shell, authored);
        requireDescentShell(ordered, anchor, forward, verticalOffset, headroom);
        requireSupportedFallingBlocks(ordered);
        return ordered;
    }

    private static Map<BlockPos, BlockState> stabilizeUnsupportedFallingBlocks(
            Map<BlockPos, BlockState> blocks) {
        // Conditions are read from the original map while replacements go into the copy. A falling
        // block with no entry below is kept here and gets generated footing later.
        Map<BlockPos, BlockState> stabilized = new LinkedHashMap<>(blocks);
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            if (!(entry.getValue().getBlock() instanceof FallingBlock)) continue;
            BlockState below = blocks.get(entry.getKey().below());
            if (below != null
                    && (isPassableMineCell(below) || !below.getFluidState().isEmpty())) {
                // Replacing an existing key keeps its place in the LinkedHashMap's order.
                stabilized.put(entry.getKey(), stableGeology(entry.getKey()));
            }
        }
        return stabilized;
    }

    private static void addShellUnlessAuthored(Map<BlockPos, BlockState> shell,
                                               Map<BlockPos, BlockState> authored,
                                               BlockPos position) {
        // Authored cells are never overwritten, and putIfAbsent keeps the first generated state
        // for a cell. Keys are stored immutable so a mutable position cannot change later.
        if (!authored.containsKey(position)) {
            shell.putIfAbsent(position.immutable(), stableGeology(position));
        }
    }

    private static Map<BlockPos, BlockState> prepend(Map<BlockPos, BlockState> shell,
                                                     Map<BlockPos, BlockState> authored) {
        // The shell never holds authored keys, so the result lists all shell cells first, then the
        // authored cells with their states unchanged.
        Map<BlockPos, BlockState> ordered = new LinkedHashMap<>(shell.size() + authored.size());
        ordered.putAll(shell);
        ordered.putAll(authored);
        return ordered;
    }

    private static BlockState stableGeology(BlockPos position) {
        // floorMod keeps the phase in 0 to 10 for negative coordinates. For example, (1, -1, 0)
        // gives 31 - 13 = 18, and 18 mod 11 = 7, which selects deepslate. Below y 0 the deepslate
        // set is used: phase 0 is tuff, 1 and 2 are cobbled deepslate, and the rest are deepslate.
        int phase = Math.floorMod(position.getX() * 31 + position.getY() * 13
                + position.getZ() * 17, 11);
        if (position.getY() < 0) {
            return switch (phase) {
                case 0 -> Blocks.TUFF.defaultBlockState();
                case 1, 2 -> Blocks.COBBLED_DEEPSLATE.defaultBlockState();
                default -> Blocks.DEEPSLATE.defaultBlockState();
            };
        }
        return switch (phase) {
            case 0 -> Blocks.COBBLESTONE.defaultBlockState();
            case 1, 2 -> Blocks.ANDESITE.defaultBlockState();
            default -> Blocks.STONE.defaultBlockState();
        };
    }

    /** Cells a player can move through; each needs enclosing material on all six faces. */
    static boolean isPassableMineCell(BlockState state) {
        // Rails, lanterns, chains and cobwebs count as passable, so they also need enclosure and
        // are rejected as footing for falling blocks.
        return state.isAir()
                || state.is(Blocks.COBWEB)
                || state.is(Blocks.RAIL)
                || state.is(Blocks.LANTERN)
                || state.is(Blocks.CHAIN);
    }

    private static void requireClosedPassableVolume(Map<BlockPos, BlockState> blocks) {
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            if (!isPassableMineCell(entry.getValue())) continue;
            for (Direction direction : Direction.values()) {
                // Any neighbour with no entry fails the check; a neighbour that is present counts
                // even if it is passable.
                if (!blocks.containsKey(entry.getKey().relative(direction))) {
                    throw new IllegalStateException(
                            "Mine safety shell has an open fluid face at " + entry.getKey());
                }
            }
        }
    }

    private static void requireSupportedFallingBlocks(Map<BlockPos, BlockState> blocks) {
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            if (!(entry.getValue().getBlock() instanceof FallingBlock)) continue;
            BlockState below = blocks.get(entry.getKey().below());
            // Footing must exist, must not be passable and must hold no fluid, so a waterlogged
            // block below also fails.
            if (below == null || isPassableMineCell(below)
                    || !below.getFluidState().isEmpty()) {
                throw new IllegalStateException(
                        "Authored falling block has no stable footing at " + entry.getKey());
            }
        }
    }

    /**
     * Walks the same cells the descent shell fills, so authored blocks inside that band must also
     * be solid; authored air there throws.
     */
    private static void requireDescentShell(Map<BlockPos, BlockState> blocks,
                                            BlockPos anchor,
                                            Direction forward,
                                            int verticalOffset,
                                            int headroom) {
        for (int step = 1; step <= 32; step++) {
            int floorUp = verticalOffset - 1 - step;
            int roofUp = floorUp + headroom + 1;
            for (int right = -3; right <= 3; right++) {
                requireStable(blocks, MineGeometry.at(anchor, forward, right, roofUp, step));
            }
            if (step >= 4) {
                for (int up = floorUp; up <= roofUp; up++) {
                    requireStable(blocks, MineGeometry.at(anchor, forward, -3, up, step));
                    requireStable(blocks, MineGeometry.at(anchor, forward, 3, up, step));
                }
            }
        }
    }

    private static void requireStable(Map<BlockPos, BlockState> blocks, BlockPos position) {
        BlockState state = blocks.get(position);
        // Unlike the footing check, this only rejects a missing entry, air, fluid or a falling
        // block, so a lantern or rail here would pass.
        if (state == null || state.isAir() || !state.getFluidState().isEmpty()
                || state.getBlock() instanceof FallingBlock) {
            throw new IllegalStateException("Mine safety shell is unstable at " + position);
        }
    }
}
