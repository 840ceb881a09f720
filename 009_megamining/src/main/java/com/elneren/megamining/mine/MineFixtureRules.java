/*
 * Checks authored block layouts: every hanging lantern must have an authored timber block
 * (stripped spruce log, spruce log or crimson stem) directly above it within the same layout map,
 * otherwise the layout is rejected.
 */
package com.elneren.megamining.mine;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

final class MineFixtureRules {
    private MineFixtureRules() {
    }

    /**
     * The support lookup uses only the given map, so a lantern hanging from a block outside the
     * layout still fails. Standing lanterns and other blocks are skipped. The first detached
     * lantern found throws, with its position in the message.
     */
    static void requireSupportedHangingLanterns(Map<BlockPos, BlockState> blocks, String layoutName) {
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockState fixture = entry.getValue();
            if (!fixture.is(Blocks.LANTERN)
                    || !fixture.hasProperty(LanternBlock.HANGING)
                    || !fixture.getValue(LanternBlock.HANGING)) {
                continue;
            }
            BlockState support = blocks.get(entry.getKey().above());
            if (support == null || !isAuthoredTimber(support)) {
                throw new IllegalStateException(layoutName + " has a detached hanging lantern at "
                        + entry.getKey().toShortString());
            }
        }
    }

    private static boolean isAuthoredTimber(BlockState state) {
        return state.is(Blocks.STRIPPED_SPRUCE_LOG)
                || state.is(Blocks.SPRUCE_LOG)
                || state.is(Blocks.CRIMSON_STEM);
    }
}
