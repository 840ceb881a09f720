/*
 * Holds the timing and threshold rules that decide when a dragon under ground pressure should
 * evade, and for how long. Hits and damage count within an 80-tick window. Either 3 hits or damage
 * of at least 8% of maximum health triggers evasion. Evasion lasts 120 ticks, and recovery runs
 * 160 more.
 */
package com.elneren.megadragons.runtime;

/** Declarative timing rules for the ground-escape state machine. */
public final class DragonGroundThreat {
  public static final int PRESSURE_WINDOW_TICKS = 80;
  public static final int REQUIRED_HITS = 3;
  public static final float REQUIRED_HEALTH_RATIO = .08F;
  public static final int EVASION_TICKS = 120;
  public static final int RECOVERY_TICKS = 160;

  private DragonGroundThreat() {}

  /**
   * A negative start means no window is open, and it counts as expired.
   */
  public static boolean windowExpired(int currentTick, int windowStartedAt) {
    return windowStartedAt < 0 || currentTick - windowStartedAt > PRESSURE_WINDOW_TICKS;
  }

  public static boolean shouldEvade(int acceptedHits, float accumulatedDamage,
      float maximumHealth) {
    if (acceptedHits >= REQUIRED_HITS)
      return true;
    // Non-finite or non-positive health never triggers the damage rule. With 200 maximum health,
    // 16 damage is enough.
    return Float.isFinite(accumulatedDamage) && Float.isFinite(maximumHealth)
        && maximumHealth > 0.F && accumulatedDamage >= maximumHealth * REQUIRED_HEALTH_RATIO;
  }

  public static int evasionEndsAt(int currentTick) { return currentTick + EVASION_TICKS; }

  public static int cooldownEndsAt(int currentTick) {
    // The cooldown ends 280 ticks from now: 120 of evasion plus 160 of recovery.
    return evasionEndsAt(currentTick) + RECOVERY_TICKS;
  }
}
