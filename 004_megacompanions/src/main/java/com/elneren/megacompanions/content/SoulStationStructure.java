/*
 * Describes the eight part blocks that surround a station controller in a 3×3 footprint. The
 * controller sits in the front-middle cell, and the other cells extend sideways and backwards from
 * its facing. Every public operation walks the same cell list from cells(), so placement,
 * completeness checks, removal and visual syncing agree on positions and on the side and depth
 * values stored in each part's state. controllerPos inverts that mapping to find the controller
 * from any part. placeParts checks for space first and undoes its own writes if a write fails.
 */
package com.elneren.megacompanions.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 小工作站的三格宽、三格深结构契约。
 *
 * <p>矿机与农场共用这套放置、校验和拆除逻辑；方块实体本身只保存中心控制器的数据。</p>
 */
public final class SoulStationStructure {
    public static final int WIDTH = 3;
    public static final int DEPTH = 3;

    private SoulStationStructure() {
    }

    /**
     * 判断工作站结构周围是否存在足够空间。
     *
     * <p>中心方块已由原版放置逻辑占用；完整部件检查避免在不可替换方块内写入部件。</p>
     */
    public static boolean canPlace(Level level, BlockPos controllerPos, Direction facing) {
        // Fails on any cell in an unloaded chunk as well as on any cell holding a non-replaceable
        // block, so placement is refused rather than reaching into an unloaded chunk.
        for (Cell cell : cells(controllerPos, facing)) {
            if (!level.hasChunkAt(cell.pos()) || !level.getBlockState(cell.pos()).canBeReplaced()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 放置对应站种的外观部件。
     *
     * <p>任一部件写入失败时立即移除已放置部件并返回失败，避免留下部分结构。</p>
     */
    public static boolean placeParts(Level level, BlockPos controllerPos, Direction facing,
                                     SoulStationPartBlock partBlock, BlockState visualState) {
        if (!canPlace(level, controllerPos, facing)) {
            return false;
        }

        for (Cell cell : cells(controllerPos, facing)) {
            BlockState partState = partBlock.stateFor(cell.side(), cell.depth(), facing, visualState);
            // setBlock returns false when the write is rejected. removeParts then deletes only
            // cells that already hold partBlock, so blocks that were never overwritten are left
            // alone.
            if (!level.setBlock(cell.pos(), partState, Block.UPDATE_ALL)) {
                removeParts(level, controllerPos, facing, partBlock);
                return false;
            }
        }
        return true;
    }

    /**
     * 验证同站种、同朝向、同位置的部件均仍存在。
     */
    public static boolean isComplete(BlockGetter level, BlockPos controllerPos, Direction facing,
                                     SoulStationPartBlock partBlock) {
        for (Cell cell : cells(controllerPos, facing)) {
            BlockState state = level.getBlockState(cell.pos());
            // SIDE is compared against side + 1, so cell sides -1..1 appear as 0..2 in block
            // state. FACING must also match, so a part with another facing or another part block
            // counts as missing.
            boolean valid = state.is(partBlock)
                    && state.getValue(SoulStationPartBlock.FACING) == facing
                    && state.getValue(SoulStationPartBlock.SIDE) == cell.side() + 1
                    && state.getValue(SoulStationPartBlock.DEPTH) == cell.depth();
            if (!valid) {
                return false;
            }
        }
        return true;
    }

    /**
     * 移除控制器之外的结构部件。
     */
    public static void removeParts(Level level, BlockPos controllerPos, Direction facing,
                                   SoulStationPartBlock partBlock) {
        for (Cell cell : cells(controllerPos, facing)) {
            if (level.getBlockState(cell.pos()).is(partBlock)) {
                level.removeBlock(cell.pos(), false);
            }
        }
    }

    /**
     * 让外观部件跟随控制器状态更新。
     */
    public static void syncPartVisuals(Level level, BlockPos controllerPos, Direction facing,
                                       SoulStationPartBlock partBlock, BlockState controllerState) {
        for (Cell cell : cells(controllerPos, facing)) {
            BlockState current = level.getBlockState(cell.pos());
            if (!current.is(partBlock)) {
                continue;
            }
            BlockState next = partBlock.stateFor(cell.side(), cell.depth(), facing, controllerState);
            // Block states are shared canonical instances, so a reference comparison is enough to
            // skip unchanged parts. UPDATE_CLIENTS refreshes clients without neighbour updates.
            if (next != current) {
                level.setBlock(cell.pos(), next, Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * 由任一结构部件恢复控制器位置。
     */
    public static BlockPos controllerPos(BlockPos partPos, BlockState partState) {
        Direction facing = partState.getValue(SoulStationPartBlock.FACING);
        // Undo the +1 offset stored in SIDE, then step along right and back by the negated
        // offsets. Example: facing north (right = east, back = south), a part at controller + 1
        // east + 2 south has SIDE 2 and DEPTH 2, so side = 1 and the result moves 1 west and 2
        // north, back to the controller.
        int side = partState.getValue(SoulStationPartBlock.SIDE) - 1;
        int depth = partState.getValue(SoulStationPartBlock.DEPTH);
        Direction right = facing.getClockWise();
        Direction back = facing.getOpposite();
        return partPos.relative(right, -side).relative(back, -depth);
    }

    /**
     * 返回控制器正面的作业位置。
     */
    public static BlockPos workPosition(BlockPos controllerPos, Direction facing) {
        // The work target is the block directly in front of the controller, outside the footprint,
        // because depth only grows backwards.
        return controllerPos.relative(facing);
    }

    private static Cell[] cells(BlockPos controllerPos, Direction facing) {
        // Eight cells: the 3×3 grid minus the controller's own cell at side 0, depth 0, which is
        // skipped below so the array fills exactly.
        Cell[] result = new Cell[WIDTH * DEPTH - 1];
        Direction right = facing.getClockWise();
        Direction back = facing.getOpposite();
        int index = 0;
        for (int depth = 0; depth < DEPTH; depth++) {
            for (int side = -1; side <= 1; side++) {
                if (depth == 0 && side == 0) {
                    continue;
                }
                // side runs along facing's clockwise direction and depth grows away from the
                // front. For facing east, right is south and back is west.
                result[index++] = new Cell(side, depth, controllerPos.relative(right, side).relative(back, depth));
            }
        }
        return result;
    }

    private record Cell(int side, int depth, BlockPos pos) {
    }
}
