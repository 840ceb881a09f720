/*
 * Builds the scorched lair in world space around one anchor block, one block column at a time: a
 * bowl-shaped floor of radius 15 plus a flat entry corridor to the north, on a blackstone
 * foundation, with a jagged rim ridge and a fixed set of decorations. postProcess limits the work
 * to the columns inside the chunk being generated. buildColumn fills each column bottom to top,
 * then decorates it and places the reward chest. Block choices come from position hashes rather
 * than the RandomSource, so the same column always gets the same blocks whichever chunk builds it.
 * The anchor is saved to NBT so the piece can be rebuilt after loading.
 */
package com.elneren.megadragons.world;

import com.elneren.megacore.location.PreparedLocationTerrain;
import com.elneren.megacore.location.PreparedTerrainGeometry;
import com.elneren.megacore.quest.QuestRewardBlocks;
import com.elneren.megacore.world.road.WildernessTerrainPlan;
import com.elneren.megadragons.content.DragonEggNestBlock;
import com.elneren.megadragons.content.DragonLineage;
import com.elneren.megadragons.content.MegaDragonContent;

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

/**
 * All layout constants are offsets from the anchor: x -15..15, y -6..10, z -18..15, where the z
 * range reaches further north to hold the corridor.
 */
final class ScorchedLairStructurePiece extends StructurePiece implements PreparedTerrainGeometry {
    private static final String ANCHOR = "anchor";
    private static final int MIN_X = -15;
    private static final int MAX_X = 15;
    private static final int MIN_Y = -6;
    private static final int MAX_Y = 10;
    private static final int MIN_Z = -18;
    private static final int MAX_Z = 15;

    private final BlockPos anchor;

    ScorchedLairStructurePiece(BlockPos anchor) {
        super(ScorchedLairWorldgen.SCORCHED_LAIR_PIECE.get(), 0, new BoundingBox(
                anchor.getX() + MIN_X, anchor.getY() + MIN_Y, anchor.getZ() + MIN_Z,
                anchor.getX() + MAX_X, anchor.getY() + MAX_Y, anchor.getZ() + MAX_Z
        ));

        this.anchor = anchor.immutable();
        // With a null orientation, placeBlock uses the coordinates it is given as world
        // coordinates, which is why place adds the anchor itself.
        this.setOrientation(null);
    }

    ScorchedLairStructurePiece(CompoundTag tag) {
        super(ScorchedLairWorldgen.SCORCHED_LAIR_PIECE.get(), tag);
        // Reads back the long written by addAdditionalSaveData.
        this.anchor = BlockPos.of(tag.getLong(ANCHOR));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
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
        // Converts the chunk box to anchor offsets and intersects it with the footprint; with
        // anchor x 100 and a chunk spanning 96..111, x runs -4..11, and a chunk that misses the
        // footprint gives an empty loop.
        int fromX = Math.max(MIN_X, chunkBox.minX() - anchor.getX());
        int toX = Math.min(MAX_X, chunkBox.maxX() - anchor.getX());
        int fromZ = Math.max(MIN_Z, chunkBox.minZ() - anchor.getZ());
        int toZ = Math.min(MAX_Z, chunkBox.maxZ() - anchor.getZ());
        for (int offsetX = fromX; offsetX <= toX; offsetX++) {
            for (int offsetZ = fromZ; offsetZ <= toZ; offsetZ++) {
                buildColumn(level, chunkBox, offsetX, offsetZ);
            }
        }
    }

