/*
 * Builds a circular stone sanctuary of radius 18 around a saved anchor during chunk generation.
 * Its features are an entrance corridor to the south, a central path cross with a lodestone
 * pillar, three themed floor pads and an uneven low rim wall. postProcess runs once per chunk that
 * the piece overlaps. It limits the local columns to that chunk's box, and buildColumn lays each
 * column's foundation, floor and wall cells before decorate adds fixed features on top. All shapes
 * use local offsets from the anchor, so anchor placement and the MIN and MAX constants together
 * set the footprint.
 */
package com.elneren.megadragons.world;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

final class DragonSanctuaryStructurePiece extends StructurePiece {
    private static final String ANCHOR = "anchor";
    /**
     * The local extents run from x -18 to 18, y -4 to 10 and z -21 to 18. Z reaches three blocks
     * further south than the circle so the entrance fits inside the box.
     */
    private static final int MIN_X = -18;
    private static final int MAX_X = 18;
    private static final int MIN_Y = -4;
    private static final int MAX_Y = 10;
    private static final int MIN_Z = -21;
    private static final int MAX_Z = 18;

    private final BlockPos anchor;

    DragonSanctuaryStructurePiece(BlockPos anchor) {
        // The bounding box is the anchor shifted by the local extents, so for an anchor at x 100
        // it covers x 82 to 118.
        super(DragonSanctuaryWorldgen.SANCTUARY_PIECE.get(), 0, new BoundingBox(
                anchor.getX() + MIN_X, anchor.getY() + MIN_Y, anchor.getZ() + MIN_Z,
                anchor.getX() + MAX_X, anchor.getY() + MAX_Y, anchor.getZ() + MAX_Z));
        this.anchor = anchor.immutable();
        setOrientation(null);
    }

    /**
     * Restores a saved piece. The bounding box comes from the tag through the superclass, and the
     * anchor is read from the "anchor" key.
     */
    DragonSanctuaryStructurePiece(CompoundTag tag) {
        super(DragonSanctuaryWorldgen.SANCTUARY_PIECE.get(), tag);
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
        // Limits the local range to the overlap between this chunk's box and the piece. For
        // example, with anchor x 100 and a chunk spanning x 96 to 111, fromX is max(-18, -4) = -4
        // and toX is min(18, 11) = 11. Columns in other chunks are built when those chunks are
        // processed.
        int fromX = Math.max(MIN_X, chunkBox.minX() - anchor.getX());
        int toX = Math.min(MAX_X, chunkBox.maxX() - anchor.getX());
        int fromZ = Math.max(MIN_Z, chunkBox.minZ() - anchor.getZ());
        int toZ = Math.min(MAX_Z, chunkBox.maxZ() - anchor.getZ());

        for (int x = fromX; x <= toX; x++) {
            for (int z = fromZ; z <= toZ; z++) {
                buildColumn(level, chunkBox, x, z);
            }
        }
    }

    private void buildColumn(
            WorldGenLevel level,
            BoundingBox chunkBox,
            int x,
            int z
    ) {
        // 324 is 18 squared, so columns outside the circle are skipped unless they are in the
        // entrance strip (|x| <= 3, z from -21 to -15). For example, x 0, z -20 gives 400, which
        // is over 324, but the column is built because it is entrance.
        int radiusSquared = x * x + z * z;
        boolean entrance = z <= -15 && z >= MIN_Z && Math.abs(x) <= 3;
        if (radiusSquared > 324 && !entrance) {
            return;
        }

        // The foundation fills y -4 to -1 under every built column.
        for (int y = MIN_Y; y < 0; y++) {
            place(level, foundation(x, y, z), x, y, z, chunkBox);
        }
        place(level, floor(x, z, radiusSquared, entrance), x, 0, z, chunkBox);
        // Y 1 to 10 is written on every column, and the air cells clear whatever terrain was
        // inside the circle.
        for (int y = 1; y <= 10; y++) {
            place(level, wall(x, y, z, radiusSquared, entrance), x, y, z, chunkBox);
        }
        // Decoration runs after the base layers, so its blocks replace floor and wall cells at the
        // same spots.
        decorate(level, chunkBox, x, z);
    }

    private static BlockState foundation(int x, int y, int z) {
        // About one cell in six becomes deepslate bricks, in a fixed pattern driven by position
        // rather than by the random source.
        return Math.floorMod(x * 19 + y * 7 + z * 31, 6) == 0
                ? Blocks.DEEPSLATE_BRICKS.defaultBlockState()
                : Blocks.STONE_BRICKS.defaultBlockState();
    }

