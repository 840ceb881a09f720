// Stand-in for Minecraft's Structure: where a structure may start and which pieces it lays out there.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(
            RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(structure -> structure.settings);
    }

    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(settingsCodec(instance)).apply(instance, factory));
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /** The start this structure would have in the context's chunk, or an invalid one. */
    public StructureStart generate(GenerationContext context, int references) {
        Optional<GenerationStub> stub = findGenerationPoint(context);
        // Builds a fresh empty start here, where Minecraft returns its shared invalid start.
        if (stub.isEmpty()) return new StructureStart(this, context.chunkPos(), references, new PiecesContainer(java.util.List.of()));
        return new StructureStart(this, context.chunkPos(), references, stub.get().getPiecesBuilder().build());
    }

    /**
     * The start this structure would have in the chunk, with a random seeded from the level seed and
     * chunk. The biome filter is not modelled, so the predicate is not consulted.
     */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource,
            RandomState randomState, StructureTemplateManager templates, long seed, ChunkPos chunkPos, int references,
            LevelHeightAccessor heightAccessor,
            java.util.function.Predicate<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> validBiome) {
        // Minecraft instead seeds a legacy random with its large-feature seed for the chunk's
        // coordinates, so the sequences differ from Minecraft's.
        WorldgenRandom random = new WorldgenRandom(net.minecraft.util.RandomSource.create(
                seed ^ chunkPos.toLong() * 341873128712L));
        return generate(new GenerationContext(registryAccess, generator, biomeSource, randomState, templates, random,
                seed, chunkPos, heightAccessor), references);
    }

    /** Step and terrain handling a structure type is configured with (the biome filter is not modelled). */
    public record StructureSettings(TerrainAdjustment terrainAdaptation) {
        public static final MapCodec<StructureSettings> CODEC = TerrainAdjustment.CODEC
                .optionalFieldOf("terrain_adaptation", TerrainAdjustment.NONE)
                .xmap(StructureSettings::new, StructureSettings::terrainAdaptation);
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator,
            BiomeSource biomeSource, RandomState randomState, StructureTemplateManager structureTemplateManager,
            WorldgenRandom random, long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
    }

    public static final class GenerationStub {
        private final BlockPos position;
        private final Either<Consumer<StructurePiecesBuilder>, StructurePiecesBuilder> generator;

        public GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
            this(position, Either.left(generator));
        }

        public GenerationStub(BlockPos position, Either<Consumer<StructurePiecesBuilder>, StructurePiecesBuilder> generator) {
            this.position = position;
            this.generator = generator;
        }

        public BlockPos position() {
            return position;
        }

        public StructurePiecesBuilder getPiecesBuilder() {
            return generator.map(consumer -> {
                StructurePiecesBuilder builder = new StructurePiecesBuilder();
                consumer.accept(builder);
                return builder;
            }, builder -> builder);
        }
    }
}
