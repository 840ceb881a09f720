/*
 * Produces the interior placements for a mine and proves the route from the surface anchor down
 * into the interior entry is walkable. When the surface plan holds the dark-oak cave marker, the
 * interior is kept as is and only the cave walk is checked. Otherwise, interior cells in the
 * descent corridor that block where the surface is passable are overwritten with the surface
 * state. The merged result is then checked cell by cell. The descent runs 33 steps, each one block
 * down and one ahead, and must keep a shell 3 wide and 3 high clear. It is followed by 9 rows of
 * interior entry. requireWorldPassage applies the same rules to blocks already in a level.
 */
package com.elneren.megamining.mine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Repairs only the descent seam between the surface survey and the authored
 * interior; all other interior cells are left as authored.
 */
final class MinePassageConnection {
    /**
     * The checked shell spans right -1..1 and heads 1..3 above the floor. The repair scan is
     * wider, at right -2..2 and heads 1..5.
     */
    private static final int CLEAR_HALF_WIDTH = 1;
    private static final int CLEAR_BODY_HEIGHT = 3;

    /**
     * interiorPlacements is the authored interior with any repair cells appended; corrections is
     * the number appended.
     */
    record Result(List<OldIronMineLayout.Placement> interiorPlacements, int corrections) {
    }

    private MinePassageConnection() {
    }

    /**
     * Merges the surface survey cells with the authored interior and checks that the
     * resulting passage is walkable.
     */
    static Result reconcile(List<OldIronMineLayout.Placement> surfacePlacements,
                            List<OldIronMineLayout.Placement> interiorPlacements,
                            BlockPos surfaceAnchor, BlockPos interiorAnchor,
                            Direction forward) {
        requireAlignedAnchors(surfaceAnchor, interiorAnchor, forward);

        // If a position repeats, the later placement wins, matching how the lists are read as
        // overlays.
        Map<BlockPos, BlockState> surface = lastStateByPosition(surfacePlacements);
        Map<BlockPos, BlockState> interior = lastStateByPosition(interiorPlacements);
        // Cave path: the interior overlays the surface, the cave walk is checked, and the interior
        // returns unchanged with 0 corrections.
        if (isAcceptedCave(surface, surfaceAnchor, forward)) {
            Map<BlockPos, BlockState> joined = new java.util.LinkedHashMap<>(surface);
            joined.putAll(interior);
            requireCavePassage(joined::get, surfaceAnchor, forward,
                    "accepted cave plan");
            return new Result(interiorPlacements, 0);
        }

        List<OldIronMineLayout.Placement> reconciled =
                new ArrayList<>(interiorPlacements);

        // Interior cells inside the descent corridor that block a position the surface
        // plan leaves passable are replaced with the surface state.
        Set<BlockPos> surfacePassable = passablePositions(surface);
        Set<BlockPos> interiorPassable = passablePositions(interior);
        List<BlockPos> repairs = planRepairPositions(surfacePassable, interior.keySet(),
                interiorPassable, surfaceAnchor, interiorAnchor, forward);
        for (BlockPos position : repairs) {
            // Repairs are appended after the authored cells, so they override them when the list
            // is replayed in order.
            reconciled.add(new OldIronMineLayout.Placement(position.immutable(),
                    surface.get(position)));
        }

        // Replays surface, then interior and repairs, giving the final state for each cell. Cells
        // missing from both count as blocked in the check.
        Map<BlockPos, BlockState> resolved = new java.util.LinkedHashMap<>(surface);
        for (OldIronMineLayout.Placement placement : reconciled) {
            resolved.put(placement.position(), placement.state());
        }
        requireGeneratedPassage(resolved, surfaceAnchor, interiorAnchor, forward);
        // A failed check throws before this point, so only walkable results are returned, as an
        // immutable list.
        return new Result(List.copyOf(reconciled), repairs.size());
    }

    /** Pure planner, independent of a Minecraft level. */
    static List<BlockPos> planRepairPositions(Set<BlockPos> surfacePassable,
            Set<BlockPos> interiorPresent, Set<BlockPos> interiorPassable,
            BlockPos surfaceAnchor, BlockPos interiorAnchor, Direction forward) {
        requireAlignedAnchors(surfaceAnchor, interiorAnchor, forward);
        List<BlockPos> repairs = new ArrayList<>();
        for (int step = 0; step <= 32; step++) {
            int floorUp = -1 - step;
            for (int right = -2; right <= 2; right++) {
                for (int head = 1; head <= 5; head++) {
                    BlockPos position = MineGeometry.at(
                            surfaceAnchor, forward, right, floorUp + head, step);
                    if (surfacePassable.contains(position)
                            && interiorPresent.contains(position)
                            && !interiorPassable.contains(position)) {
                        repairs.add(position.immutable());
                    }
                }
            }
        }
        // Models the overlay without block states: any interior cell replaces the surface cell,
        // and repaired cells become passable.
        Set<BlockPos> resolvedPassable = new java.util.LinkedHashSet<>(surfacePassable);
        resolvedPassable.removeAll(interiorPresent);
        resolvedPassable.addAll(interiorPassable);
        resolvedPassable.addAll(repairs);
        // With no states available, failure messages can only say "passable" or "blocked".
        requirePassage(resolvedPassable::contains,
                position -> resolvedPassable.contains(position) ? "passable" : "blocked",
                surfaceAnchor, interiorAnchor, forward, "passability plan");
        return List.copyOf(repairs);
    }

