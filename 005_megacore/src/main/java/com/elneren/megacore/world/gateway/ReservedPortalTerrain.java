package com.elneren.megacore.world.gateway;

import com.elneren.megacore.location.NaturalVegetation;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blocks that may stand inside a reserved portal footprint before the portal is built: air and
 * generated terrain (ground, stone, sand, gravel, snow, ice) with its natural vegetation. Player
 * blocks, block entities and fluids are not replaceable.
 */
public final class ReservedPortalTerrain {
    private ReservedPortalTerrain() {
    }

    public static boolean replaceable(BlockState state) {
        if (state.isAir()) return true;
        if (state.hasBlockEntity() || !state.getFluidState().isEmpty()) return false;
        return state.is(BlockTags.DIRT) || state.is(BlockTags.SAND) || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)
                || state.is(Blocks.GRAVEL) || state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK)
                || state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE) || state.is(Blocks.CLAY)
                || state.is(Blocks.SANDSTONE) || state.is(Blocks.DIRT_PATH)
                || NaturalVegetation.contains(state);
    }
}
