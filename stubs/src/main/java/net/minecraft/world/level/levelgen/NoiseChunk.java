// Stand-in for Minecraft's NoiseChunk: walks noise cells and yields the block state at each point, the final
// density read at the cell's corners and interpolated between them by the fractions the caller gives.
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
    /** Decides each open or solid point's block; built from the fluid picker. */
    private final Aquifer aquifer;
    private final int firstX;
    private final int firstZ;
    private int x;
    private int y;
    private int z;
    private int cellX;
    private double fractionX;
    private double fractionY;
    private double fractionZ;
    /** The final density at the selected cell's eight corners, indexed x * 4 + y * 2 + z (0 low, 1 high). */
    private final double[] corners = new double[8];
    /** Final density by corner position, so neighbouring cells read a shared corner once. */
    private final java.util.Map<Long, Double> cornerDensity = new java.util.HashMap<>();

    public NoiseChunk(int cellCountXZ, RandomState random, int firstX, int firstZ, NoiseSettings noiseSettings,
            DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings settings,
            Aquifer.FluidPicker fluids, Blender blender) {
        this.random = random;
        this.noiseSettings = noiseSettings;
        this.beardifier = beardifier;
        this.settings = settings;
        this.fluids = fluids;
        // Solid density keeps the default block (null), open points take the picker's fluid at their y, else air.
        this.aquifer = new Aquifer() {
            @Override
            public BlockState computeSubstance(DensityFunction.FunctionContext context, double substance) {
                if (substance > 0.0D) return null;
                BlockState fluid = fluids.computeFluid(context.blockX(), context.blockY(), context.blockZ()).at(context.blockY());
                return fluid != null ? fluid : Blocks.AIR.defaultBlockState();
            }

            @Override
            public boolean shouldScheduleFluidUpdate() {
                return false;
            }
        };
        this.firstX = firstX;
        this.firstZ = firstZ;
        this.x = firstX;
        this.z = firstZ;
    }

    public void initializeForFirstCellX() {
        cornerDensity.clear();
    }

    /** Cell x counts from the first x, in cell widths. */
    public void advanceCellX(int cellX) {
        this.cellX = cellX;
    }

    /** Cell y counts from the cell holding the lowest y; cell z from the first z. Reads the cell's corners. */
    public void selectCellYZ(int cellY, int cellZ) {
        int width = noiseSettings.getCellWidth();
        int height = noiseSettings.getCellHeight();
        int lowX = firstX + cellX * width;
        int lowY = (Math.floorDiv(noiseSettings.minY(), height) + cellY) * height;
        int lowZ = firstZ + cellZ * width;
        for (int corner = 0; corner < 8; corner++) {
            corners[corner] = cornerDensity(lowX + (corner >> 2) * width, lowY + (corner >> 1 & 1) * height,
                    lowZ + (corner & 1) * width);
        }
    }

    private double cornerDensity(int cornerX, int cornerY, int cornerZ) {
        return cornerDensity.computeIfAbsent(net.minecraft.core.BlockPos.asLong(cornerX, cornerY, cornerZ), key ->
                random.router().finalDensity().compute(new DensityFunction.SinglePointContext(cornerX, cornerY, cornerZ)));
    }

    public void updateForY(int blockY, double fraction) {
        y = blockY;
        fractionY = fraction;
    }

    public void updateForX(int blockX, double fraction) {
        x = blockX;
        fractionX = fraction;
    }

    public void updateForZ(int blockZ, double fraction) {
        z = blockZ;
        fractionZ = fraction;
    }

    public void stopInterpolation() {
        cornerDensity.clear();
    }

    /** The aquifer's block for the interpolated final density plus the beardifier; the default block where it gives none. */
    protected BlockState getInterpolatedState() {
        DensityFunction.SinglePointContext context = new DensityFunction.SinglePointContext(x, y, z);
        BlockState state = aquifer.computeSubstance(context, interpolated() + beardifier.compute(context));
        return state != null ? state : settings.defaultBlock();
    }

    private double interpolated() {
        double[] alongZ = new double[4];
        for (int i = 0; i < 4; i++) alongZ[i] = corners[i * 2] + fractionZ * (corners[i * 2 + 1] - corners[i * 2]);
        double low = alongZ[0] + fractionY * (alongZ[1] - alongZ[0]);
        double high = alongZ[2] + fractionY * (alongZ[3] - alongZ[2]);
        return low + fractionX * (high - low);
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