    /** Applies the same passable-shell contract to a generated server-side region. */
    static void requireWorldPassage(ServerLevel level, BlockPos surfaceAnchor,
                                    BlockPos interiorAnchor, Direction forward) {
        // A level with the cave marker is only checked along the cave walk, without the
        // anchor-alignment check.
        if (level.getBlockState(AuthoredCaveLayout.at(surfaceAnchor, forward, 76, 96, 64))
                .is(Blocks.DARK_OAK_PLANKS)) {
            requireCavePassage(level::getBlockState, surfaceAnchor, forward,
                    "accepted cave world");
            return;
        }
        requireAlignedAnchors(surfaceAnchor, interiorAnchor, forward);
        // Each cell's state is read from the level for the test and again for the failure message.
        requirePassage(position -> MineSafetyShell.isPassableMineCell(
                        level.getBlockState(position)),
                level::getBlockState, surfaceAnchor, interiorAnchor, forward, "world");
    }

    /** Validates the passage against the exact generated cells. */
    private static void requireGeneratedPassage(Map<BlockPos, BlockState> resolved,
                                                BlockPos surfaceAnchor, BlockPos interiorAnchor,
                                                Direction forward) {
        requirePassage(position -> {
            // A position with no resolved state counts as blocked.
            BlockState state = resolved.get(position);
            return state != null && MineSafetyShell.isPassableMineCell(state);
        }, resolved::get, surfaceAnchor, interiorAnchor, forward, "generated plan");
    }

    /**
     * The marker is a dark oak plank at authored cave cell 76, 96, 64 relative to the surface
     * anchor.
     */
    private static boolean isAcceptedCave(Map<BlockPos, BlockState> surface,
                                          BlockPos anchor, Direction forward) {
        BlockState state = surface.get(AuthoredCaveLayout.at(anchor, forward, 76, 96, 64));
        return state != null && state.is(Blocks.DARK_OAK_PLANKS);
    }

    private static void requireCavePassage(
            java.util.function.Function<BlockPos, BlockState> states,
            BlockPos surface, Direction forward, String source) {
        for (BlockPos position : AuthoredCaveLayout.walk(surface, forward)) {
            // A cell absent from the lookup fails the walk just like a blocking one.
            BlockState state = states.apply(position);
            if (state == null || !MineSafetyShell.isPassableMineCell(state)) {
                throw new IllegalStateException("Blocked " + source + " at "
                        + position + ": " + state);
            }
        }
    }

    /**
     * Checks 33 × 3 × 3 = 297 descent cells, then 9 × 3 × 3 = 81 entry cells at ahead -8..0 from
     * the interior anchor. It throws on the first blocked cell.
     */
    private static void requirePassage(PassabilityLookup passable,
                                       DescriptionLookup descriptions, BlockPos surfaceAnchor,
                                       BlockPos interiorAnchor, Direction forward, String source) {
        for (int step = 0; step <= 32; step++) {
            int floorUp = -1 - step;
            for (int right = -CLEAR_HALF_WIDTH; right <= CLEAR_HALF_WIDTH; right++) {
                for (int head = 1; head <= CLEAR_BODY_HEIGHT; head++) {
                    requirePassable(passable, descriptions, MineGeometry.at(
                            surfaceAnchor, forward, right, floorUp + head, step),
                            source, "descent step " + step);
                }
            }
        }

        for (int ahead = -8; ahead <= 0; ahead++) {
            for (int right = -CLEAR_HALF_WIDTH; right <= CLEAR_HALF_WIDTH; right++) {
                for (int up = 1; up <= CLEAR_BODY_HEIGHT; up++) {
                    requirePassable(passable, descriptions, MineGeometry.at(
                            interiorAnchor, forward, right, up, ahead),
                            source, "interior entry " + ahead);
                }
            }
        }
    }

    private static void requireAlignedAnchors(BlockPos surfaceAnchor,
            BlockPos interiorAnchor, Direction forward) {
        // The descent floor and MCA entrance floor are the canonical centerline seam.
        BlockPos descentFloor = MineGeometry.at(surfaceAnchor, forward, 0, -33, 32);
        BlockPos entryFloor = MineGeometry.at(interiorAnchor, forward, 0, 0, -8);
        if (!descentFloor.equals(entryFloor)) {
            throw new IllegalStateException("Mine descent does not meet its underground entry: "
                    + descentFloor.toShortString() + " != " + entryFloor.toShortString());
        }
    }

    private static void requirePassable(PassabilityLookup passable,
                                        DescriptionLookup descriptions, BlockPos position, String source,
                                        String segment) {
        // The message carries the segment and the looked-up description, so a failure shows which
        // step or entry row is blocked and what sits there.
        if (!passable.test(position)) {
            throw new IllegalStateException("Mine passage is blocked in " + source
                    + " at " + position.toShortString() + " (" + segment + ", state="
                    + descriptions.get(position) + ")");
        }
    }

    @FunctionalInterface
    private interface PassabilityLookup {
        boolean test(BlockPos position);
    }

    @FunctionalInterface
    private interface DescriptionLookup {
        Object get(BlockPos position);
    }

    private static Map<BlockPos, BlockState> lastStateByPosition(
            List<OldIronMineLayout.Placement> placements) {
        Map<BlockPos, BlockState> result = new java.util.LinkedHashMap<>();
        for (OldIronMineLayout.Placement placement : placements) {
            result.put(placement.position(), placement.state());
        }
        return result;
    }

    private static Set<BlockPos> passablePositions(Map<BlockPos, BlockState> states) {
        Set<BlockPos> result = new java.util.LinkedHashSet<>();
        for (Map.Entry<BlockPos, BlockState> entry : states.entrySet()) {
            if (MineSafetyShell.isPassableMineCell(entry.getValue())) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
}