    private void buildColumn(WorldGenLevel level, BoundingBox chunkBox, int offsetX, int offsetZ) {
        int radiusSquared = offsetX * offsetX + offsetZ * offsetZ;
        // Corridor columns inside the circle still count as approach, so (0, -12) gets a flat
        // floor at 0 and no ridge instead of floor -1.
        boolean approach = offsetZ <= -10 && offsetZ >= MIN_Z && Math.abs(offsetX) <= 3;
        if (!containsColumn(offsetX, offsetZ)) {
            return;
        }

        // Foundation runs from MIN_Y up to just below the floor block.
        int floor = floorLevel(radiusSquared, approach);
        for (int offsetY = MIN_Y; offsetY < floor; offsetY++) {
            place(level, foundationState(offsetX, offsetY, offsetZ), offsetX, offsetY, offsetZ, chunkBox);
        }
        place(level, floorState(offsetX, offsetZ, radiusSquared, approach), offsetX, floor, offsetZ, chunkBox);

        int ridgeHeight = ridgeHeight(offsetX, offsetZ, radiusSquared, approach);
        for (int offsetY = floor + 1; offsetY <= MAX_Y; offsetY++) {
            // Every cell above the floor up to MAX_Y is written, as ridge or air, so existing
            // terrain in the column is cleared.
            BlockState state = offsetY <= floor + ridgeHeight ? ridgeState(offsetX, offsetY, offsetZ) : Blocks.AIR.defaultBlockState();
            place(level, state, offsetX, offsetY, offsetZ, chunkBox);
        }

        // Decoration comes after the air fill so the fill does not overwrite it.
        decorateColumn(level, chunkBox, offsetX, offsetZ, floor);
        if (offsetX == 3 && offsetZ == 0) {
            // The chest sits beside the nest: (3, 0) has squared distance 9, so its floor is -4
            // and the chest is at y -3.
            place(level, QuestRewardBlocks.SEALED_REWARD_CHEST.get().defaultBlockState(), offsetX, floor + 1, offsetZ, chunkBox);
        }
    }

    private boolean containsColumn(int offsetX, int offsetZ) {
        // 225 is 15 squared, so the circle reaches the footprint's x limits.
        return offsetX * offsetX + offsetZ * offsetZ <= 225
                || offsetZ <= -10 && offsetZ >= MIN_Z && Math.abs(offsetX) <= 3;
    }

    @Override
    public BlockPos terrainApproach() {
        // Three blocks past the corridor's north end, one block above the anchor.
        return anchor.offset(0, 1, MIN_Z - 3);
    }

    @Override
    public WildernessTerrainPlan.Formation terrainFormation(BlockPos approach) {
        // Passes the same column predicate buildColumn uses, with a depth four blocks below the
        // foundation bottom.
        return PreparedLocationTerrain.shaped(
                anchor,
                MIN_X,
                MIN_Z,
                MAX_X,
                MAX_Z,
                anchor.getY() + MIN_Y - 4,
                approach,
                this::containsColumn
        );
    }

    private void decorateColumn(WorldGenLevel level, BoundingBox chunkBox, int offsetX, int offsetZ, int floor) {
        int radius = offsetX * offsetX + offsetZ * offsetZ;
        // radius holds the squared distance; the ring 10..23 gets bone on three of the five hash
        // residues.
        if (radius >= 10 && radius <= 23 && Math.floorMod(offsetX * 19 + offsetZ * 31, 5) <= 2) {
            place(level, Blocks.BONE_BLOCK.defaultBlockState(), offsetX, floor + 1, offsetZ, chunkBox);
        }
        // Columns at z -9 with |x| up to 3 have squared distance 81..90, so they all get floor -2;
        // pillar tops and the lintel therefore meet at y 4, forming a gate.
        if ((offsetX == -3 || offsetX == 3) && offsetZ == -9) {
            for (int y = floor + 1; y <= floor + 5; y++) {
                place(level, Blocks.POLISHED_BASALT.defaultBlockState(), offsetX, y, offsetZ, chunkBox);
            }
            place(level, Blocks.CRYING_OBSIDIAN.defaultBlockState(), offsetX, floor + 6, offsetZ, chunkBox);
        }
        if (offsetZ == -9 && Math.abs(offsetX) <= 2) {
            place(level, Blocks.CRYING_OBSIDIAN.defaultBlockState(), offsetX, floor + 6, offsetZ, chunkBox);
        }
        // Soul sand replaces the floor block under the nest, which holds the FIRST_OMEN lineage.
        if (offsetX == 0 && offsetZ == 0) {
            place(level, Blocks.SOUL_SAND.defaultBlockState(), offsetX, floor, offsetZ, chunkBox);
            place(level, MegaDragonContent.DRAGON_EGG_NEST.get().defaultBlockState()
                            .setValue(DragonEggNestBlock.LINEAGE, DragonLineage.FIRST_OMEN),
                    offsetX, floor + 1, offsetZ, chunkBox);
        } else if (offsetX == -7 && offsetZ == 4 || offsetX == 7 && offsetZ == 3) {
            place(level, Blocks.SOUL_SAND.defaultBlockState(), offsetX, floor, offsetZ, chunkBox);
            place(level, Blocks.SOUL_CAMPFIRE.defaultBlockState(), offsetX, floor + 1, offsetZ, chunkBox);
        }
        if (offsetX == -8 && offsetZ == -3 || offsetX == 9 && offsetZ == -2 || offsetX == 5 && offsetZ == 9) {
            // Height is 3..6; at (-8, -3), floorMod(-89, 4) is 3, giving height 6, and the magma
            // then replaces the top basalt block.
            int height = 3 + Math.floorMod(offsetX * 7 + offsetZ * 11, 4);
            for (int y = floor + 1; y <= floor + height; y++) {
                place(level, Blocks.BASALT.defaultBlockState(), offsetX, y, offsetZ, chunkBox);
            }
            place(level, Blocks.MAGMA_BLOCK.defaultBlockState(), offsetX, floor + height, offsetZ, chunkBox);
        }
    }

