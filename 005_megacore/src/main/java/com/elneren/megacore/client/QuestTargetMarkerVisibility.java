/*
 * A marker counts as visible at any distance up to and including 64 blocks. NaN, infinite and
 * negative distances are rejected.
 */
package com.elneren.megacore.client;

/** Distance rules for showing quest target markers. */
public final class QuestTargetMarkerVisibility {
  public static final double RADIUS_BLOCKS = 64.0D;
  private static final double RADIUS_SQUARED = RADIUS_BLOCKS * RADIUS_BLOCKS;

  private QuestTargetMarkerVisibility() {
  }

  public static boolean isVisibleAtDistance(double distanceBlocks) {
    return Double.isFinite(distanceBlocks) && distanceBlocks >= 0.0D && distanceBlocks <= RADIUS_BLOCKS;
  }

  public static boolean isVisibleAtDistanceSquared(double distanceSquared) {
    // Compares against 4096, so callers that only have a squared distance can skip the square
    // root.
    return Double.isFinite(distanceSquared) && distanceSquared >= 0.0D && distanceSquared <= RADIUS_SQUARED;
  }

  public static boolean isVisible(
      double cameraX, double cameraY, double cameraZ, double targetX, double targetY, double targetZ
  ) {
    // Measures the full 3D distance, so height differences count as well.
    double dx = targetX - cameraX;
    double dy = targetY - cameraY;
    double dz = targetZ - cameraZ;
    return isVisibleAtDistanceSquared(dx * dx + dy * dy + dz * dz);
  }
}
