// Stand-in for Minecraft's ChunkGeneratorStructureState: the seeded state structure placement reads.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final long levelSeed;
    private final java.util.List<net.minecraft.world.level.levelgen.structure.StructureSet> possibleStructureSets;

    public ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long levelSeed,
            java.util.List<net.minecraft.world.level.levelgen.structure.StructureSet> possibleStructureSets) {
        this.randomState = randomState;
        this.biomeSource = biomeSource;
        this.levelSeed = levelSeed;
        this.possibleStructureSets = java.util.List.copyOf(possibleStructureSets);
    }

    /** Placements of every structure set that holds the structure, as the set registry lists them. */
    public java.util.List<net.minecraft.world.level.levelgen.structure.placement.StructurePlacement> getPlacementsForStructure(
            net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure> structure) {
        // Filters every set on each call, with no biome check, where Minecraft precomputes
        // placements once and keeps only structures whose biomes the biome source can produce.
        return possibleStructureSets.stream()
                .filter(set -> set.structures().stream().anyMatch(entry -> entry.structure().value() == structure.value()))
                .map(net.minecraft.world.level.levelgen.structure.StructureSet::placement)
                .toList();
    }

    public RandomState randomState() {
        return randomState;
    }

    public long getLevelSeed() {
        return levelSeed;
    }
}
