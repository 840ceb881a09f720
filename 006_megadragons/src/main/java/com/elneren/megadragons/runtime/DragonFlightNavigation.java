/*
 * Steers dragons around obstructions using swept bounding-box checks, and records progress so
 * callers can detect a stalled flight. route picks the first clear candidate among a direct step,
 * a level step, a climb and side headings, and caches the choice for a few ticks per dragon.
 * recoverFlight runs the flight-motion controller first. When that controller declines, it takes
 * over only for colliding, steep or nearly-arrived flight. Both maps are static, shared by all
 * dragons, and keyed weakly by entity.
 */
package com.elneren.megadragons.runtime;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.elneren.megadragons.MegaDragons;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Obstruction-aware vanilla advancement between native Ice and Fire waypoints. */
public final class DragonFlightNavigation {
  private static final Map<Mob, CachedRoute> ROUTES = new WeakHashMap<>();
  private record CachedRoute(long tick, Vec3 requested, Vec3 waypoint) {}
  private record Progress(Vec3 target, double distance, long tick) {}
  private static final Map<Mob, Progress> PROGRESS = new WeakHashMap<>();
  private DragonFlightNavigation() {
  }

  static void resetProgress(Mob dragon) { PROGRESS.remove(dragon); }

  /**
   * Progress counts only when the distance drops by more than 0.75 or the target changes. For
   * example, 20 blocks at tick 100 and 19.5 blocks at tick 180 reports a stall.
   */
  static boolean stalled(Mob dragon, Vec3 target) {
    long now = dragon.level().getGameTime();
    double distance = dragon.position().distanceTo(target);
    Progress previous = PROGRESS.get(dragon);
    // A game time lower than the recorded tick resets the record rather than producing a negative
    // elapsed time.
    if (previous == null || now < previous.tick || !previous.target.equals(target)
        || distance < previous.distance - .75D) {
      PROGRESS.put(dragon, new Progress(target, distance, now));
      return false;
    }
    return now - previous.tick >= 80L;
  }

  public static boolean managed(DragonBaseEntity dragon) {
    return !dragon.level().isClientSide && IceAndFireDragonAdapter.isManaged(dragon)
        && !com.elneren.megadragons.runtime.DragonCombatPresets.nativeAI(dragon);
  }

  /**
   * On the client the request is returned unchanged, and a non-finite request gives the current
   * position.
   */
  public static Vec3 route(Mob dragon, Vec3 requested) {
    if (!(dragon.level() instanceof ServerLevel level))
      return requested;
    Vec3 origin = dragon.position();
    if (!finite(requested))
      return origin;
    long now = level.getGameTime();
    CachedRoute previous = ROUTES.get(dragon);
    // A cached waypoint is reused for under 5 ticks unless the dragon has collided sideways. The
    // new request must be within 1 block of the old one, or be the old waypoint fed back in.
    if (previous != null && now >= previous.tick && now - previous.tick < 5L
        && !dragon.horizontalCollision && (previous.requested.distanceToSqr(requested) < 1.D
            || previous.waypoint.equals(requested)))
      return previous.waypoint;
    Vec3 offset = requested.subtract(origin);
    // The direct step is capped at 12 blocks. A target 30 blocks away (squared 900 > 144) yields a
    // point 12 blocks along the same line.
    Vec3 direct = origin.add(offset.lengthSqr() > 144.D ? offset.normalize().scale(12.D) : offset);
    Vec3 result = null;
    if (clearCorridor(level, dragon, direct))
      result = direct;
    // The second try drops the vertical part and moves level toward the target, which helps when a
    // climb or dive is blocked.
    Vec3 horizontal = new Vec3(offset.x, 0.D, offset.z);
    if (result == null && horizontal.lengthSqr() > .01D) {
      Vec3 across = origin.add(horizontal.normalize().scale(Math.min(12.D, horizontal.length())));
      if (clearCorridor(level, dragon, across))
        result = across;
    }
    if (result == null && clearCorridor(level, dragon, origin.add(0.D, 6.D, 0.D)))
      result = origin.add(0.D, 6.D, 0.D);
    if (result == null) {
      double angle = Math.atan2(offset.z, offset.x);
      // Turn 0 is left out because the straight-ahead directions were already tried, so these are
      // 6-block side steps at 45-degree increments.
      for (int turn : new int[] { 1, -1, 2, -2, 3, -3, 4 }) {
        double heading = angle + turn * Math.PI / 4.D;
        Vec3 candidate = origin.add(Math.cos(heading) * 6.D, 0.D, Math.sin(heading) * 6.D);
        if (clearCorridor(level, dragon, candidate)) {
          result = candidate;
          break;
        }
      }
    }
    if (result == null)
      result = origin;
    ROUTES.put(dragon, new CachedRoute(now, requested, result));
    // The debug line appears only on game ticks divisible by 100, and only for detours.
    if (now % 100L == 0L && !result.equals(direct))
      MegaDragons.LOGGER.debug("Dragon flight obstruction dragon={} from={} requested={} waypoint={}",
          dragon.getUUID(), origin, requested, result);
    return result;
  }

