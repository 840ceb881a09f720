/*
 * Computes extra placements that wall in, and for some types roof over, the floor a player can
 * walk to in an authored dungeon. It folds the placements into a position-to-state map, finds a
 * standable arrival near the origin, and flood-fills the walkable floor from there. From each
 * floor cell it probes outward in four horizontal directions for an exposed drop and raises a wall
 * column with a foundation at that spot. Blocks are added only where the authored map is air and
 * no earlier addition sits, and the result is an immutable list in insertion order.
 */
package com.elneren.megabic.quest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Adds a containment skin around the reachable clear volume of an authored
 * instance. Detection only looks at the authored placements, never at the
 * blocks added here.
 */
final class InstancedDungeonSafetyEnvelope {
	/**
	 * How many blocks outward from a floor cell the edge probe looks for a drop before giving up.
	 */
	private static final int MAX_EDGE_SCAN = 6;
	/**
	 * Number of blocks stacked downward, starting at the block under each wall column.
	 */
	private static final int FOUNDATION_DEPTH = 3;
	private static final Direction[] HORIZONTAL_DIRECTIONS = {
			Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
	};

	private InstancedDungeonSafetyEnvelope() {
	}

	/**
	 * Throws IllegalStateException when no standable cell lies within four blocks horizontally and
	 * one vertically of origin. The source placements are never part of the result.
	 */
	static List<AuthoredDungeonBuildEngine.Placement> create(InstancedDungeonType type, BlockPos origin,
			List<AuthoredDungeonBuildEngine.Placement> source) {
		// A later placement at the same position replaces an earlier one, so the map holds the
		// last state for each position.
		Map<BlockPos, BlockState> finalStates = finalStates(source);
		// The origin may not be standable; search a small neighborhood before
		// failing containment generation.
		BlockPos start = findStart(finalStates, origin);
		if (start == null) {
			throw new IllegalStateException("Instanced dungeon has no walkable arrival at " + origin);
		}
		Set<BlockPos> reachable = reachableFloor(finalStates, start);
		Map<BlockPos, BlockState> additions = new LinkedHashMap<>();
		Set<WallColumn> boundaryColumns = new HashSet<>();

		for (BlockPos standing : reachable) {
			for (Direction direction : HORIZONTAL_DIRECTIONS) {
				// Columns are deduplicated by full position, so floor cells that reach the same
				// boundary block share one column. Columns at the same x and z but different
				// heights stay separate.
				BlockPos boundary = boundaryColumn(finalStates, standing, direction);
				if (boundary == null || !boundaryColumns.add(
						new WallColumn(boundary.getX(), boundary.getY(), boundary.getZ()))) continue;
				addFoundation(finalStates, additions, type, boundary.below());
				// For example, CHAPEL has height 9, so its wall fills boundary y through y+8
				// wherever those cells are air.
				for (int offsetY = 0; offsetY < type.containmentHeight(); offsetY++) {
					putIfAir(finalStates, additions, boundary.above(offsetY),
							containmentWall(type, boundary.above(offsetY)));
				}
			}
		}

		if (type.hasContainmentRoof()) {
			// For example, an origin at y 64 with CHAPEL's offset of 9 puts the roof at y 73,
			// which covers floors at y 70 or lower.
			int roofY = origin.getY() + type.containmentRoofOffsetY();
			Set<Column> roofColumns = new HashSet<>();
			// Only floors at least three blocks below the roof height are covered.
			for (BlockPos standing : reachable) {
				if (standing.getY() <= roofY - 3) roofColumns.add(new Column(standing.getX(), standing.getZ()));
			}
			// Every wall column is roofed as well.
			for (WallColumn boundary : boundaryColumns) {
				roofColumns.add(new Column(boundary.x(), boundary.z()));
			}
			for (Column column : roofColumns) {
				BlockPos roof = new BlockPos(column.x(), roofY, column.z());
				putIfAir(finalStates, additions, roof, containmentRoof(type, roof));
			}
		}

		List<AuthoredDungeonBuildEngine.Placement> result = new ArrayList<>(additions.size());
		additions.forEach((position, state) ->
				result.add(new AuthoredDungeonBuildEngine.Placement(position, state)));
		return List.copyOf(result);
	}

	private static Map<BlockPos, BlockState> finalStates(List<AuthoredDungeonBuildEngine.Placement> placements) {
		Map<BlockPos, BlockState> states = new HashMap<>();
		for (AuthoredDungeonBuildEngine.Placement placement : placements) {
			states.put(placement.position().immutable(), placement.state());
		}
		return states;
	}

