// Stand-in for Minecraft's StructurePiece: one saved, placeable part of a structure.
package net.minecraft.world.level.levelgen.structure;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Keeps a piece's depth, box and facing, saves them to a tag, and turns piece-local x, y, z into
 * world positions through the box and facing when placing or reading blocks.
 */
public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected int genDepth;
    protected BoundingBox boundingBox;
    @Nullable
    private Direction orientation;
    private Rotation rotation = Rotation.NONE;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    /**
     * Reads six BBMin/BBMax ints and O as an index into Direction.values(); Minecraft reads one
     * "BB" int array and O as a 2D data value.
     */
    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.getInt("GD"), new BoundingBox(
                tag.getInt("BBMinX"), tag.getInt("BBMinY"), tag.getInt("BBMinZ"),
                tag.getInt("BBMaxX"), tag.getInt("BBMaxY"), tag.getInt("BBMaxZ")));
        int facing = tag.getInt("O");
        setOrientation(facing < 0 ? null : Direction.values()[facing]);
    }

    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("GD", genDepth);
        tag.putInt("BBMinX", boundingBox.minX());
        tag.putInt("BBMinY", boundingBox.minY());
        tag.putInt("BBMinZ", boundingBox.minZ());
        tag.putInt("BBMaxX", boundingBox.maxX());
        tag.putInt("BBMaxY", boundingBox.maxY());
        tag.putInt("BBMaxZ", boundingBox.maxZ());
        tag.putInt("O", orientation == null ? -1 : orientation.ordinal());
        addAdditionalSaveData(context, tag);
        return tag;
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot);

    protected int getWorldX(int x, int z) {
        Direction facing = getOrientation();
        if (facing == null) return x;
        return switch (facing) {
            case NORTH, SOUTH -> boundingBox.minX() + x;
            case WEST -> boundingBox.maxX() - z;
            case EAST -> boundingBox.minX() + z;
            default -> x;
        };
    }

    protected int getWorldY(int y) {
        return getOrientation() == null ? y : y + boundingBox.minY();
    }

    protected int getWorldZ(int x, int z) {
        Direction facing = getOrientation();
        if (facing == null) return z;
        return switch (facing) {
            case NORTH -> boundingBox.maxZ() - z;
            case SOUTH -> boundingBox.minZ() + z;
            case WEST, EAST -> boundingBox.minZ() + x;
            default -> z;
        };
    }

    /** Places the state at the piece position (world position when the piece has no orientation) inside the box. */
    protected void placeBlock(WorldGenLevel level, net.minecraft.world.level.block.state.BlockState state,
            int x, int y, int z, BoundingBox box) {
        BlockPos pos = new BlockPos(getWorldX(x, z), getWorldY(y), getWorldZ(x, z));
        // Sets the state unmirrored and unrotated; Minecraft's version turns it by the piece's
        // mirror and rotation first.
        if (box.isInside(pos)) level.setBlock(pos, state, 2);
    }

    protected net.minecraft.world.level.block.state.BlockState getBlock(net.minecraft.world.level.BlockGetter level,
            int x, int y, int z, BoundingBox box) {
        BlockPos pos = new BlockPos(getWorldX(x, z), getWorldY(y), getWorldZ(x, z));
        return box.isInside(pos) ? level.getBlockState(pos)
                : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public StructurePieceType getType() {
        return type;
    }

    @Nullable
    public Direction getOrientation() {
        return orientation;
    }

    public void setOrientation(@Nullable Direction orientation) {
        this.orientation = orientation;
        this.rotation = orientation == null ? Rotation.NONE : switch (orientation) {
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            case EAST -> Rotation.CLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    public Rotation getRotation() {
        return rotation;
    }

    public void move(int x, int y, int z) {
        boundingBox.move(x, y, z);
    }
}
