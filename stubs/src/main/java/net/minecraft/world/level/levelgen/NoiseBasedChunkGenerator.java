// Stand-in for Minecraft's NoiseBasedChunkGenerator: terrain from the router's final density.
package net.minecraft.world.level.levelgen;

import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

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
        for (int y = noise.minY() + noise.height() - 1; y >= noise.minY(); y--) {
            if (type.isOpaque().test(stateAt(x, y, z, random))) return y + 1;
        }
        return noise.minY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(level);
        BlockState[] column = new BlockState[noise.height()];
        for (int i = 0; i < column.length; i++) column[i] = stateAt(x, noise.minY() + i, z, random);
        return new NoiseColumn(noise.minY(), column);
    }

    private BlockState stateAt(int x, int y, int z, RandomState random) {
        NoiseGeneratorSettings value = settings.value();
        if (random.router().finalDensity().compute(new DensityFunction.SinglePointContext(x, y, z)) > 0.0D) {
            return value.defaultBlock();
        }
        BlockState fluid = globalFluidPicker.get().computeFluid(x, y, z).at(y);
        return fluid != null ? fluid : Blocks.AIR.defaultBlockState();
    }
}
