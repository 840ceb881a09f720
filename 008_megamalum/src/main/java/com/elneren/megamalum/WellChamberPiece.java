/*
 * Builds a deepslate brick chamber with a rising stair passage around a well center and places the
 * Malum weeping well inside it. Both constructors reject geometry whose native well would cross
 * the center's chunk, and the NBT constructor rebuilds the geometry from the saved center alone.
 * postProcess runs per chunk: shell blocks are written through a clip check, while the native well
 * is placed only from the chunk holding the center, with a seed derived from the world seed and
 * center. shell writes through a callback rather than a level.
 */
package com.elneren.megamalum;

import com.sammy.malum.common.worldgen.well.WeepingWellStructurePiece;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public final class WellChamberPiece extends StructurePiece {
	/**
	 * Only the center is saved; bounds and every block placement derive from it.
	 */
	private final WellGeometry geometry;

	public WellChamberPiece(WellGeometry geometry) {
		super(WellWorldgen.PIECE.get(), 0, geometry.bounds());
		// The native well is placed from one chunk only, so a footprint crossing into a neighbour
		// would be cut by that chunk's clip box.
		if (!geometry.nativeFitsChunk()) {
			throw new IllegalArgumentException("Native well crosses its owning chunk");
		}
		this.geometry = geometry;
	}

	public WellChamberPiece(CompoundTag tag) {
		super(WellWorldgen.PIECE.get(), tag);
		// orElseThrow fails on a tag with no center.
		geometry = new WellGeometry(NbtUtils.readBlockPos(tag, "center").orElseThrow());
		// Saved bounds must equal those derived from the center, so a change to the geometry rules
		// fails on load instead of building a mismatched piece.
		if (!geometry.bounds().equals(getBoundingBox()) || !geometry.nativeFitsChunk()) {
			throw new IllegalArgumentException("Saved well geometry changed");
		}
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		tag.put("center", NbtUtils.writeBlockPos(geometry.center()));
	}

	@Override
	public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
			RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
		// Runs for each chunk the piece touches; put drops positions outside clip, so each chunk
		// writes only its own share.
		shell(geometry, (pos, state) -> put(level, clip, pos, state));
		BlockPos center = geometry.center();
		// The native well is placed once, from the chunk that owns its center.
		if (chunk.equals(new ChunkPos(center))) {
			// Seeding from world seed XOR packed center gives the same well contents whenever this
			// chunk is processed.
			new NativeWell(center, geometry.bounds()).postProcess(level, structures, generator,
					RandomSource.create(level.getSeed() ^ center.asLong()), clip, chunk, pivot);
		}
	}

	/**
	 * Chamber first, then passage: the passage slice at z 7 overwrites the chamber's south wall,
	 * opening a doorway with air from 1 to 3 above the center.
	 */
	static void shell(WellGeometry geometry, BiConsumer<BlockPos, BlockState> put) {
		BlockPos center = geometry.center();
		BlockState stone = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
		BlockState air = Blocks.CAVE_AIR.defaultBlockState();
		for (int x = -7; x <= 7; x++)
			for (int z = -7; z <= 7; z++)
				for (int y = -1; y <= 8; y++) {
					boolean shell = Math.abs(x) == 7 || Math.abs(z) == 7 || y == -1 || y == 8;
					put.accept(center.offset(x, y, z), shell ? stone : air);
				}
		for (int z = 7; z <= 27; z++) {
			int floor = geometry.passageFloor(z);
			for (int x = -2; x <= 2; x++)
				for (int y = floor - 1; y <= floor + 4; y++) {
					// Walls at x ±2, solid up to the floor, and a ceiling at floor plus 4 only
					// below z 24, leaving the last slices open upward; at z 15 the floor is center
					// plus 5, with stairs there and air up to plus 8.
					BlockState state = Math.abs(x) == 2 || y <= floor || (y == floor + 4 && z < 24) ? stone : air;
					if (Math.abs(x) < 2 && y == floor && z > 10 && z <= 24) {
						state = Blocks.DEEPSLATE_BRICK_STAIRS.defaultBlockState()
								.setValue(StairBlock.FACING, Direction.SOUTH);
					}
					put.accept(new BlockPos(center.getX() + x, y, center.getZ() + z), state);
				}
		}
		// Lanterns sit in the west passage wall two above the local floor, and on both chamber
		// side walls at height 3.
		for (int z : new int[] { 9, 16, 23, 26 })
			put.accept(new BlockPos(center.getX() - 2, geometry.passageFloor(z) + 2, center.getZ() + z),
					Blocks.SEA_LANTERN.defaultBlockState());
		for (int x : new int[] { -7, 7 })
			for (int z : new int[] { -5, 5})
				put.accept(center.offset(x, 3, z), Blocks.SEA_LANTERN.defaultBlockState());
	}

	/**
	 * UPDATE_CLIENTS alone sends no neighbour updates during generation.
	 */
	private static void put(WorldGenLevel level, BoundingBox clip, BlockPos pos, BlockState state) {
		if (clip.isInside(pos)) {
			level.setBlock(pos, state, Block.UPDATE_CLIENTS);
		}
	}

	private static final class NativeWell extends WeepingWellStructurePiece {
		NativeWell(BlockPos center, BoundingBox bounds) {
			super(center, bounds);
		}
	}
}
