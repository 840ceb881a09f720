/*
 * Decides whether a block state counts as natural vegetation. Bee nests always qualify; any other
 * block with a block entity is excluded; otherwise the block must be a bush or growing-plant head
 * or body, or carry a tree-replaceable, flower, sapling or coral tag.
 */
package com.elneren.megacore.location;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.GrowingPlantBodyBlock;
import net.minecraft.world.level.block.GrowingPlantHeadBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Identifies decoration that belongs to generated terrain rather than players. */
public final class NaturalVegetation {
    private NaturalVegetation() {}

    public static boolean contains(BlockState state) {
        // This check comes before the block-entity test because a bee nest has a block entity and
        // would otherwise be rejected.
        if (state.is(Blocks.BEE_NEST)) { return true; }
        if (state.hasBlockEntity()) { return false; }
        return state.getBlock() instanceof BushBlock || state.getBlock() instanceof GrowingPlantHeadBlock
            || state.getBlock() instanceof GrowingPlantBodyBlock || state.is(BlockTags.REPLACEABLE_BY_TREES)
            || state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS) || state.is(BlockTags.CORAL_PLANTS)
            || state.is(BlockTags.CORALS) || state.is(BlockTags.WALL_CORALS);
    }
}
