/*
 * A marker structure piece that holds one anchor position and places no blocks. Its bounding box
 * is the single anchor block. The anchor survives saving as a packed long under the "anchor" key,
 * and the tag constructor reads it back when the piece is loaded.
 */
package com.elneren.megadragons.world;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

final class DragonEvidenceStructurePiece extends StructurePiece {
    private static final String ANCHOR = "anchor";

    private final BlockPos anchor;

    DragonEvidenceStructurePiece(BlockPos anchor) {
        // The box spans exactly one block, so the marker covers only the anchor position.
        super(DragonEvidenceWorldgen.INCIDENT_MARKER_PIECE.get(), 0, new BoundingBox(
                anchor.getX(), anchor.getY(), anchor.getZ(),
                anchor.getX(), anchor.getY(), anchor.getZ()));
        // A copy is stored so that later changes to a mutable BlockPos passed in cannot move the
        // anchor.
        this.anchor = anchor.immutable();
        setOrientation(null);
    }

    /**
     * Used by the registered piece type to restore a saved piece. It must read the same key that
     * addAdditionalSaveData writes.
     */
    DragonEvidenceStructurePiece(CompoundTag tag) {
        super(DragonEvidenceWorldgen.INCIDENT_MARKER_PIECE.get(), tag);
        this.anchor = BlockPos.of(tag.getLong(ANCHOR));
    }

    @Override
    protected void addAdditionalSaveData(
            StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putLong(ANCHOR, anchor.asLong());
    }

    @Override
    public void postProcess(
            WorldGenLevel level,
            StructureManager structureManager,
            ChunkGenerator generator,
            RandomSource random,
            BoundingBox chunkBox,
            ChunkPos chunkPos,
            BlockPos pivot
    ) {
        // The incident marker only records its anchor; no blocks are placed.
    }
}
