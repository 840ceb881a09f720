// Stand-in for Minecraft's RandomSpreadStructurePlacement: one start per spacing-sized grid cell.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

/**
 * Gives each spacing-wide cell of chunks one start chunk, offset from its corner by seeded draws
 * below spacing minus separation.
 */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    public static final MapCodec<RandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.mapCodec(instance ->
            placementCodec(instance)
                    .and(Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing))
                    .and(Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation))
                    .apply(instance, RandomSpreadStructurePlacement::new));
    public static final StructurePlacementType<RandomSpreadStructurePlacement> TYPE = () -> CODEC;

    private final int spacing;
    private final int separation;

    public RandomSpreadStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod,
            float frequency, int salt, Optional<ExclusionZone> exclusionZone, int spacing, int separation) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.spacing = spacing;
        this.separation = separation;
    }

    public int spacing() { return spacing; }

    public int separation() { return separation; }

    /** The chunk of the grid cell holding (chunkX, chunkZ) where this placement puts its start. */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, spacing);
        int cellZ = Math.floorDiv(chunkZ, spacing);
        LegacyRandomSource random = new LegacyRandomSource(cellX * 341873128712L + cellZ * 132897987541L + seed + salt());
        // Linear only; Minecraft also has a triangular spread and rejects separation at or above
        // spacing, which is clamped to range 1 here.
        int range = Math.max(1, spacing - separation);
        return new ChunkPos(cellX * spacing + random.nextInt(range), cellZ * spacing + random.nextInt(range));
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos potential = getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ);
        return potential.x == chunkX && potential.z == chunkZ;
    }

    @Override
    public StructurePlacementType<?> type() {
        return TYPE;
    }
}
