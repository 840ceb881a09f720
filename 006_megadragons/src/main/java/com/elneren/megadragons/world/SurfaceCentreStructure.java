/*
 * Shared base for one-piece structures. Generation always succeeds at the chunk's middle column,
 * at the generated surface height, and the subclass's piece factory builds the single piece at
 * that anchor.
 */
package com.elneren.megadragons.world;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * A one-piece structure. Like ThemedLairStructure, it anchors on the generated surface at the chunk centre and
 * places its piece there.
 */
abstract class SurfaceCentreStructure extends Structure {
    /**
     * Piece factory supplied by the subclass; it receives the anchor position.
     */
    private final Function<BlockPos, StructurePiece> piece;

    protected SurfaceCentreStructure(StructureSettings settings, Function<BlockPos, StructurePiece> piece) {
        super(settings);
        this.piece = piece;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        // For chunk (2, -1) the middle column is x = 32 + 8 = 40, z = -16 + 8 = -8.
        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();
        // The generator works out the surface height for this column from the worldgen surface
        // heightmap.
        int y = context.chunkGenerator().getFirstOccupiedHeight(
                x, z, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState()
        );
        BlockPos anchor = new BlockPos(x, y, z);
        // No check rejects the spot, so every chunk that placement offers gets the structure.
        return Optional.of(new GenerationStub(anchor, pieces -> pieces.addPiece(piece.apply(anchor))));
    }
}
