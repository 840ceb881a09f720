/*
 * Defines a structure placement whose chunk test accepts a single chunk: the one that
 * StarterSpawnRegion derives from the generator's random state. The codec reuses the standard
 * placement fields and passes them unchanged to the base class, so only the chunk test differs
 * from stock placement.
 */
package com.elneren.megastart.shelter;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

final class StarterSpawnStructurePlacement extends StructurePlacement {
    /**
     * Decodes only the shared placement fields, because this placement has no settings of its own.
     */
    static final MapCodec<StarterSpawnStructurePlacement> CODEC = RecordCodecBuilder.mapCodec(instance ->
            placementCodec(instance).apply(instance, StarterSpawnStructurePlacement::new));

    private StarterSpawnStructurePlacement(
            Vec3i locateOffset,
            FrequencyReductionMethod frequencyReductionMethod,
            float frequency,
            int salt,
            Optional<ExclusionZone> exclusionZone
    ) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState structureState, int x, int z) {
        // The target is recomputed from the random state on each query instead of being stored, so
        // every check in a world compares against the same chunk.
        ChunkPos starterChunk = StarterSpawnRegion.starterChunk(structureState.randomState());
        return x == starterChunk.x && z == starterChunk.z;
    }

    @Override
    public StructurePlacementType<?> type() {
        return SurvivorShelterWorldgen.STARTER_SPAWN_PLACEMENT.get();
    }
}
