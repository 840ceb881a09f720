// Stand-in for Minecraft's ChunkGenerator: terrain heights, columns and biomes of a dimension.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** First free Y above the highest block the heightmap counts. */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random);

    /** Checks the generator's settings; a plain generator has nothing to check. */
    public void validate() {
    }

    /** Recomputes which features run in each step; this generator places none by step. */
    public void refreshFeaturesPerStep() {
    }

    /** Places the biome features of the chunk through the region around it; this generator places none by step. */
    public void applyBiomeDecoration(net.minecraft.world.level.WorldGenLevel level, ChunkAccess chunk,
            net.minecraft.world.level.StructureManager structureManager) {
    }

    /** For each structure set (in id order) whose placement picks this chunk, the first valid start of its members. */
    public void createStructures(net.minecraft.core.RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
            net.minecraft.world.level.StructureManager structureManager, ChunkAccess chunk,
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templateManager) {
        net.minecraft.world.level.ChunkPos pos = chunk.getPos();
        var sets = new java.util.ArrayList<>(registryAccess.registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE_SET).entrySet());
        sets.sort(java.util.Comparator.comparing(entry -> entry.getKey().location().toString()));
        for (var entry : sets) {
            var set = entry.getValue();
            if (!set.placement().isStructureChunk(structureState, pos.x, pos.z)) continue;
            for (var member : set.structures()) {
                var structure = member.structure().value();
                var start = structure.generate(registryAccess, this, biomeSource, structureState.randomState(), templateManager,
                        structureState.getLevelSeed(), pos, 0, chunk, biome -> true);
                if (start.isValid()) {
                    chunk.setStartForStructure(structure, start);
                    break;
                }
            }
        }
    }

    public abstract int getSeaLevel();

    public abstract int getMinY();

    public int getFirstFreeHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return getBaseHeight(x, z, type, level, random);
    }

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return getBaseHeight(x, z, type, level, random) - 1;
    }
}