	/**
	 * Each radius scans its full square rather than only the outer ring. The first standable cell
	 * found in x, then z, then y order (y from -1 to 1) wins.
	 */
	private static @Nullable BlockPos findStart(Map<BlockPos, BlockState> states, BlockPos origin) {
		if (isStandable(states, origin)) return origin.immutable();
		for (int radius = 1; radius <= 4; radius++) {
			for (int x = -radius; x <= radius; x++) {
				for (int z = -radius; z <= radius; z++) {
					for (int y = -1; y <= 1; y++) {
						BlockPos candidate = origin.offset(x, y, z);
						if (isStandable(states, candidate)) return candidate.immutable();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Breadth-first fill. From each cell it steps one block horizontally and queues the first of
	 * level, one up or one down that is standable and not yet visited. The fill ends because a
	 * standable cell needs an occluding block below it, and only the authored placements supply
	 * those. The start cell is included in the result.
	 */
	private static Set<BlockPos> reachableFloor(Map<BlockPos, BlockState> states, BlockPos start) {
		ArrayDeque<BlockPos> open = new ArrayDeque<>();
		Set<BlockPos> visited = new HashSet<>();
		open.add(start);
		visited.add(start);
		while (!open.isEmpty()) {
			BlockPos current = open.removeFirst();
			for (Direction direction : HORIZONTAL_DIRECTIONS) {
				BlockPos horizontal = current.relative(direction);
				for (int deltaY : new int[] {0, 1, -1}) {
					BlockPos next = horizontal.offset(0, deltaY, 0);
					if (isStandable(states, next) && visited.add(next.immutable())) {
						open.addLast(next.immutable());
						break;
					}
				}
			}
		}
		return visited;
	}

	/**
	 * Walks outward up to MAX_EDGE_SCAN blocks. It returns null as soon as a probe has a standable
	 * cell at, above or below it, and also when no drop is found in range.
	 */
	private static @Nullable BlockPos boundaryColumn(Map<BlockPos, BlockState> states, BlockPos standing,
			Direction direction) {
		BlockPos firstBarrier = null;
		for (int distance = 1; distance <= MAX_EDGE_SCAN; distance++) {
			BlockPos probe = standing.relative(direction, distance);
			// A standable cell along the probe means the route continues; it is
			// not an exposed edge.
			if (hasStandableAt(states, probe)) return null;
			BlockState feet = stateAt(states, probe);
			BlockState support = stateAt(states, probe.below());
			if (!feet.isAir() && firstBarrier == null) firstBarrier = probe.immutable();
			// Example: if probe 1 holds a non-air block and probe 2 is air over air, probe 1 is
			// returned. The wall then rises above it, and its own cell is skipped because it is
			// not air.
			if (feet.isAir() && !support.canOcclude()) return firstBarrier == null ? probe.immutable() : firstBarrier;
		}
		return null; // No exposed edge within scan range.
	}

	private static boolean hasStandableAt(Map<BlockPos, BlockState> states, BlockPos position) {
		// Looks one block up and down, matching the vertical step reachableFloor allows.
		return isStandable(states, position)
				|| isStandable(states, position.above())
				|| isStandable(states, position.below());
	}

	/**
	 * Positions missing from the map count as air, so a cell is standable only over an occluding
	 * authored block.
	 */
	private static boolean isStandable(Map<BlockPos, BlockState> states, BlockPos position) {
		return stateAt(states, position).isAir()
				&& stateAt(states, position.above()).isAir()
				&& stateAt(states, position.below()).canOcclude();
	}

	private static void addFoundation(Map<BlockPos, BlockState> original, Map<BlockPos, BlockState> additions,
			InstancedDungeonType type, BlockPos support) {
		for (int depth = 0; depth < FOUNDATION_DEPTH; depth++) {
			BlockPos position = support.below(depth);
			putIfAir(original, additions, position, containmentFoundation(type, position));
		}
	}

	private static void putIfAir(Map<BlockPos, BlockState> original, Map<BlockPos, BlockState> additions,
			BlockPos position, BlockState state) {
		// The additions check makes the first state chosen for a position win, so a later wall or
		// roof never replaces an earlier foundation or wall.
		if (stateAt(original, position).isAir() && !additions.containsKey(position)) {
			additions.put(position.immutable(), state);
		}
	}

	private static BlockState stateAt(Map<BlockPos, BlockState> states, BlockPos position) {
		return states.getOrDefault(position, Blocks.AIR.defaultBlockState());
	}

	private static BlockState containmentWall(InstancedDungeonType type, BlockPos position) {
		// Derived only from the position, so rebuilding picks the same variant (0 to 99) for each
		// block. For example, HOUND uses bone blocks where the variant is below 22 and mud bricks
		// otherwise.
		int variant = Math.floorMod(Long.hashCode(position.asLong() * 31L), 100);
		return switch (type) {
			case HOUND -> variant < 22 ? Blocks.BONE_BLOCK.defaultBlockState()
					: Blocks.MUD_BRICKS.defaultBlockState();
			case CHAPEL -> variant < 24 ? Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState()
					: Blocks.DEEPSLATE_BRICKS.defaultBlockState();
			case MANOR -> variant < 20 ? Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState()
					: Blocks.DARK_OAK_PLANKS.defaultBlockState();
			case CRYPT -> variant < 20 ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState()
					: Blocks.POLISHED_DEEPSLATE.defaultBlockState();
			case CITADEL -> variant < 24 ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
					: Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
		};
	}

	private static BlockState containmentFoundation(InstancedDungeonType type, BlockPos position) {
		return switch (type) {
			case HOUND -> Blocks.PACKED_MUD.defaultBlockState();
			case CHAPEL, CRYPT -> Blocks.DEEPSLATE.defaultBlockState();
			case MANOR -> Blocks.STONE_BRICKS.defaultBlockState();
			case CITADEL -> Blocks.BLACKSTONE.defaultBlockState();
		};
	}

	private static BlockState containmentRoof(InstancedDungeonType type, BlockPos position) {
		return switch (type) {
			case CHAPEL -> Math.floorMod(Long.hashCode(position.asLong()), 9) == 0
					? Blocks.CHISELED_DEEPSLATE.defaultBlockState()
					: Blocks.DEEPSLATE_TILES.defaultBlockState();
			case MANOR -> Math.floorMod(Long.hashCode(position.asLong()), 8) == 0
					? Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState()
					: Blocks.DARK_OAK_PLANKS.defaultBlockState();
			// Types without their own roof mix reuse the wall mix.
			default -> containmentWall(type, position);
		};
	}

	/**
	 * WallColumn keeps y so that columns at different heights are walled separately. Column drops
	 * y because every roof block sits at the one roof height.
	 */
	private record WallColumn(int x, int y, int z) {}
	private record Column(int x, int z) {}
}
