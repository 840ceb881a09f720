// Stand-in for Minecraft's NoiseChunk: walks a noise cell and yields the block state at each point.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseChunk {
    private final RandomState random;
    private final NoiseSettings noiseSettings;
    private final DensityFunctions.BeardifierOrMarker beardifier;
    private final NoiseGeneratorSettings settings;
    private final Aquifer.FluidPicker fluids;
    private int x;
    private int y;
    private int z;

    public NoiseChunk(int cellCountXZ, RandomState random, int firstX, int firstZ, NoiseSettings noiseSettings,
            DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings settings,
            Aquifer.FluidPicker fluids, Blender blender) {
        this.random = random;
        this.noiseSettings = noiseSettings;
        this.beardifier = beardifier;
        this.settings = settings;
        this.fluids = fluids;
        this.x = firstX;
        this.z = firstZ;
    }

    public void initializeForFirstCellX() {
    }

    public void advanceCellX(int cellX) {
    }

    public void selectCellYZ(int cellY, int cellZ) {
    }

    public void updateForY(int blockY, double fraction) {
        y = blockY;
    }

    public void updateForX(int blockX, double fraction) {
        x = blockX;
    }

    public void updateForZ(int blockZ, double fraction) {
        z = blockZ;
    }

    public void stopInterpolation() {
    }

    /** Solid where final density plus the beardifier is positive, fluid below the fluid level, else air. */
    protected BlockState getInterpolatedState() {
        DensityFunction.SinglePointContext context = new DensityFunction.SinglePointContext(x, y, z);
        double density = random.router().finalDensity().compute(context) + beardifier.compute(context);
        if (density > 0.0D) return settings.defaultBlock();
        BlockState fluid = fluids.computeFluid(x, y, z).at(y);
        return fluid != null ? fluid : Blocks.AIR.defaultBlockState();
    }

    /** Highest Y in this column where final density is positive, or Integer.MAX_VALUE when none. */
    public int preliminarySurfaceLevel(int blockX, int blockZ) {
        for (int level = noiseSettings.minY() + noiseSettings.height() - 1; level >= noiseSettings.minY(); level--) {
            if (random.router().finalDensity().compute(new DensityFunction.SinglePointContext(blockX, level, blockZ)) > 0.0D) {
                return level;
            }
        }
        return Integer.MAX_VALUE;
    }
}