    private static BlockState floor(int x, int z, int radiusSquared, boolean entrance) {
        // Checks run in order, so the path cross (|x| <= 2, or z from -5 to -3) and the entrance
        // override the pads. The pads of radius 4 around (-10,3), (10,3) and (0,12) then override
        // the mossy outer ring (radius squared 196 or more, that is radius 14 and out).
        if (entrance || Math.abs(x) <= 2 || Math.abs(z + 4) <= 1) {
            return Blocks.POLISHED_ANDESITE.defaultBlockState();
        }
        if (near(x, z, -10, 3, 4)) {
            return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        }
        if (near(x, z, 10, 3, 4)) {
            return Blocks.DEEPSLATE_TILES.defaultBlockState();
        }
        if (near(x, z, 0, 12, 4)) {
            return Blocks.CUT_COPPER.defaultBlockState();
        }
        if (radiusSquared >= 196) {
            return Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        }
        return Math.floorMod(x * 13 + z * 17, 7) == 0
                ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                : Blocks.STONE_BRICKS.defaultBlockState();
    }

    private static BlockState wall(
            int x,
            int y,
            int z,
            int radiusSquared,
            boolean entrance
    ) {
        // Walls stand only in the ring where 225 <= radiusSquared <= 324 (radius 15 to 18), and
        // the entrance stays open. For example, at x 15, z 0: radiusSquared is 225 and height = 2
        // + floorMod(165, 3) = 2, so y 1 and 2 get stone bricks and y 3 to 10 get air.
        if (entrance || radiusSquared < 225) {
            return Blocks.AIR.defaultBlockState();
        }
        int height = 2 + Math.floorMod(x * 11 + z * 5, 3);
        return y <= height
                ? Blocks.STONE_BRICKS.defaultBlockState()
                : Blocks.AIR.defaultBlockState();
    }

    private void decorate(
            WorldGenLevel level,
            BoundingBox chunkBox,
            int x,
            int z
    ) {
        // The centre pillar at (0,-4) stacks a lodestone, chiseled stone bricks and an amethyst
        // block at y 1 to 3. Four soul lanterns surround it at (±2,-4), (0,-6) and (0,-2).
        if (x == 0 && z == -4) {
            place(level, Blocks.LODESTONE.defaultBlockState(), x, 1, z, chunkBox);
            place(level, Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), x, 2, z, chunkBox);
            place(level, Blocks.AMETHYST_BLOCK.defaultBlockState(), x, 3, z, chunkBox);
        }
        if (Math.abs(x) == 2 && z == -4 || x == 0 && Math.abs(z + 4) == 2) {
            place(level, Blocks.SOUL_LANTERN.defaultBlockState(), x, 1, z, chunkBox);
        }
        if (x == -10 && z == 3) {
            place(level, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState(),
                    x, 1, z, chunkBox);
        }
        if (x == 10 && z == 3) {
            place(level, Blocks.CHISELED_DEEPSLATE.defaultBlockState(),
                    x, 1, z, chunkBox);
        }
        if (x == 0 && z == 12) {
            place(level, Blocks.CHISELED_COPPER.defaultBlockState(),
                    x, 1, z, chunkBox);
        }
        // The four posts at x ±14, z -2 or 8 are five blocks of polished deepslate topped by a
        // soul lantern at y 6.
        if ((x == -14 || x == 14) && (z == -2 || z == 8)) {
            for (int y = 1; y <= 5; y++) {
                place(level, Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                        x, y, z, chunkBox);
            }
            place(level, Blocks.SOUL_LANTERN.defaultBlockState(), x, 6, z, chunkBox);
        }
        // Magma replaces pad floor cells within radius 3 of (-10,3) where x + z is a multiple of
        // 5. Blue ice does the same around (10,3) where x - z is a multiple of 5.
        if (near(x, z, -10, 3, 3) && Math.floorMod(x + z, 5) == 0) {
            place(level, Blocks.MAGMA_BLOCK.defaultBlockState(), x, 0, z, chunkBox);
        }
        if (near(x, z, 10, 3, 3) && Math.floorMod(x - z, 5) == 0) {
            place(level, Blocks.BLUE_ICE.defaultBlockState(), x, 0, z, chunkBox);
        }
        if (near(x, z, 0, 12, 3) && (x == -2 || x == 2) && z == 12) {
            place(level, Blocks.LIGHTNING_ROD.defaultBlockState(), x, 1, z, chunkBox);
        }
    }

    /**
     * The test uses squared distance with an inclusive edge, so a radius of 4 includes offsets
     * such as (4,0) but not (3,3).
     */
    private static boolean near(
            int x,
            int z,
            int centerX,
            int centerZ,
            int radius
    ) {
        int dx = x - centerX;
        int dz = z - centerZ;
        return dx * dx + dz * dz <= radius * radius;
    }

    private void place(
            WorldGenLevel level,
            BlockState state,
            int localX,
            int localY,
            int localZ,
            BoundingBox chunkBox
    ) {
        // Converts local offsets to world positions by adding the anchor.
        // StructurePiece.placeBlock writes only where the position lies inside chunkBox, which
        // keeps each chunk pass to its own blocks.
        placeBlock(level, state, anchor.getX() + localX, anchor.getY() + localY,
                anchor.getZ() + localZ, chunkBox);
    }
}
