package com.elneren.megadragons.world;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The incident zone a dragon attack leaves behind. Like ThemedLairStructure, it anchors on the generated surface at the chunk centre and
 * places one piece there.
 */
final class DragonEvidenceStructure extends Structure {
    static final MapCodec<DragonEvidenceStructure> CODEC = simpleCodec(DragonEvidenceStructure::new);

    private DragonEvidenceStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();
        int y = context.chunkGenerator().getFirstOccupiedHeight(
                x, z, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState()
        );
        BlockPos anchor = new BlockPos(x, y, z);
        return Optional.of(new GenerationStub(anchor, pieces -> pieces.addPiece(new DragonEvidenceStructurePiece(anchor))));
    }

    @Override
    public StructureType<?> type() {
        return DragonEvidenceWorldgen.type();
    }
}
