/*
 * Carries a dragon's ordinary flight toward a requested target, one tick at a time, as long as the
 * combat brain owns the dragon. request stores the target, speed and landing flag in the dragon's
 * persistent data under one key. Each tick, beforeNativeSteering calls prepare, which recomputes a
 * safe waypoint and hands it to the dragon's own flight manager. Within 6 blocks of that waypoint
 * it then writes the velocity itself, limited in speed, turn rate and acceleration. The stored
 * compound is the only state shared between ticks, and clear ends the request.
 */
package com.elneren.megadragons.runtime;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Owns natural ordinary-locomotion flight in one native steering write. */
public final class DragonFlightMotion {
  private static final String KEY = "megadragons_flight_motion";
  /** Height kept above the motion-blocking surface, and the largest single rise step. */
  private static final double CLEARANCE = 6.0D;
  /** Maximum per-tick change of the dragon's velocity. */
  private static final double APPROACH_ACCELERATION = .08D;

  private DragonFlightMotion() {
  }

  /**
   * Falls back to plain routing without storing anything if the dragon is not a native dragon, is
   * not owned by the combat brain, or has a non-finite target. Otherwise it reuses the existing
   * compound, so a "hover" flag already in it survives a new request. Speed is clamped to 0.25 to
   * 1.5.
   */
  static Vec3 request(Mob dragon, Vec3 target, double speed, boolean landing) {
    if (!(dragon instanceof DragonBaseEntity nativeDragon)
        || !DragonCombatBrain.owns(dragon) || !DragonFlightNavigation.finite(target))
      return DragonFlightNavigation.route(dragon, target);
    CompoundTag state = dragon.getPersistentData().getCompound(KEY);
    state.putDouble("x", target.x);
    state.putDouble("y", target.y);
    state.putDouble("z", target.z);
    state.putDouble("speed", Mth.clamp(speed, .25D, 1.5D));
    state.putBoolean("landing", landing);
    // getCompound hands back a detached empty tag when the key is absent, so the tag has to be put
    // back for a first request to persist.
    dragon.getPersistentData().put(KEY, state);
    return prepare(nativeDragon);
  }

  static void clear(Mob dragon) {
    dragon.getPersistentData().remove(KEY);
  }

  static boolean active(Mob dragon) {
    return dragon.getPersistentData().contains(KEY);
  }

  public static boolean controlsFlight(DragonBaseEntity dragon) {
    return DragonCombatBrain.owns(dragon) && active(dragon);
  }

  /**
   * Stopping native navigation keeps the path follower from competing with the flight target
   * written at the end.
   */
  static Vec3 prepare(DragonBaseEntity dragon) {
    CompoundTag state = dragon.getPersistentData().getCompound(KEY);
    Vec3 target = new Vec3(state.getDouble("x"), state.getDouble("y"), state.getDouble("z"));
    dragon.getNavigation().stop();
    Vec3 waypoint = waypoint((ServerLevel) dragon.level(), dragon, target,
        state.getBoolean("landing"));
    // During a busy non-tackle attack the waypoint becomes the dragon's own position, so it hovers
    // in place.
    boolean attackHover = DragonCombatBrain.busy(dragon)
        && DragonCombatBrain.attack(dragon) != DragonAttackChoice.TACKLE;
    if (attackHover)
      waypoint = dragon.position();
    double horizontal = waypoint.subtract(dragon.position()).horizontalDistanceSqr();
    // Hover uses hysteresis: it starts within 1 block horizontally (squared distance 1) and, once
    // on, stays on out to 2 blocks (squared 4). At 1.5 blocks, for example, the squared distance
    // is 2.25, so the result depends on the stored flag.
    boolean hover = attackHover || horizontal <= 1.D
        || (state.getBoolean("hover") && horizontal < 4.D);
    state.putBoolean("hover", hover);
    dragon.setFlying(!hover);
    dragon.setHovering(hover);
    dragon.usingGroundAttack = false;
    dragon.flightManager.setFlightTarget(waypoint);
    return waypoint;
  }

