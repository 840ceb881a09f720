/*
 * Places a tuff-brick ladder shaft from a buried bottom up to a surface floor, with a short open
 * corridor at the top toward the exit. The geometry is saved as three tag values and rebuilt on
 * load.
 */
package com.elneren.megamalum;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public final class TrialAccessPiece extends StructurePiece {
    private final TrialAccessGeometry geometry;

    public TrialAccessPiece(TrialAccessGeometry geometry) {
        super(WellWorldgen.TRIAL_ACCESS.get(), 0, geometry.bounds());
        this.geometry = geometry;
    }

    public TrialAccessPiece(CompoundTag tag) {
        super(WellWorldgen.TRIAL_ACCESS.get(), tag);
        this.geometry = new TrialAccessGeometry(NbtUtils.readBlockPos(tag, "bottom").orElseThrow(),
            tag.getInt("surface"), Direction.from3DDataValue(tag.getInt("exit")));
        // A reloaded piece must rebuild exactly its saved bounding box; any mismatch throws
        // instead of placing blocks somewhere else.
        if (!geometry.bounds().equals(getBoundingBox())) throw new IllegalArgumentException("Saved trial access moved");
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.put("bottom", NbtUtils.writeBlockPos(geometry.bottom()));
        tag.putInt("surface", geometry.surfaceFloor());
        tag.putInt("exit", geometry.exit().get3DDataValue());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
        shell(geometry, (position, state) -> {
            // Writes only blocks inside the clip box; flag 2 sends the change to clients.
            if (clip.isInside(position)) level.setBlock(position, state, 2);
        });
    }

    static void shell(TrialAccessGeometry geometry, BiConsumer<BlockPos, BlockState> write) {
        BlockState wall = Blocks.TUFF_BRICKS.defaultBlockState(), air = Blocks.CAVE_AIR.defaultBlockState();
        // Walks a 5 by 5 column from one below the bottom to four above the surface floor; the
        // outer ring, the bottom floor and the top layer are walls, and the surface floor is solid
        // except at the ladder cell.
        for (int y = geometry.bottom().getY() - 1; y <= geometry.surfaceFloor() + 4; y++)
        for (int lateral = -2; lateral <= 2; lateral++) for (int forward = -2; forward <= 2; forward++) {
            boolean shell = Math.abs(lateral) == 2 || Math.abs(forward) == 2;
            boolean floor = y == geometry.bottom().getY() - 1 || y == geometry.surfaceFloor() && (lateral != 0 || forward != -1);
            BlockState state = shell || floor || y == geometry.surfaceFloor() + 4 ? wall : air;
            // Cuts three-wide doorways in the exit-side wall, at the bottom and just above the
            // surface floor.
            if (forward == 2 && Math.abs(lateral) < 2 && (y >= geometry.bottom().getY() && y <= geometry.bottom().getY() + 2
                || y > geometry.surfaceFloor() && y <= geometry.surfaceFloor() + 3)) state = air;
            // The ladder faces the exit, so it rests against the back wall, and it rises through
            // the gap in the surface floor.
            if (lateral == 0 && forward == -1 && y >= geometry.bottom().getY() && y <= geometry.surfaceFloor() + 1)
                state = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, geometry.exit());
            // Places a sea lantern in the side wall every six blocks, starting two above the
            // bottom; with the bottom at 10, they land at 12, 18, 24 and so on.
            if (lateral == 2 && forward == 0 && y > geometry.bottom().getY() && (y - geometry.bottom().getY()) % 6 == 2)
                state = Blocks.SEA_LANTERN.defaultBlockState();
            write.accept(geometry.at(lateral, y, forward), state);
        }
        // The corridor just past the shaft has a floor at surface level with air above it, and it
        // holds the entrance point.
        for (int lateral = -2; lateral <= 2; lateral++) for (int forward = 3; forward <= 4; forward++)
        for (int y = geometry.surfaceFloor(); y <= geometry.surfaceFloor() + 3; y++) write.accept(geometry.at(lateral, y, forward),
            y == geometry.surfaceFloor() ? wall : air);
    }
}
