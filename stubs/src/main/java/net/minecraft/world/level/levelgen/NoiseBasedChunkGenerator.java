// Stand-in for Minecraft's NoiseBasedChunkGenerator: terrain from the router's final density, read through a NoiseChunk.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;
    private final Supplier<Aquifer.FluidPicker> globalFluidPicker;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
        this.globalFluidPicker = () -> {
            NoiseGeneratorSettings value = settings.value();
            Aquifer.FluidStatus sea = new Aquifer.FluidStatus(value.seaLevel(), value.defaultFluid());
            return (x, y, z) -> sea;
        };
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    @Override
    public int getMinY() {
        return settings.value().noiseSettings().minY();
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(level);
        BlockState[] column = new BlockState[noise.height()];
        int found = fillColumn(x, z, noise, random, column, type.isOpaque());
        return found >= 0 ? noise.minY() + found + 1 : noise.minY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(level);
        BlockState[] column = new BlockState[noise.height()];
        fillColumn(x, z, noise, random, column, state -> false);
        return new NoiseColumn(noise.minY(), column);
    }

    /**
     * Fills the column's states from the top down, as a NoiseChunk over the column's cell yields them, until one
     * passes the test; gives that state's index from minY, or -1 when none does.
     */
    private int fillColumn(int x, int z, NoiseSettings noise, RandomState random, BlockState[] column,
            Predicate<BlockState> stop) {
        NoiseGeneratorSettings value = settings.value();
        int width = noise.getCellWidth();
        int height = noise.getCellHeight();
        int lowX = Math.floorDiv(x, width) * width;
        int lowZ = Math.floorDiv(z, width) * width;
        int lowestCell = Math.floorDiv(noise.minY(), height);
        NoiseChunk chunk = new NoiseChunk(1, random, lowX, lowZ, noise, NoBeard.INSTANCE, value,
                globalFluidPicker.get(), Blender.empty());
        chunk.initializeForFirstCellX();
        chunk.advanceCellX(0);
        try {
            int selected = Integer.MIN_VALUE;
            for (int i = column.length - 1; i >= 0; i--) {
                int y = noise.minY() + i;
                int cellY = Math.floorDiv(y, height) - lowestCell;
                if (cellY != selected) chunk.selectCellYZ(selected = cellY, 0);
                chunk.updateForY(y, (double) Math.floorMod(y, height) / height);
                chunk.updateForX(x, (double) (x - lowX) / width);
                chunk.updateForZ(z, (double) (z - lowZ) / width);
                BlockState state = chunk.getInterpolatedState();
                column[i] = state != null ? state : value.defaultBlock();
                if (stop.test(column[i])) return i;
            }
            return -1;
        } finally {
            chunk.stopInterpolation();
        }
    }

    /** No structure adjustment: the base terrain is the noise alone. */
    private enum NoBeard implements DensityFunctions.BeardifierOrMarker {
        INSTANCE;

        @Override public double compute(FunctionContext context) { return 0.0D; }
        @Override public double minValue() { return 0.0D; }
        @Override public double maxValue() { return 0.0D; }
        @Override public net.minecraft.util.KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return DensityFunctions.BeardifierOrMarker.CODEC;
        }
    }
}
