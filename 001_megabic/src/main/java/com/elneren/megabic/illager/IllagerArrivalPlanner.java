/*
 * Works out where players arrive at a landmark. land samples the terrain at the bounds' exterior
 * point and places the arrival one block above solid ground, refusing watery spots. marine reads
 * the template's own blocks through blocks and keeps positions that clearDeck accepts as a dry 3x3
 * deck above sea level. It picks the best of them and turns the template-local choice into a world
 * position under the given rotation.
 */
package com.elneren.megabic.illager;

import com.elneren.megacore.location.AuthoredLocationPlanningContext;
import com.elneren.megacore.location.PreparedTemplateLocation;
import com.elneren.megacore.world.road.RoadTerrainSampler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class IllagerArrivalPlanner {
	private IllagerArrivalPlanner() {}

	static BlockPos land(BoundingBox bounds, RoadTerrainSampler terrain) {
		BlockPos exterior = PreparedTemplateLocation.exterior(bounds, BlockPos.ZERO);
		RoadTerrainSampler.TerrainSample sample = terrain.sample(exterior.getX(), exterior.getZ());
		// More than half a block between the sampled height and the solid height is rejected. For
		// example, 63.0 − 61.2 = 1.8 throws.
		if (sample.height() - sample.solidHeight() > 0.5) {
			throw new AuthoredLocationPlanningContext.UnusablePreparedGeometry(
					"Landmark entrance lies in water: " + bounds);
		}
		// The int cast truncates, so a solid height of 64.7 puts the feet at y 65.
		return new BlockPos(exterior.getX(), (int) sample.solidHeight() + 1, exterior.getZ());
	}

	static BlockPos marine(StructureTemplate template, BlockPos origin, Rotation rotation, int seaLevel) {
		Map<BlockPos, BlockState> blocks = blocks(template);
		// The world height is origin y plus local y, so origin 60, local 4 and sea level 63 gives
		// 64 and passes. Candidates are ordered by lowest y, then nearest to the horizontal
		// centre, then x and z, which gives a deterministic single winner.
		BlockPos local = blocks.keySet().stream()
				.filter(position -> origin.getY() + position.getY() > seaLevel)
				.filter(position -> clearDeck(blocks, position))
				.min(Comparator.comparingInt(BlockPos::getY)
						.thenComparingDouble(position -> horizontalCenterDistance(position, template))
						.thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getZ))
				.orElseThrow(() -> new IllegalStateException("Marine landmark has no dry 3x3 arrival deck"));
		// The local position is rotated about the template origin with no mirror before being
		// added to origin.
		return origin.offset(StructureTemplate.transform(local, Mirror.NONE, rotation, BlockPos.ZERO)).immutable();
	}

	private static double horizontalCenterDistance(BlockPos position, StructureTemplate template) {
		// Squared distance is enough because it is only used for ordering. With a 10×10 template
		// and x=2, z=7 the result is (2−5)²+(7−5)² = 13.
		double x = position.getX() - template.getSize().getX() / 2.0;
		double z = position.getZ() - template.getSize().getZ() / 2.0;
		return x * x + z * z;
	}

	static Map<BlockPos, BlockState> blocks(StructureTemplate template) {
		// The template is read back through its saved NBT, so positions are template-local and
		// unrotated.
		CompoundTag saved = template.save(new CompoundTag());
		if (saved.contains("palettes")) {
			// A "palettes" list means several palettes, where the single "palette" lookup below
			// would not apply.
			throw new IllegalStateException("Marine arrival requires one reviewed palette");
		}
		// Each block's "state" int indexes this list in palette order.
		ListTag palette = saved.getList("palette", Tag.TAG_COMPOUND);
		ArrayList<BlockState> states = new ArrayList<>();
		for (Tag tag : palette) {
			states.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(),
					(CompoundTag) tag));
		}
		Map<BlockPos, BlockState> result = new HashMap<>();
		for (Tag tag : saved.getList("blocks", Tag.TAG_COMPOUND)) {
			CompoundTag entry = (CompoundTag) tag;
			ListTag position = entry.getList("pos", Tag.TAG_INT);
			result.put(new BlockPos(position.getInt(0), position.getInt(1), position.getInt(2)),
					states.get(entry.getInt("state")));
		}
		return result;
	}

	/**
	 * center is the feet position at the middle of the deck. For each of the 9 columns, the block
	 * below must be stored in the template, not magma, free of fluid and sturdy on top. The feet
	 * and head blocks must also be stored and be air. A position missing from the map fails the
	 * deck.
	 */
	static boolean clearDeck(Map<BlockPos, BlockState> blocks, BlockPos center) {
		for (int x = -1; x <= 1; x++) {
			for (int z = -1; z <= 1; z++) {
				BlockPos feet = center.offset(x, 0, z);
				BlockState floor = blocks.get(feet.below());
				if (floor == null || floor.is(Blocks.MAGMA_BLOCK) || !floor.getFluidState().isEmpty()
						|| !floor.isFaceSturdy(EmptyBlockGetter.INSTANCE, feet.below(), Direction.UP)) {
					return false;
				}
				for (BlockPos air : List.of(feet, feet.above())) {
					BlockState state = blocks.get(air);
					if (state == null || !state.isAir()) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
