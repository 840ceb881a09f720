// Stand-in for Malum's WeepingWellStructurePiece: the weeping well around a center (of Malum's own well blocks, only its void conduit, two below the center).
package com.sammy.malum.common.worldgen.well;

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

public class WeepingWellStructurePiece extends StructurePiece {
    public static final StructurePieceType.ContextlessType TYPE = WeepingWellStructurePiece::new;
    protected final BlockPos center;

    public WeepingWellStructurePiece(BlockPos center, BoundingBox bounds) {
        super(TYPE, 0, bounds);
        this.center = center;
    }

    public WeepingWellStructurePiece(CompoundTag tag) {
        super(TYPE, tag);
        this.center = BlockPos.of(tag.getLong("center"));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putLong("center", center.asLong());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        if (chunkBox.isInside(center.below(2))) {
            level.setBlock(center.below(2), com.sammy.malum.common.block.curiosities.weeping_well.VoidConduitBlock.block().defaultBlockState(), 2);
        }
    }
}
