/*
 * Keeps a mob's own pathfinding on one road: follow aims at the farthest waypoint it can reach,
 * recover walks to one fixed back-off block, and nearestLoadedRoadStand finds a block to stand on
 * near the closest road point. A path is accepted only after pathSamples cuts it into half-block
 * samples from the mob's position onward. Each sample is projected onto the road through the
 * snapshot and flagged loaded, dry and travel-surface for OwnedRoadNavigationPolicy to judge.
 * Stand search tries the heightmap surface first, then five blocks around the planned height. The
 * only state kept is the mob's navigation, which these methods start, keep or stop.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Path only through the loaded projection of one committed road. */
public final class OwnedRoadNavigation {
    /**
     * MOVING and RECOVERING mean a path is running. Every other status except NO_ROUTE is returned
     * after the navigation was stopped; NO_ROUTE leaves it untouched.
     */
    public enum MoveStatus { MOVING, RECOVERING, ARRIVED, OFF_CORRIDOR, WAITING_UNLOADED, BLOCKED, NO_ROUTE, RECOVERY_REJECTED }
    /**
     * target is the goal block, or null when follow found none. pathNodes is the node count of the
     * running or new path, otherwise zero; recover also reports the count of a path that moveTo
     * refused.
     */
    public record MoveResult(MoveStatus status, BlockPos target, int pathNodes) {}
    public static final double DEFAULT_WAYPOINT_SPACING = 2.0;
    public static final double DEFAULT_LOOKAHEAD = 6.0;
    /**
     * Path legs are cut into pieces at most this long, so a 1.3-block leg yields ceil(2.6) = 3
     * samples.
     */
    private static final double SAMPLE_SPACING = 0.5;
    /**
     * Search radius passed to snapshot.nearestOnRoad in follow; any point with no road point
     * within it yields no sample and fails the whole path.
     */
    private static final double MAX_CORRIDOR_QUERY_DISTANCE = 16.0;

    private OwnedRoadNavigation() {}

    /**
     * Steps run in this order: validate, check the route, require the mob's own spot to pass the
     * strict check, keep a still-valid running path, else try waypoints from last to first. The
     * first stand whose path passes and starts wins.
     */
    public static MoveResult follow(Mob mob, ServerLevel level, RoadNetworkSnapshot snapshot, RoadRoute route, double speed) {
        validateCommon(mob, level, snapshot, speed);
        // A missing route or blank road id returns before the navigation is touched.
        if (route == null || route.roadId().isBlank()) return new MoveResult(MoveStatus.NO_ROUTE, null, 0);
        // A near-zero remaining distance or an empty waypoint list counts as arrival and halts
        // movement.
        if (route.availableDistance() <= 1.0e-6 || route.waypoints().isEmpty()) {
            mob.getNavigation().stop();
            return new MoveResult(MoveStatus.ARRIVED, null, 0);
        }

        var start = sample(level, snapshot, route.roadId(), mob.getX(), mob.getY(), mob.getZ(), MAX_CORRIDOR_QUERY_DISTANCE);
        // The mob itself must already stand on this road's deck, loaded, dry and on travel
        // surface, with room for its width; otherwise it is reported off the corridor.
        if (start == null || !OwnedRoadNavigationPolicy.strictPathAllowed(route.roadId(), mob.getBbWidth(), List.of(start))) {
            mob.getNavigation().stop();
            return new MoveResult(MoveStatus.OFF_CORRIDOR, null, 0);
        }

        Path active = mob.getNavigation().getPath();
        // An unfinished path is kept as long as its remaining samples still pass, so a walking mob
        // is not re-pathed on every call.
        if (active != null && !active.isDone() && strictPathAllowed(mob, level, snapshot, route.roadId(), active)) {
            return new MoveResult(MoveStatus.MOVING, mob.getNavigation().getTargetPos(), active.getNodeCount());
        }

        boolean unloaded = false;
        Set<BlockPos> attempted = new HashSet<>();
        var waypoints = route.waypoints();
        // Walking backwards prefers the farthest waypoint that is reachable within the corridor.
        for (int i = waypoints.size() - 1; i >= 0; i--) {
            var stand = materializedStand(level, waypoints.get(i).point(), mob);
            if (stand.status() == StandStatus.UNLOADED) { unloaded = true; continue; }
            // Several waypoints can resolve to the same block; the attempted set stops that block
            // from being pathed twice.
            if (stand.position() == null || !attempted.add(stand.position())) continue;
            // Accuracy 0 makes the path target that exact block.
            var path = mob.getNavigation().createPath(stand.position(), 0);
            // A partial path, or one whose samples leave the corridor anywhere, is skipped in
            // favour of the next nearer waypoint.
            if (path == null || !path.canReach() || !strictPathAllowed(mob, level, snapshot, route.roadId(), path)) continue;
            if (mob.getNavigation().moveTo(path, speed)) {
                return new MoveResult(MoveStatus.MOVING, stand.position(), path.getNodeCount());
            }
        }
        mob.getNavigation().stop();
        // WAITING_UNLOADED is returned only when some waypoint sat in an unloaded chunk; otherwise
        // every candidate failed and the mob is BLOCKED.
        return new MoveResult(unloaded ? MoveStatus.WAITING_UNLOADED : MoveStatus.BLOCKED, null, 0);
    }

