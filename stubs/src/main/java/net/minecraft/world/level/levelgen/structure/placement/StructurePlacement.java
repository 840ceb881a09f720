// Stand-in for Minecraft's StructurePlacement: which chunks a structure set may start in.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * Holds shared placement settings and their codec fields, and gives the locate block and a
 * start-chunk test that subclasses decide.
 */
public abstract class StructurePlacement {
    /**
     * Accepts any list of at least three ints, unbounded; Minecraft limits each value to 16 either
     * way.
     */
    private static final Codec<Vec3i> OFFSET_CODEC = Codec.INT.listOf().xmap(
            list -> new Vec3i(list.get(0), list.get(1), list.get(2)),
            offset -> java.util.List.of(offset.getX(), offset.getY(), offset.getZ()));

    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency,
            int salt, Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    protected static <S extends StructurePlacement> Products.P5<RecordCodecBuilder.Mu<S>, Vec3i,
            FrequencyReductionMethod, Float, Integer, Optional<ExclusionZone>> placementCodec(
            RecordCodecBuilder.Instance<S> instance) {
        return instance.group(
                OFFSET_CODEC.optionalFieldOf("locate_offset", new Vec3i(0, 0, 0)).forGetter(p -> ((StructurePlacement) p).locateOffset),
                FrequencyReductionMethod.CODEC.optionalFieldOf("frequency_reduction_method",
                        FrequencyReductionMethod.DEFAULT).forGetter(p -> ((StructurePlacement) p).frequencyReductionMethod),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("frequency", 1.0F).forGetter(p -> ((StructurePlacement) p).frequency),
                Codec.INT.fieldOf("salt").forGetter(p -> ((StructurePlacement) p).salt),
                ExclusionZone.CODEC.optionalFieldOf("exclusion_zone").forGetter(p -> ((StructurePlacement) p).exclusionZone));
    }

    public Vec3i locateOffset() { return locateOffset; }

    public int salt() { return salt; }

    /** The block a locate command reports for a start in this chunk. */
    public net.minecraft.core.BlockPos getLocatePos(net.minecraft.world.level.ChunkPos chunk) {
        return new net.minecraft.core.BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ())
                .offset(locateOffset.getX(), locateOffset.getY(), locateOffset.getZ());
    }

    /** True when the placement allows a start in this chunk. */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // Only the subclass test counts; Minecraft also applies frequency through its reduction
        // method, and the exclusion zone, both stored but not checked here.
        return isPlacementChunk(state, chunkX, chunkZ);
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    public abstract StructurePlacementType<?> type();

    public enum FrequencyReductionMethod {
        DEFAULT("default"),
        LEGACY_TYPE_1("legacy_type_1"),
        LEGACY_TYPE_2("legacy_type_2"),
        LEGACY_TYPE_3("legacy_type_3");

        public static final Codec<FrequencyReductionMethod> CODEC = Codec.STRING.xmap(
                name -> valueOf(name.toUpperCase(java.util.Locale.ROOT)), method -> method.name);

        private final String name;

        FrequencyReductionMethod(String name) {
            this.name = name;
        }
    }

    /** Keeps starts away from another structure set, by a number of chunks. */
    public record ExclusionZone(String otherSet, int chunkCount) {
        public static final Codec<ExclusionZone> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("other_set").forGetter(ExclusionZone::otherSet),
                Codec.intRange(1, 16).fieldOf("chunk_count").forGetter(ExclusionZone::chunkCount))
                .apply(instance, ExclusionZone::new));
    }
}
