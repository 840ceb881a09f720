/*
 * A single structure piece that reserves the gateway footprint without placing anything, and saves
 * only its anchor so the piece can be rebuilt after a reload.
 */
package com.elneren.megacore.world.gateway;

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

final class DormantGatewayStructurePiece extends StructurePiece {
    private static final String ANCHOR = "anchor";
    private final BlockPos anchor;

    DormantGatewayStructurePiece(BlockPos anchor) {
        super(DormantGatewayWorldgen.DORMANT_GATEWAY_PIECE.get(), 0, box(anchor));
        this.anchor = anchor.immutable();
        // Clears the orientation, so no rotation or mirror applies to the piece.
        setOrientation(null);
    }

    DormantGatewayStructurePiece(CompoundTag tag) {
        super(DormantGatewayWorldgen.DORMANT_GATEWAY_PIECE.get(), tag);
        // The base constructor restores the type and box from the tag; only the anchor is read
        // here, from the long that addAdditionalSaveData writes.
        anchor = BlockPos.of(tag.getLong(ANCHOR));
    }

    @Override
    protected void addAdditionalSaveData(
            StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putLong(ANCHOR, anchor.asLong());
    }

    @Override
    public void postProcess(
            WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // Nothing is placed during worldgen; the piece only reserves the footprint.
    }

    /**
     * 13 by 13 columns around the anchor and 10 blocks tall, from 4 below to 5 above; for an
     * anchor at (100,70,-20) the box runs from (94,66,-26) to (106,75,-14).
     */
    private static BoundingBox box(BlockPos anchor) {
        int radius = 6;
        return new BoundingBox(
                anchor.getX() - radius,
                anchor.getY() - 3 - 1,
                anchor.getZ() - radius,
                anchor.getX() + radius,
                anchor.getY() + 5,
                anchor.getZ() + radius);
    }
}