    /** Single immutable back-off target. */
    public static MoveResult recover(Mob mob, ServerLevel level, RoadNetworkSnapshot snapshot,
                                     String roadId, BlockPos target, double speed, double maximumRecoveryDistance) {
        // The target never changes between calls; each call re-checks the path to it against the
        // looser recovery policy.
        validateCommon(mob, level, snapshot, speed);
        if (roadId == null || roadId.isBlank() || target == null
                || !Double.isFinite(maximumRecoveryDistance) || maximumRecoveryDistance <= 0.0) {
            throw new IllegalArgumentException("Road recovery requires an id, target and positive finite distance");
        }
        // An unloaded target is reported as waiting, but the target is still returned so the
        // caller can retry it.
        if (!level.hasChunkAt(target)) {
            mob.getNavigation().stop();
            return new MoveResult(MoveStatus.WAITING_UNLOADED, target, 0);
        }
        // The distance is taken to the target block's centre. One block of slack is added, so a
        // limit of 3 accepts up to 4 blocks.
        var horizontalDistanceToTarget = horizontalDistance(mob.getX(), mob.getZ(), target.getX() + 0.5, target.getZ() + 0.5);
        // The target itself must be a ready road stand: loaded, dry, solid travel-surface support
        // and no collision for the mob's box.
        if (horizontalDistanceToTarget > maximumRecoveryDistance + 1.0 || !roadStandReady(level, target, mob)) {
            mob.getNavigation().stop();
            return new MoveResult(MoveStatus.RECOVERY_REJECTED, target, 0);
        }
        var active = mob.getNavigation().getPath();
        // A running path is reused only if it heads to this same target and still passes the
        // recovery check.
        if (active != null && !active.isDone() && target.equals(mob.getNavigation().getTargetPos())
                && recoveryPathAllowed(mob, level, snapshot, roadId, active, maximumRecoveryDistance)) {
            return new MoveResult(MoveStatus.RECOVERING, target, active.getNodeCount());
        }
        var recovery = mob.getNavigation().createPath(target, 0);
        if (recovery == null || !recovery.canReach() || !recoveryPathAllowed(mob, level, snapshot, roadId, recovery, maximumRecoveryDistance)) {
            mob.getNavigation().stop();
            return new MoveResult(MoveStatus.RECOVERY_REJECTED, target, 0);
        }
        // moveTo refusing a valid path is reported as BLOCKED rather than rejected.
        if (!mob.getNavigation().moveTo(recovery, speed)) {
            mob.getNavigation().stop();
            return new MoveResult(MoveStatus.BLOCKED, target, recovery.getNodeCount());
        }
        return new MoveResult(MoveStatus.RECOVERING, target, recovery.getNodeCount());
    }

