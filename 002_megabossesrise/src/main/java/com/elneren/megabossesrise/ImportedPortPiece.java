/*
 * Builds a port structure piece from a bundled NBT template plus a sloped causeway, placed at
 * absolute coordinates around a shore point facing a horizontal direction. The constructor builds
 * the full block map once through blueprint. Blueprint clears the template box to air, overlays
 * the rotated template blocks, extends spruce-log pilings downward and lays the causeway.
 * postProcess then writes whichever part of that map falls inside each chunk's clip box. Only the
 * shore, direction and approach height are saved, so loading a piece rebuilds the same map by
 * reading the template again.
 */
package com.elneren.megabossesrise;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** Places the pre-approved port body and its short causeway by exact coordinates. */
public final class ImportedPortPiece extends StructurePiece {
    /**
     * These three values are everything the piece saves; the block map is derived from them.
     */
    private final BlockPos shore; private final Direction outward; private final int approachY;
    /**
     * Absolute world position to state. Iteration order is the write order in postProcess, and a
     * position put twice keeps its first place in that order.
     */
    private final Map<BlockPos, BlockState> blocks;
    ImportedPortPiece(BlockPos shore, Direction outward, int approachY) {
        // The box from bounds encloses the template, the pilings and the causeway.
        super(KrakenContent.IMPORTED_PORT_PIECE.get(), 0, bounds(shore, outward));
        this.shore = shore.immutable(); this.outward = outward; this.approachY = approachY;
        // Runs on creation and on load, and throws for a slope over two blocks or an unreadable
        // template. Orientation is left null because positions are already absolute and rotation
        // is applied to the states themselves.
        blocks = blueprint(shore, outward, approachY); setOrientation(null);
    }
    /**
     * Replays the main constructor from the three saved values.
     */
    ImportedPortPiece(CompoundTag tag) { this(BlockPos.of(tag.getLong("shore")),
            Direction.from2DDataValue(tag.getInt("outward")), tag.getInt("approachY")); }
    /**
     * Maps template coordinates to the world: x runs along dir, z along dir's clockwise side and y
     * upward, so template point (8, 4, 5) lands exactly on shore. With dir EAST, (10, 4, 7) is
     * shore plus 2 east and 2 south.
     */
    static BlockPos local(BlockPos shore, Direction dir, int x, int y, int z) {
        return shore.relative(dir, x - 8).relative(dir.getClockWise(), z - 5).above(y - 4);
    }
    /**
     * On the centre line z 5 at shore height, entrance is 8 blocks back against dir and home is 3
     * blocks back. Approach is 13 blocks back, with its height replaced by y.
     */
    static BlockPos entrance(BlockPos shore, Direction dir) { return local(shore, dir, 0, 4, 5); }
    static BlockPos home(BlockPos shore, Direction dir) { return local(shore, dir, 5, 4, 5); }
    static BlockPos approach(BlockPos shore, Direction dir, int y) { return local(shore, dir, -5, 4, 5).atY(y); }
    /**
     * Spans template x -6..16, y -3..24, z -1..21. The lowest causeway stone, at most 7 below
     * shore (feet 2 down, path 1 below that, 4 stones under it), sits exactly at local y -3.
     */
    static BoundingBox bounds(BlockPos shore, Direction dir) {
        return BoundingBox.encapsulatingPositions(List.of(
                local(shore, dir, -6, -3, -1), local(shore, dir, 16, 24, 21))).orElseThrow();
    }
    /**
     * EAST is the template's unrotated facing; UP and DOWN throw.
     */
    static Rotation rotation(Direction dir) { return switch (dir) {
        case EAST -> Rotation.NONE; case SOUTH -> Rotation.CLOCKWISE_90;
        case WEST -> Rotation.CLOCKWISE_180; case NORTH -> Rotation.COUNTERCLOCKWISE_90;
        default -> throw new IllegalArgumentException("Vertical coast"); };
    }
    static Map<BlockPos, BlockState> blueprint(BlockPos shore, Direction dir, int approachY) {
        // The causeway interpolates between approachY and shore height over five columns, so the
        // difference is capped at two blocks either way.
        if (Math.abs(approachY - shore.getY()) > 2) throw new IllegalArgumentException("Port approach slope");
        LinkedHashMap<BlockPos, BlockState> result = new LinkedHashMap<>();
        // Any read failure becomes an IllegalStateException.
        try (InputStream input = MegaBossesRise.class.getResourceAsStream("/data/megabossesrise/structure/old_town_port.nbt")) {
            if (input == null) throw new IOException("Missing approved port");
            // Gzip-compressed NBT, with the accounter capping the read at 1048576 bytes.
            CompoundTag nbt = NbtIo.readCompressed(input, NbtAccounter.create(1048576L));
            ArrayList<BlockState> palette = new ArrayList<>();
            // Palette entries are compounds (tag type 10); each block's state field indexes this
            // list.
            for (Tag raw : nbt.getList("palette", 10)) palette.add(NbtUtils.readBlockState(
                    BuiltInRegistries.BLOCK.asLookup(), (CompoundTag) raw));
            // Clears the template box x 0..15, z 0..20, y 4..23 to air first, so template blocks
            // put later replace those entries. Template layers y 0..3 are not cleared.
            for (int x = 0; x < 16; x++) for (int z = 0; z < 21; z++)
                for (int y = 4; y < 24; y++) result.put(local(shore, dir, x, y, z), Blocks.AIR.defaultBlockState());
            for (Tag raw : nbt.getList("blocks", 10)) {
                // Each pos is a list of three ints (tag type 3) in template coordinates.
                CompoundTag block = (CompoundTag) raw; ListTag p = block.getList("pos", 3);
                // Positions are already turned by local; only the state's own facing needs
                // rotating.
                BlockState state = palette.get(block.getInt("state")).rotate(rotation(dir));
                result.put(local(shore, dir, p.getInt(0), p.getInt(1), p.getInt(2)), state);
                // A stripped spruce log on template layer y 0 is repeated at y -3..-1, reaching
                // three blocks further down.
                if (p.getInt(1) == 0 && state.is(Blocks.STRIPPED_SPRUCE_LOG))
                    for (int y = -3; y < 0; y++) result.put(local(shore, dir, p.getInt(0), y, p.getInt(2)), state);
            }
        } catch (IOException failure) { throw new IllegalStateException("Cannot read approved port", failure); }
        // Three columns wide (z 4..6) over x -5..-1, rising from approachY at the outer end toward
        // shore height.
        for (int x = -5; x < 0; x++) for (int z = 4; z <= 6; z++) {
            // With approachY 62 and shore Y 64: x -5 gives 62, x -3 gives 62 + round(0.8) = 63,
            // and x -1 gives 62 + round(1.6) = 64.
            int feet = approachY + (int) Math.round((shore.getY() - approachY) * (x + 5) / 5.0);
            // atY replaces the template height 3, so the path sits one block below feet.
            BlockPos ground = local(shore, dir, x, 3, z).atY(feet - 1);
            // Four stone blocks hold the path up, and the two air blocks put after the path give
            // headroom.
            for (int depth = 1; depth <= 4; depth++) result.put(ground.below(depth), Blocks.STONE.defaultBlockState());
            result.put(ground, Blocks.DIRT_PATH.defaultBlockState());
            result.put(ground.above(), Blocks.AIR.defaultBlockState());
            result.put(ground.above(2), Blocks.AIR.defaultBlockState());
        }
        // The piece keeps this map for every later postProcess call.
        return Collections.unmodifiableMap(result);
    }
    @Override protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putLong("shore", shore.asLong()); tag.putInt("outward", outward.get2DDataValue()); tag.putInt("approachY", approachY);
    }
    @Override public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
        // Called per chunk with that chunk's clip box, so each call scans the whole map and writes
        // only its share. Flag 18 is UPDATE_CLIENTS (2) plus UPDATE_KNOWN_SHAPE (16), so neighbour
        // shape updates are skipped.
        blocks.forEach((pos, state) -> { if (clip.isInside(pos)) level.setBlock(pos, state, 18); });
    }
}