  /** Same full-volume/world-limit/chunk validation used by the flight recoverer. */
  static boolean clearCorridor(ServerLevel level, Mob dragon, Vec3 destination) {
    // Shrinking by 0.001 keeps flush contact with neighbouring blocks from counting as a
    // collision. expandTowards stretches the box to cover both start and end, so the whole volume
    // between them is tested.
    AABB swept = dragon.getBoundingBox().deflate(1.0E-3D)
        .expandTowards(destination.subtract(dragon.position()));
    // It fails outside the build height, outside the world border, or when any chunk under the box
    // is not loaded, before it tests collisions.
    if (swept.minY < level.getMinBuildHeight() || swept.maxY >= level.getMaxBuildHeight()
        || !level.getWorldBorder().isWithinBounds(swept)
        || !level.hasChunksAt(BlockPos.containing(swept.minX, swept.minY, swept.minZ),
            BlockPos.containing(swept.maxX, swept.maxY, swept.maxZ)))
      return false;
    return level.noCollision(dragon, swept);
  }

  /** Applies a bounded rescue movement for one tick. */
  public static boolean recoverFlight(DragonBaseEntity dragon) {
    // It returns true when it has decided this tick's movement, and false to leave the native
    // flight alone.
    if (!managed(dragon))
      return false;
    if (DragonFlightMotion.beforeNativeSteering(dragon))
      return true;
    Vec3 target = dragon.flightManager.getFlightTarget();
    if (!finite(target))
      dragon.setDeltaMovement(Vec3.ZERO);
    else {
      Vec3 offset = target.subtract(dragon.position());
      // Steep means the vertical offset times 0.7 is at least the horizontal distance, about 55
      // degrees or more from level. For example, 10 up and 7 across counts as steep.
      boolean steep = Math.abs(offset.y) * 0.7D >= Math.sqrt(offset.horizontalDistanceSqr());
      if (!dragon.horizontalCollision && finite(dragon.getDeltaMovement()) && finite(target)
          && !steep && offset.horizontalDistanceSqr() >= .01D)
        return false;
      Vec3 waypoint = route(dragon, target);
      Vec3 delta = waypoint.subtract(dragon.position());
      // The rescue step is a fixed 0.25 blocks per tick toward the routed waypoint, and it is
      // zeroed if that step is blocked.
      Vec3 movement = delta.lengthSqr() < .01D ? Vec3.ZERO : delta.normalize().scale(.25D);
      if (!finite(movement)
          || !clearCorridor((ServerLevel) dragon.level(), dragon, dragon.position().add(movement)))
        movement = Vec3.ZERO;
      dragon.setDeltaMovement(movement);
    }
    return true;
  }

  static boolean finite(Vec3 vector) {
    return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y)
        && Double.isFinite(vector.z);
  }
}
