// Stand-in for Minecraft's FlatLevelSource: a "minecraft:flat" dimension generator, its layers stacked from the bottom.
package net.minecraft.world.level.levelgen.flat;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class FlatLevelSource extends ChunkGenerator {
    private final List<BlockState> layers;
    private final int minY;

    /** One biome everywhere; each layer one block thick, the first at minY (no layers: a void world). */
    public FlatLevelSource(Holder<Biome> biome, List<BlockState> layers, int minY) {
        super(new FixedBiomeSource(biome));
        this.layers = List.copyOf(layers);
        this.minY = minY;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return level.getMinBuildHeight() + layers.size();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        return new NoiseColumn(level.getMinBuildHeight(), layers.toArray(BlockState[]::new));
    }

    @Override
    public int getSeaLevel() {
        return minY;
    }

    @Override
    public int getMinY() {
        return minY;
    }
}
