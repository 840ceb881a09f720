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
        // One fluid level everywhere, the default fluid below sea level; Minecraft's picker also
        // puts lava below the lower of y -54 and sea level.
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
        NoiseChunk chunk = cellChunk(x, z, noise, random);
        int found = fillColumn(chunk, x, z, noise, column, type.isOpaque());
        chunk.stopInterpolation();
        return found >= 0 ? noise.minY() + found + 1 : noise.minY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(level);
        BlockState[] column = new BlockState[noise.height()];
        NoiseChunk chunk = cellChunk(x, z, noise, random);
        fillColumn(chunk, x, z, noise, column, state -> false);
        chunk.stopInterpolation();
        return new NoiseColumn(noise.minY(), column);
    }

    /**
     * The base columns of the noise cell that holds the column, by x, then z, from the cell's low corner: one NoiseChunk
     * over the cell reads its corners once for all of them.
     */
    public NoiseColumn[] getBaseCellColumns(int x, int z, LevelHeightAccessor level, RandomState random) {
        // Minecraft's NoiseBasedChunkGenerator has no method like this one.
        NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(level);
        int width = noise.getCellWidth();
        int lowX = Math.floorDiv(x, width) * width;
        int lowZ = Math.floorDiv(z, width) * width;
        NoiseChunk chunk = cellChunk(x, z, noise, random);
        NoiseColumn[] columns = new NoiseColumn[width * width];
        for (int i = 0; i < columns.length; i++) {
            BlockState[] column = new BlockState[noise.height()];
            fillColumn(chunk, lowX + i / width, lowZ + i % width, noise, column, state -> false);
            columns[i] = new NoiseColumn(noise.minY(), column);
        }
        chunk.stopInterpolation();
        return columns;
    }

    /** A NoiseChunk over the one noise cell column that holds the column. */
    private NoiseChunk cellChunk(int x, int z, NoiseSettings noise, RandomState random) {
        int width = noise.getCellWidth();
        NoiseChunk chunk = new NoiseChunk(1, random, Math.floorDiv(x, width) * width, Math.floorDiv(z, width) * width, noise,
                NoBeard.INSTANCE, settings.value(), globalFluidPicker.get(), Blender.empty());
        chunk.initializeForFirstCellX();
        chunk.advanceCellX(0);
        return chunk;
    }

    /**
     * Fills the column's states from the top down, as the NoiseChunk over the column's cell yields them, until one
     * passes the test; gives that state's index from minY, or -1 when none does.
     */
    private int fillColumn(NoiseChunk chunk, int x, int z, NoiseSettings noise, BlockState[] column, Predicate<BlockState> stop) {
        NoiseGeneratorSettings value = settings.value();
        int width = noise.getCellWidth();
        int height = noise.getCellHeight();
        int lowX = Math.floorDiv(x, width) * width;
        int lowZ = Math.floorDiv(z, width) * width;
        int lowestCell = Math.floorDiv(noise.minY(), height);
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