    /**
     * Returns null when no road point lies within maximumDistance, or when no candidate block near
     * that point is ready. Speed 1.0 is passed only so validateCommon accepts the call.
     */
    public static BlockPos nearestLoadedRoadStand(Mob mob, ServerLevel level, RoadNetworkSnapshot snapshot, String roadId, double maximumDistance) {
        validateCommon(mob, level, snapshot, 1.0);
        if (roadId == null || roadId.isBlank() || !Double.isFinite(maximumDistance) || maximumDistance < 0.0) {
            throw new IllegalArgumentException("Nearest road stand requires an id and finite distance");
        }
        var access = snapshot.nearestOnRoad(roadId, mob.getX(), mob.getZ(), maximumDistance).orElse(null);
        return access == null ? null : materializedStand(level, access.center(), mob).position();
    }

    /**
     * A null sample list means some point had no projection within 16 blocks, which fails the path
     * outright.
     */
    private static boolean strictPathAllowed(Mob mob, ServerLevel level, RoadNetworkSnapshot snapshot, String roadId, Path path) {
        var samples = pathSamples(mob, level, snapshot, roadId, path, MAX_CORRIDOR_QUERY_DISTANCE);
        return samples != null && OwnedRoadNavigationPolicy.strictPathAllowed(roadId, mob.getBbWidth(), samples);
    }
    private static boolean recoveryPathAllowed(Mob mob, ServerLevel level, RoadNetworkSnapshot snapshot,
                                               String roadId, Path path, double maximumRecoveryDistance) {
        // The projection radius is the recovery limit plus one, so samples farther from the road
        // find no projection and the path fails.
        var samples = pathSamples(mob, level, snapshot, roadId, path, maximumRecoveryDistance + 1.0);
        return samples != null && OwnedRoadNavigationPolicy.recoveryPathAllowed(roadId, mob.getBbWidth(), maximumRecoveryDistance, samples);
    }

