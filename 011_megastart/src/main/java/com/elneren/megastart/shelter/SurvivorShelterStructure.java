/*
 * Builds the survivor shelter structure from a plan returned by StarterSpawnRegion. It logs the
 * chosen start chunk, entry, anchor and the two heights. It then returns one generation stub at
 * the plan's anchor that holds a single MANOR piece. The codec reads only the standard structure
 * settings.
 */
package com.elneren.megastart.shelter;

import com.elneren.megastart.MegaStart;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

final class SurvivorShelterStructure extends Structure {
    static final MapCodec<SurvivorShelterStructure> CODEC = simpleCodec(SurvivorShelterStructure::new);

    private SurvivorShelterStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        StarterSpawnRegion.Plan plan = StarterSpawnRegion.plan(context);
        ChunkPos starterChunk = plan.starterChunk();
        BlockPos anchor = plan.anchor();
        MegaStart.LOGGER.info(
                "Configured surface manor region selected: startChunk={},{} entry={} anchor={} sourceSurfaceY={} platformFloorY={}",
                starterChunk.x,
                starterChunk.z,
                plan.entry(),
                anchor,
                plan.sourceSurfaceY(),
                plan.platformFloorY()
        );
        // The stub and its piece use the same anchor, so the structure's position and the piece's
        // bounding box always line up.
        return Optional.of(new GenerationStub(anchor, pieces -> pieces.addPiece(
                new SurvivorShelterStructurePiece(anchor, SurvivorShelterStructurePiece.Kind.MANOR)
        )));
    }

    @Override
    public StructureType<?> type() {
        return SurvivorShelterWorldgen.SURVIVOR_SHELTER.get();
    }
}
