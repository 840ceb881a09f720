// Stand-in for Minecraft's Aquifer: the fluid picker that decides the fluid level at a position.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    /** The block at a point of the given density: null keeps the generator's solid block. */
    BlockState computeSubstance(DensityFunction.FunctionContext context, double substance);

    boolean shouldScheduleFluidUpdate();

    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    /** Fluid fills every empty cell at or below fluidLevel. */
    record FluidStatus(int fluidLevel, BlockState fluidType) {
        public BlockState at(int y) {
            return y < fluidLevel ? fluidType : null;
        }
    }
}
