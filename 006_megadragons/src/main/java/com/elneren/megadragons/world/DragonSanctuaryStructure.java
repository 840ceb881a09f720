package com.elneren.megadragons.world;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The dragon sanctuary. Like ThemedLairStructure, it anchors on the generated surface at the chunk centre and
 * places one piece there.
 */
final class DragonSanctuaryStructure extends Structure {
    static final MapCodec<DragonSanctuaryStructure> CODEC = simpleCodec(DragonSanctuaryStructure::new);

    private DragonSanctuaryStructure(StructureSettings settings) {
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
        return Optional.of(new GenerationStub(anchor, pieces -> pieces.addPiece(new DragonSanctuaryStructurePiece(anchor))));
    }

    @Override
    public StructureType<?> type() {
        return DragonSanctuaryWorldgen.SANCTUARY.get();
    }
}
