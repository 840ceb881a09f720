/*
 * Landing selection scans surface columns in a ring around the player and keeps those inside the
 * arena radius that are not on cooldown and can fit the dragon's body on solid ground. Candidates
 * are ordered highest first, then nearest. The first one the player can hit in melee from a block
 * reachable on foot, with a clear vertical drop for the dragon, is returned. Approach targets and
 * arrival tests are used during the flight. A failed landing is kept in the dragon's persistent
 * data so select avoids that spot for a short while.
 */
package com.elneren.megadragons.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Chooses a landing spot where the dragon's whole body is supported and the player can reach it in melee.
 */
final class DragonLandingPlanner {
    /**
     * Half-width of the square scanned for candidates; the 25..100 squared-distance filter keeps
     * only columns 5 to 10 blocks from the player.
     */
    private static final int RADIUS = 10;
    /**
     * Limits the on-foot search to 14 blocks from the player's block on each horizontal axis.
     */
    private static final int WALK_RADIUS = 14;

    private DragonLandingPlanner() {
    }

    /**
     * Returns null if no candidate survives, including when the player's own block is not walkable
     * and the reachable set is empty.
     */
    static BlockPos select(ServerLevel level, Mob dragon, ServerPlayer player, BlockPos arena, boolean lair) {
        var candidates = new ArrayList<BlockPos>();
        var origin = player.blockPosition();
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                var x = origin.getX() + dx;
                var z = origin.getZ() + dz;
                var horizontal = horizontalDistance(player.position(), new Vec3(x + 0.5, 0, z + 0.5));
                // With the player at a block centre, the column 3 east and 4 south gives 9 + 16 =
                // 25 and is kept; one 6 east and 9 south gives 117 and is skipped.
                if (horizontal < 25 || horizontal > 100 || !level.hasChunkAt(new BlockPos(x, origin.getY(), z))) {
                    continue;
                }
                var point = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                // The helper returns a squared distance, so the radius is squared too: a lair
                // allows 56 blocks from the arena centre, otherwise 128.
                var radius = lair ? 56 : 128;
                if (horizontalDistance(Vec3.atCenterOf(arena), Vec3.atCenterOf(point)) <= radius * radius
                        && !rejected(dragon, point) && safeArea(level, dragon, point)) {
                    candidates.add(point);
                }
            }
        }
        // Higher ground first, then nearer to the player; the first candidate in this order that
        // passes the checks below wins.
        candidates.sort(Comparator.comparingInt(Vec3i::getY).reversed()
                .thenComparingDouble(point -> horizontalDistance(player.position(), Vec3.atBottomCenterOf(point))));
        if (candidates.isEmpty()) {
            return null;
        }
        // Computed once and shared by all candidates, since it depends only on the player.
        var walkable = reachable(level, player);
        for (var point : candidates) {
            var body = bodyAt(dragon, point);
            if (walkable.stream().anyMatch(step -> meleeAccess(level, player, step, body)) && clearDescent(level, dragon, point)) {
                return point;
            }
        }
        return null;
    }

    /**
     * Stores the packed position and an expiry 600 game ticks ahead; a later call overwrites the
     * previous one.
     */
    static void reject(Mob dragon, BlockPos point) {
        var tag = dragon.getPersistentData();
        tag.putLong("megadragons_failed_landing", point.asLong());
        tag.putLong("megadragons_failed_landing_until", dragon.level().getGameTime() + 600L);
    }

    private static boolean rejected(Mob dragon, BlockPos point) {
        var tag = dragon.getPersistentData();
        // Points within 3 blocks (squared distance 9) of the last failed landing are skipped until
        // the expiry passes.
        return tag.getLong("megadragons_failed_landing_until") > dragon.level().getGameTime()
                && BlockPos.of(tag.getLong("megadragons_failed_landing")).distSqr(point) <= 9;
    }

    static boolean safeArea(ServerLevel level, Mob dragon, BlockPos point) {
        // Inflated a quarter block horizontally so the dragon does not land flush against a wall;
        // the chunk check reaches 2 blocks below the box.
        var box = bodyAt(dragon, point).inflate(0.25, 0, 0.25);
        if (!level.getWorldBorder().isWithinBounds(box)
                || !level.hasChunksAt(BlockPos.containing(box.minX, box.minY - 2, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))
                || !level.noCollision(dragon, box)) {
            return false;
        }
        // Subtracting .001 keeps an edge on a block boundary from adding a column: minX 10.0 and
        // maxX 13.0 check columns 10 to 12.
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX - .001D); x++) {
            for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ - .001D); z++) {
                if (!support(level, new BlockPos(x, point.getY() - 1, z))) {
                    return false;
                }
            }
        }
        return true;
    }

    static boolean arrived(Mob dragon, Vec3 point) {
        // Arrived means on the ground, within 1 block horizontally and within 0.6 blocks
        // vertically of the point.
        return dragon.onGround() && horizontalDistance(dragon.position(), point) <= 1.0
                && Math.abs(dragon.getY() - point.y) <= .6D;
    }

    static Vec3 approach(ServerLevel level, Mob dragon, Vec3 point) {
        if (horizontalDistance(dragon.position(), point) <= 1) {
            return point;
        }
        // Example: point y 64, height 5, dragon at 70 and heightmap 66 give max(70, 73) = 73, then
        // max(73, 66 + 5 + 2) = 73, then the build-height cap.
        var y = Math.max(dragon.getY(), point.y + dragon.getBbHeight() + 4);
        y = Math.max(y, level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(point.x), Mth.floor(point.z))
                + dragon.getBbHeight() + 2);
        return new Vec3(point.x, Math.min(y, level.getMaxBuildHeight() - dragon.getBbHeight() - 1), point.z);
    }

    static AABB bodyAt(Mob dragon, BlockPos point) {
        // Shifts the current box so the dragon's position lands on the block's bottom centre,
        // keeping its size.
        return dragon.getBoundingBox().move(Vec3.atBottomCenterOf(point).subtract(dragon.position()));
    }

    private static boolean clearDescent(ServerLevel level, Mob dragon, BlockPos point) {
        var box = bodyAt(dragon, point);
        // Uses the same cruise height as approach; the body box stretched up to it must be free so
        // the dragon can drop straight down.
        var top = Math.max(dragon.getY(), point.getY() + dragon.getBbHeight() + 4);
        return top + dragon.getBbHeight() < level.getMaxBuildHeight()
                && level.noCollision(dragon, box.expandTowards(0, top - point.getY(), 0));
    }

    private static boolean support(ServerLevel level, BlockPos block) {
        var state = level.getBlockState(block);
        // Leaves and fluid never count, even if the block's top face is sturdy.
        return !state.is(BlockTags.LEAVES) && level.getFluidState(block).isEmpty()
                && state.isFaceSturdy(level, block, Direction.UP);
    }

    private static Set<BlockPos> reachable(ServerLevel level, ServerPlayer player) {
        var visited = new HashSet<BlockPos>();
        var queue = new ArrayDeque<BlockPos>();
        var start = player.blockPosition();
        if (!walkable(level, player, start)) {
            return visited;
        }
        visited.add(start);
        queue.add(start);
        // Breadth-first over standing blocks, capped at 1024 visited and within 6 blocks
        // vertically of the start.
        while (!queue.isEmpty() && visited.size() < 1024) {
            var here = queue.removeFirst();
            for (var direction : Direction.Plane.HORIZONTAL) {
                // Level first, then one step up, then drops of one or two blocks.
                for (int dy : new int[]{0, 1, -1, -2}) {
                    var next = here.relative(direction).above(dy);
                    if (Math.abs(next.getX() - start.getX()) <= WALK_RADIUS
                            && Math.abs(next.getZ() - start.getZ()) <= WALK_RADIUS
                            && Math.abs(next.getY() - start.getY()) <= 6 && !visited.contains(next)
                            && walkable(level, player, next)) {
                        // Headroom for stepping up from here or dropping down onto next.
                        var raised = dy > 0 ? here.above(dy) : next.above(-dy);
                        if (level.noCollision(player, playerBox(player, raised))) {
                            visited.add(next);
                            queue.addLast(next);
                            // Only the first height that passes is taken for each direction from a
                            // given block.
                            break;
                        }
                    }
                }
            }
        }
        return visited;
    }

    private static boolean walkable(ServerLevel level, ServerPlayer player, BlockPos point) {
        return level.hasChunkAt(point) && level.getWorldBorder().isWithinBounds(point)
                && support(level, point.below()) && level.getFluidState(point).isEmpty()
                && level.noCollision(player, playerBox(player, point));
    }

    private static AABB playerBox(ServerPlayer player, BlockPos point) {
        return player.getBoundingBox().move(Vec3.atBottomCenterOf(point).subtract(player.position()));
    }

    private static boolean meleeAccess(ServerLevel level, ServerPlayer player, BlockPos step, AABB body) {
        var eye = Vec3.atBottomCenterOf(step).add(0, player.getEyeHeight(), 0);
        // Nearest point of the dragon's body to the player's eye, found by clamping each axis to
        // the box.
        var contact = new Vec3(Mth.clamp(eye.x, body.minX, body.maxX),
                Mth.clamp(eye.y, body.minY, body.maxY), Mth.clamp(eye.z, body.minZ, body.maxZ));
        // 6.25 is a 2.5-block reach squared; the player must not overlap the body, and the line to
        // the contact point must miss all block colliders.
        return !body.intersects(playerBox(player, step)) && eye.distanceToSqr(contact) <= 6.25
                && level.clip(new ClipContext(eye, contact, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
    }

    // Squared horizontal distance.
    private static double horizontalDistance(Vec3 a, Vec3 b) {
        var x = a.x - b.x;
        var z = a.z - b.z;
        return x * x + z * z;
    }
}
