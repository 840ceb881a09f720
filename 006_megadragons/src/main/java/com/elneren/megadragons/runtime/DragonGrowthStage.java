/*
 * Lists the three growth stages in order, each with its age in days, maximum health, follow speed,
 * and the bond and feeding needed for the next stage. next moves one stage forward. ADULT is
 * terminal: next returns ADULT and hasNext is false, and its -1 and 0 are the values a maintainer
 * will see for its next-stage fields.
 */
package com.elneren.megadragons.runtime;

enum DragonGrowthStage {
  HATCHLING(1, 20.D, .95D, 20, 1), YOUNG(25, 32.D, 1.15D, 20, 1), ADULT(50, 48.D, 1.25D, -1, 0);

  private final int nativeAgeDays; private final double maxHealth; private final double followSpeed;
  private final int nextBondTarget; private final int nextFeedRequired;

  DragonGrowthStage(int nativeAgeDays, double maxHealth, double followSpeed, int nextBondTarget,
      int nextFeedRequired) {
    this.nativeAgeDays = nativeAgeDays; this.maxHealth = maxHealth; this.followSpeed = followSpeed;
    this.nextBondTarget = nextBondTarget; this.nextFeedRequired = nextFeedRequired;
  }

  int nativeAgeDays() { return nativeAgeDays; } double maxHealth() { return maxHealth; }
  double followSpeed() { return followSpeed; } int nextBondTarget() { return nextBondTarget; }
  int nextFeedRequired() { return nextFeedRequired; }
  boolean hasNext() { return this != ADULT; }
  DragonGrowthStage next() {
    return switch (this) {
      case HATCHLING -> YOUNG; case YOUNG -> ADULT; case ADULT -> ADULT;
    };
  }
}
