// Stand-in for Minecraft's SpawnPlacementTypes: on solid ground, in water, in lava, or anywhere.
package net.minecraft.world.entity;

import net.minecraft.tags.FluidTags;

/**
 * ON_GROUND here tests only for air and fluids, simpler than the game's valid-spawn-block checks.
 */
public interface SpawnPlacementTypes {
    SpawnPlacementType NO_RESTRICTIONS = (level, pos, type) -> true;
    SpawnPlacementType ON_GROUND = (level, pos, type) -> level.getBlockState(pos).isAir()
            && level.getBlockState(pos.above()).isAir() && !level.getBlockState(pos.below()).isAir()
            && level.getBlockState(pos.below()).getFluidState().isEmpty();
    SpawnPlacementType IN_WATER = (level, pos, type) -> level.getBlockState(pos).getFluidState().is(FluidTags.WATER);
    SpawnPlacementType IN_LAVA = (level, pos, type) -> level.getBlockState(pos).getFluidState().is(FluidTags.LAVA);
}