    private static int floorLevel(int radiusSquared, boolean approach) {
        if (approach) {
            return 0;
        }
        // Steps from -4 at the centre up to 0 at the rim; squared distance 50, for example, gives
        // -3.
        if (radiusSquared <= 25) return -4;
        if (radiusSquared <= 64) return -3;
        if (radiusSquared <= 121) return -2;
        if (radiusSquared <= 169) return -1;
        return 0;
    }

    private static int ridgeHeight(int offsetX, int offsetZ, int radiusSquared, boolean approach) {
        if (approach || radiusSquared < 144) {
            return 0;
        }
        // Ridge only on the outer rim; at (0, 15), squared distance 225 gives base 3 and
        // floorMod(255, 4) is 3, so the ridge is 6 tall.
        int base = radiusSquared >= 196 ? 3 : 1;
        return base + Math.floorMod(offsetX * 13 + offsetZ * 17, 4);
    }

    private static BlockState foundationState(int offsetX, int offsetY, int offsetZ) {
        // One of five hash residues gives basalt.
        return Math.floorMod(offsetX * 31 + offsetY * 7 + offsetZ * 17, 5) == 0
                ? Blocks.BASALT.defaultBlockState()
                : Blocks.BLACKSTONE.defaultBlockState();
    }

    private static BlockState floorState(int offsetX, int offsetZ, int radiusSquared, boolean approach) {
        if (approach) {
            // Every fourth diagonal of the corridor is polished blackstone.
            return Math.floorMod(offsetX + offsetZ, 4) == 0
                    ? Blocks.POLISHED_BLACKSTONE.defaultBlockState()
                    : Blocks.BLACKSTONE.defaultBlockState();
        }
        // Within squared distance 25, variants 0..2 give coal; elsewhere 0 gives magma, 1..3
        // netherrack and 4 basalt, so the remaining eight of thirteen give blackstone.
        int variant = Math.floorMod(offsetX * 31 + offsetZ * 17, 13);
        if (radiusSquared <= 25 && variant <= 2) {
            return Blocks.COAL_BLOCK.defaultBlockState();
        }
        if (variant == 0) {
            return Blocks.MAGMA_BLOCK.defaultBlockState();
        }
        if (variant <= 3) {
            return Blocks.NETHERRACK.defaultBlockState();
        }
        if (variant == 4) {
            return Blocks.BASALT.defaultBlockState();
        }
        return Blocks.BLACKSTONE.defaultBlockState();
    }

    private static BlockState ridgeState(int offsetX, int offsetY, int offsetZ) {
        // Out of nine variants, one is magma, two are basalt and six are blackstone.
        int variant = Math.floorMod(offsetX * 23 + offsetY * 11 + offsetZ * 29, 9);
        if (variant == 0) {
            return Blocks.MAGMA_BLOCK.defaultBlockState();
        }
        if (variant <= 2) {
            return Blocks.BASALT.defaultBlockState();
        }
        return Blocks.BLACKSTONE.defaultBlockState();
    }

    private void place(
            WorldGenLevel level,
            BlockState state,
            int offsetX,
            int offsetY,
            int offsetZ,
            BoundingBox chunkBox
    ) {
        // placeBlock skips positions outside chunkBox, so writes that reach into other chunks,
        // above or below the column, are dropped.
        placeBlock(level, state, anchor.getX() + offsetX, anchor.getY() + offsetY, anchor.getZ() + offsetZ, chunkBox);
    }
}