  /** Returns true when this tick's movement/cooldown decision is final. */
  static boolean beforeNativeSteering(DragonBaseEntity dragon) {
    if (!DragonCombatBrain.owns(dragon) || !active(dragon))
      return false;
    // Returns false whenever steering is left to the native code, and true once this method has
    // written the tick's movement.
    if (DragonEventService.holdsGroundPosition(dragon)) {
      // A held ground position ends this flight request and hands steering back.
      clear(dragon);
      return false;
    }
    Vec3 waypoint = prepare(dragon);
    if (DragonCombatBrain.busy(dragon)) {
      // Hold still while the combat brain is busy with an attack.
      dragon.setDeltaMovement(Vec3.ZERO);
      dragon.setXxa(0);
      dragon.setZza(0);
      return true;
    }
    Vec3 delta = waypoint.subtract(dragon.position());
    // Beyond 6 blocks horizontally (squared 36) the native steering flies to the flight target
    // that prepare has just set.
    if (delta.horizontalDistanceSqr() > 36.D)
      return false;
    // The step is a quarter of the remaining offset, capped at 0.35 times the stored speed. With
    // speed 1 and an offset of (4,0,0), the quarter is 1.0, which is cut to 0.35.
    Vec3 motion = delta.scale(.25D);
    double maximum = .35D * dragon.getPersistentData().getCompound(KEY).getDouble("speed");
    if (motion.length() > maximum)
      motion = motion.normalize().scale(maximum);
    if (delta.horizontalDistanceSqr() > .01D) {
      // atan2 in degrees minus 90 gives the yaw convention used for entity rotation. The dragon
      // turns at most 4 degrees per tick.
      float yaw = (float) (Mth.atan2(delta.z, delta.x) * 57.2957763671875D) - 90.F;
      dragon.setYRot(Mth.approachDegrees(dragon.getYRot(), yaw, 4.F));
      dragon.yBodyRot = dragon.getYRot();
      // The horizontal motion is scaled by the squared cosine of the heading still left to turn.
      // At 60 degrees off, cos is 0.5, leaving 25% of the horizontal speed, and at 90 degrees or
      // more nothing is left, so the dragon turns before it moves.
      double alignment = Math.max(0.D,
          Math.cos(Mth.wrapDegrees(yaw - dragon.getYRot()) * .017453292F));
      motion = motion.multiply(alignment * alignment, 1.D, alignment * alignment);
    }
    Vec3 previous = dragon.getDeltaMovement();
    Vec3 change = motion.subtract(previous);
    // The velocity changes by at most 0.08 per tick in total, which smooths starts, stops and
    // turns.
    if (change.length() > APPROACH_ACCELERATION)
      motion = previous.add(change.normalize().scale(APPROACH_ACCELERATION));
    if (dragon.getPersistentData().getCompound(KEY).getBoolean("landing")
        && delta.horizontalDistanceSqr() <= 1.D && delta.y <= 0.D && delta.y > -.5D)
      // Sink gently onto the landing spot once directly above it.
      motion = new Vec3(motion.x, -.15D, motion.z);
    // A blocked step is cancelled only when the waypoint is level with or above the dragon, so
    // downward moves still go ahead.
    if (!DragonFlightNavigation.clearCorridor((ServerLevel) dragon.level(), dragon,
        dragon.position().add(motion)) && delta.y >= 0.D)
      motion = Vec3.ZERO;
    dragon.setDeltaMovement(motion);
    // Clearing the strafe and forward inputs keeps input-driven movement from adding to the
    // velocity written here.
    dragon.setXxa(0);
    dragon.setZza(0);
    return true;
  }

  public static void preserveNativeLift(DragonBaseEntity dragon, Vec3 target) {
    // A null target or a model-dead dragon leaves the velocity unchanged.
    if (target != null && target.y >= dragon.getY() && !dragon.isModelDead())
      // Add a mild upward push while the target is level with or above the dragon.
      dragon.setDeltaMovement(dragon.getDeltaMovement().add(0.D, .10D, 0.D));
  }

  /**
   * The clearance height is the motion-blocking surface under the dragon plus 6, capped by the
   * build ceiling. When the dragon is below it and not doing its final descent, it climbs first.
   * It rises at most 6 per call, so with the surface at 64 a dragon at 60 goes to 66, not straight
   * to 70. If the straight climb is blocked, it tries points 4 blocks out at eight 45-degree
   * steps, starting toward the target and ending with the opposite direction. If none is clear, it
   * stays put.
   */
  private static Vec3 waypoint(ServerLevel level, DragonBaseEntity dragon, Vec3 target,
      boolean landing) {
    Vec3 origin = dragon.position();
    double ceiling = level.getMaxBuildHeight() - dragon.getBbHeight() - 1.F;
    target = new Vec3(target.x, Math.min(ceiling, target.y), target.z);
    boolean descent = landing && target.subtract(origin).horizontalDistanceSqr() <= 1.D;
    double clearance = Math.min(ceiling,
        level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(origin.x),
            Mth.floor(origin.z)) + CLEARANCE);
    if (!descent && origin.y < clearance - .05D) {
      Vec3 rise = new Vec3(origin.x, Math.min(clearance, origin.y + CLEARANCE), origin.z);
      if (DragonFlightNavigation.clearCorridor(level, dragon, rise))
        return rise;
      double heading = Math.atan2(target.z - origin.z, target.x - origin.x);
      for (int turn : new int[] { 0, 1, -1, 2, -2, 3, -3, 4 }) {
        double angle = heading + turn * Math.PI / 4.D;
        Vec3 candidate = rise.add(Math.cos(angle) * 4.D, 0.D, Math.sin(angle) * 4.D);
        if (DragonFlightNavigation.clearCorridor(level, dragon, candidate))
          return candidate;
      }
      return origin;
    }
    // Outside a descent the target is never routed below the clearance of the column the dragon is
    // over.
    if (!descent)
      target = new Vec3(target.x, Math.max(clearance, target.y), target.z);
    return DragonFlightNavigation.route(dragon, target);
  }
}