    /**
     * Sampling starts at the mob's current position, then covers each remaining node in turn. It
     * returns null at the first point that cannot be projected, otherwise an unmodifiable list.
     */
    private static List<OwnedRoadNavigationPolicy.PathSample> pathSamples(Mob mob, ServerLevel level, RoadNetworkSnapshot snapshot, String roadId, Path path, double maximumProjectionDistance) {
        var samples = new ArrayList<OwnedRoadNavigationPolicy.PathSample>();
        Vec3 previous = mob.position();
        if (!appendSample(samples, level, snapshot, roadId, previous, maximumProjectionDistance)) return null;
        // Nodes before getNextNodeIndex are already walked and are skipped.
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
            var next = path.getEntityPosAtNode(mob, i);
            // At least one segment is made, so even a zero-length leg samples its end node.
            int segments = Math.max(1, (int) Math.ceil(previous.distanceTo(next) / SAMPLE_SPACING));
            for (int step = 1; step <= segments; step++) {
                // step runs 1..segments, so each leg's end node is sampled and its start is not
                // sampled twice.
                if (!appendSample(samples, level, snapshot, roadId, previous.lerp(next, step / (double) segments), maximumProjectionDistance)) return null;
            }
            previous = next;
        }
        return List.copyOf(samples);
    }

    private static boolean appendSample(List<OwnedRoadNavigationPolicy.PathSample> samples, ServerLevel level,
                                        RoadNetworkSnapshot snapshot, String roadId, Vec3 point,
                                        double maximumProjectionDistance) {
        var sample = sample(level, snapshot, roadId, point.x, point.y, point.z, maximumProjectionDistance);
        if (sample == null) return false;
        samples.add(sample);
        return true;
    }

    private static OwnedRoadNavigationPolicy.PathSample sample(ServerLevel level, RoadNetworkSnapshot snapshot,
                                                              String roadId, double x, double y, double z,
                                                              double maximumProjectionDistance) {
        // Only x and z are passed for the projection; y is used below for the block checks.
        var access = snapshot.nearestOnRoad(roadId, x, z, maximumProjectionDistance).orElse(null);
        if (access == null) return null;
        // The small offsets split an exact block boundary. At y = 64.0 the feet block is y 64 and
        // the support block is y 63.
        var feet = BlockPos.containing(x, y + 0.01, z);
        var support = BlockPos.containing(x, y - 0.01, z);
        boolean loaded = level.hasChunkAt(feet) && level.hasChunkAt(support);
        // Each flag is false whenever either block's chunk is unloaded. dry looks at the feet
        // block's fluid, and roadSurface looks at the support block.
        return new OwnedRoadNavigationPolicy.PathSample(access, loaded,
                loaded && level.getFluidState(feet).isEmpty(),
                loaded && RoadNetworkService.supportsTravel(level.getBlockState(support)));
    }

    private enum StandStatus { READY, UNLOADED, BLOCKED }
    private record StandResolution(StandStatus status, BlockPos position) {}

    /**
     * The planned point is raised half a block before rounding. Candidates are the heightmap
     * surface, then planned +2 down to −2, with duplicates skipped. The first ready candidate
     * wins. If none is ready, any candidate with unloaded bounds makes the result UNLOADED rather
     * than BLOCKED.
     */
    private static StandResolution materializedStand(ServerLevel level, RoadPoint point, Mob mob) {
        var planned = BlockPos.containing(point.x(), point.y() + 0.5, point.z());
        if (!level.hasChunkAt(planned)) return new StandResolution(StandStatus.UNLOADED, null);

        var candidates = new ArrayList<BlockPos>();
        candidates.add(level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, planned));
        for (int dy = 2; dy >= -2; dy--) candidates.add(planned.offset(0, dy, 0));
        boolean unloaded = false;
        var seen = new HashSet<BlockPos>();
        for (var candidate : candidates) {
            if (!seen.add(candidate)) continue;
            var bounds = boundsState(level, candidate, mob);
            if (!bounds.loaded()) { unloaded = true; continue; }
            if (roadStandReady(level, candidate, mob)) return new StandResolution(StandStatus.READY, candidate);
        }
        return new StandResolution(unloaded ? StandStatus.UNLOADED : StandStatus.BLOCKED, null);
    }

    /**
     * The support block must count as travel surface and also have a non-empty collision shape.
     * The mob's box moved onto the candidate must be loaded, fluid-free and collide with nothing.
     */
    private static boolean roadStandReady(ServerLevel level, BlockPos candidate, Mob mob) {
        var support = candidate.below();
        var bounds = boundsState(level, candidate, mob);
        return bounds.loaded()
                && bounds.dry()
                && RoadNetworkService.supportsTravel(level.getBlockState(support))
                && !level.getBlockState(support).getCollisionShape(level, support).isEmpty()
                && level.noCollision(mob, bounds.bounds());
    }

    private record BoundsState(AABB bounds, boolean loaded, boolean dry) {}

    private static BoundsState boundsState(ServerLevel level, BlockPos candidate, Mob mob) {
        // The mob's box is moved so its bottom sits at the candidate's y and its centre lies at
        // the block's horizontal centre.
        var bounds = mob.getBoundingBox().move(candidate.getX() + 0.5 - mob.getX(), candidate.getY() - mob.getY(), candidate.getZ() + 0.5 - mob.getZ());
        int minX = (int) Math.floor(bounds.minX), minY = (int) Math.floor(bounds.minY), minZ = (int) Math.floor(bounds.minZ);
        // Subtracting 1e-7 keeps a box edge that lies exactly on a boundary out of the next block,
        // so maxY 66.0 gives block 65.
        int maxX = (int) Math.floor(bounds.maxX - 1.0e-7), maxY = (int) Math.floor(bounds.maxY - 1.0e-7), maxZ = (int) Math.floor(bounds.maxZ - 1.0e-7);
        boolean dry = true;
        for (var occupied : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            // One unloaded block ends the scan at once and marks the box both unloaded and not
            // dry.
            if (!level.hasChunkAt(occupied)) return new BoundsState(bounds, false, false);
            if (!level.getFluidState(occupied).isEmpty()) dry = false;
        }
        return new BoundsState(bounds, true, dry);
    }

    private static void validateCommon(Mob mob, ServerLevel level, RoadNetworkSnapshot snapshot, double speed) {
        // The mob must belong to the given level, and speed must be finite and above zero.
        if (mob == null || level == null || snapshot == null || mob.level() != level || !Double.isFinite(speed) || speed <= 0.0) {
            throw new IllegalArgumentException("Road navigation requires one live level-bound mob and positive speed");
        }
    }
    private static double horizontalDistance(double ax, double az, double bx, double bz) { return Math.hypot(bx - ax, bz - az); }
}
