/*
 * Chooses spread-out standing spots for kraken crew NPCs inside a bounding box near the spawner.
 * positions first collects at most one clear spot per interior column, skipping any within 3
 * blocks of an occupied point. It then greedily picks candidates that are farthest from every spot
 * already taken. Blocks are read through a function, and a null state counts as not clear.
 */
package com.elneren.megabossesrise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

final class KrakenCrewPlacement {
    private KrakenCrewPlacement() {}

    /** Maps a crew index to the index of its native type. */
    static int nativeTypeIndex(int crewIndex) { return crewIndex == 2 ? 2 : crewIndex == 0 || (crewIndex >= 3 && crewIndex < 8) ? 0 : 1; }

    /** Picks up to {@code wanted} clear standing spots, each as far as possible from the spots already taken. */
    static List<BlockPos> positions(Function<BlockPos, BlockState> blocks, BoundingBox bounds, BlockPos spawner, Collection<Vec3> occupied, int wanted) {
        var candidates = new ArrayList<BlockPos>();
        // Edge columns of the bounds are skipped.
        for (int x=bounds.minX()+1; x<bounds.maxX(); x++) for (int z=bounds.minZ()+1; z<bounds.maxZ(); z++) {
            // Scans down from the lower of maxY minus 1 and spawner Y plus 3, to no lower than Y
            // 64 or spawner Y minus 1. The break keeps only the highest clear spot per column,
            // even when the occupied check rejects it.
            for (int y=Math.min(bounds.maxY()-1, spawner.getY()+3); y>=Math.max(64, spawner.getY()-1); y--) {
                var feet = new BlockPos(x,y,z);
                if (clear(blocks, feet)) {
                    // 9 is 3 squared, so candidates must be at least 3 blocks from every occupied
                    // point.
                    if (occupied.stream().allMatch(p -> p.distanceToSqr(Vec3.atBottomCenterOf(feet)) >= 9)) candidates.add(feet);
                    break;
                }
            }
        }
        var result = new ArrayList<BlockPos>(); var spacing = new ArrayList<>(occupied);
        while (result.size() < wanted && !candidates.isEmpty()) {
            // Takes the candidate whose nearest taken spot is farthest away, or the one farthest
            // from the spawner while nothing is taken. Ties go to the larger X, then the larger Z.
            var next = candidates.stream().max(Comparator.<BlockPos>comparingDouble(p -> spacing.isEmpty() ? p.distSqr(spawner) : spacing.stream().mapToDouble(v -> v.distanceToSqr(Vec3.atBottomCenterOf(p))).min().orElse(0)).thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getZ)).orElseThrow();
            // Drops every candidate within 3 blocks of the pick, itself included, so no two
            // results are closer than 3. Fewer than wanted are returned once candidates run out.
            result.add(next); spacing.add(Vec3.atBottomCenterOf(next)); candidates.removeIf(p -> p.distSqr(next) < 9);
        }
        return List.copyOf(result);
    }

    private static boolean clear(Function<BlockPos, BlockState> blocks, BlockPos feet) {
        for (int x=-1; x<=1; x++) for (int z=-1; z<=1; z++) {
            var point=feet.offset(x,0,z); var floor=blocks.apply(point.below()); var body=blocks.apply(point); var head=blocks.apply(point.above()); var hat=blocks.apply(point.above(2));
            // Every cell of the 3x3 footprint needs a fluid-free floor with a sturdy top face, and
            // air at feet level and the two blocks above.
            if (floor == null || body == null || head == null || hat == null || !body.isAir() || !head.isAir() || !hat.isAir() || !floor.getFluidState().isEmpty() || !floor.isFaceSturdy(EmptyBlockGetter.INSTANCE, point.below(), Direction.UP)) return false;
        }
        return true;
    }
}
