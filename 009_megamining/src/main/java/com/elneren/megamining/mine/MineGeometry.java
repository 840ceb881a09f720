/*
 * Maps block positions between world coordinates and a local frame of right, up and ahead,
 * measured from an anchor and facing a horizontal direction, and decides whether a position
 * belongs to an active mine. outward and forward choose the dominant horizontal axis between two
 * anchors, at turns local offsets into a world position, and ahead and right project a world
 * position back onto that frame. contains first requires isPhysicalMine, then either defers to
 * AuthoredCaveLayout for layout version 20 and up, or joins an entrance-and-descent slab with
 * OldIronMineLayout's local test. containsUnderground fetches the current anchor pair and adds a
 * height cap below the surface anchor.
 */
package com.elneren.megamining.mine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Canonical cross-frame mapping for fixtures, the descending approach and the authored cave. */
public final class MineGeometry {
    /**
     * Used both as the length of the descent in contains and, plus one, as the vertical drop from
     * surface anchor to interior anchor.
     */
    public static final int DESCENT_STEPS = 32;
    /** Local z of the interior entry cell. */
    public static final int INTERIOR_ENTRY_LOCAL_Z = -8;
    /** Horizontal distance from the surface anchor to the interior anchor. */
    private static final int INTERIOR_FORWARD_OFFSET = 40;

    private MineGeometry() {}

    public static Direction outward(BlockPos shelterAnchor, BlockPos surfaceAnchor) {
        int dx = surfaceAnchor.getX() - shelterAnchor.getX();
        int dz = surfaceAnchor.getZ() - shelterAnchor.getZ();
        // Ties go to the X axis, so dx 3 and dz -3 gives EAST, and identical anchors (dx 0, dz 0)
        // also give EAST.
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    public static Direction forward(BlockPos surfaceAnchor, BlockPos interiorAnchor) {
        return outward(surfaceAnchor, interiorAnchor);
    }

    /** Subsurface anchor: ahead of the surface anchor and one block below the end of the descent. */
    public static BlockPos interiorAnchor(BlockPos surfaceAnchor, Direction forward) {
        // Example: surface anchor (0, 64, 0) facing EAST gives (40, 31, 0), since 64 - (32 + 1) =
        // 31.
        return surfaceAnchor.relative(forward, INTERIOR_FORWARD_OFFSET).below(DESCENT_STEPS + 1).immutable();
    }

    /** Local coordinates: rightward, upward and forward from an anchor. */
    public static BlockPos at(BlockPos anchor, Direction forward, int right, int up, int ahead) {
        // Right is the clockwise turn of forward; facing NORTH, right is EAST, so right 1 and
        // ahead 2 becomes an offset of (1, up, -2).
        Direction rightDirection = forward.getClockWise();
        return anchor.offset(
                rightDirection.getStepX() * right + forward.getStepX() * ahead,
                up,
                rightDirection.getStepZ() * right + forward.getStepZ() * ahead);
    }

    public static int ahead(BlockPos anchor, Direction forward, BlockPos position) {
        // A dot product with the facing's unit step, so sideways displacement adds nothing; for
        // horizontal offsets this inverts the ahead part of at.
        return (position.getX() - anchor.getX()) * forward.getStepX() + (position.getZ() - anchor.getZ()) * forward.getStepZ();
    }

    public static int right(BlockPos anchor, Direction forward, BlockPos position) {
        Direction rightDirection = forward.getClockWise();
        // Same projection onto the clockwise direction; together with ahead and a Y difference it
        // recovers the local coordinates that at would take.
        return (position.getX() - anchor.getX()) * rightDirection.getStepX()
                + (position.getZ() - anchor.getZ()) * rightDirection.getStepZ();
    }

    public static BoundingBox combinedBounds(OldIronMineSurfaceLayout.Plan surface, OldIronMineLayout.Plan interior) {
        return combinedBounds(surface.bounds(), interior.bounds());
    }

    public static BoundingBox combinedBounds(BoundingBox surface, BoundingBox interior) {
        // Smallest box enclosing both inputs on every axis.
        return new BoundingBox(Math.min(surface.minX(), interior.minX()), Math.min(surface.minY(), interior.minY()),
                Math.min(surface.minZ(), interior.minZ()), Math.max(surface.maxX(), interior.maxX()),
                Math.max(surface.maxY(), interior.maxY()), Math.max(surface.maxZ(), interior.maxZ()));
    }

    public static boolean isPhysicalMine(MineWorldData data, ServerLevel level) {
        // Requires an active mine of layout version 19 or newer whose stored dimension string
        // matches this level, and this level must also be the authored old iron mine's interior
        // dimension.
        return data.state() == MineWorldData.State.ACTIVE
                && data.layoutVersion() >= 19
                && data.dimension().equals(level.dimension().location().toString())
                && level.dimension().location().equals(AuthoredMineDefinition.OLD_IRON_MINE.interiorDimension());
    }

    /**
     * Bounded membership test for an active mine. Newer layouts defer to the authored cave; older
     * ones combine the entrance and descending shaft with the interior workings.
     */
    public static boolean contains(MineWorldData data, BlockPos surfaceAnchor, BlockPos interiorAnchor,
                                   ServerLevel level, BlockPos position) {
        if (!isPhysicalMine(data, level)) return false;
        Direction forward = forward(surfaceAnchor, interiorAnchor);
        if (data.layoutVersion() >= 20) {
            return AuthoredCaveLayout.contains(surfaceAnchor, forward, position);
        }
        int surfaceAhead = ahead(surfaceAnchor, forward, position);
        int surfaceRight = right(surfaceAnchor, forward, position);
        // The floor drops one block per block ahead, following the descent; positions behind the
        // anchor (negative ahead) keep the floor at surface Y - 1. Example: surface Y 64 and ahead
        // 10 gives floor 53, so Y 53 through 58 is accepted.
        int descentFloor = surfaceAnchor.getY() - 1 - Math.max(0, surfaceAhead);
        // Covers from two blocks behind the surface anchor to the end of the descent, up to three
        // blocks either side, in a six-block-tall band above the floor.
        boolean entranceOrDescent = surfaceAhead >= -2
                && surfaceAhead <= DESCENT_STEPS && Math.abs(surfaceRight) <= 3
                && position.getY() >= descentFloor && position.getY() <= descentFloor + 5;
        int interiorAhead = ahead(interiorAnchor, forward, position);
        int interiorRight = right(interiorAnchor, forward, position);
        // The interior test works in coordinates relative to the interior anchor, passed as right,
        // up, ahead.
        int interiorUp = position.getY() - interiorAnchor.getY();
        boolean workings = OldIronMineLayout.containsLocal(interiorRight, interiorUp, interiorAhead);
        return entranceOrDescent || workings;
    }

    public static boolean containsUnderground(MineWorldData data, ServerLevel level, BlockPos position) {
        MineAuthoredLocationProjection.AnchorPair canonical = MineAuthoredLocationProjection.currentOldIron(level.getServer())
                .orElse(null);
        // With no current anchor pair the result is false; otherwise it also requires the position
        // to be at least two blocks below the surface anchor.
        return canonical != null
                && contains(data, canonical.surface(), canonical.interior(), level, position)
                && position.getY() <= canonical.surface().getY() - 2;
    }
}
