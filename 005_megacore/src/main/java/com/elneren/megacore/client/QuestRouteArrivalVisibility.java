/*
 * Hides a marker only when it asks to be hidden on arrival, has a positive radius, is in the
 * player's dimension, and the player stands within that radius measured on X and Z only.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.QuestSyncPayload;

public final class QuestRouteArrivalVisibility {
  private QuestRouteArrivalVisibility() {
  }

  public static boolean shouldRender(
      QuestSyncPayload.Marker marker, String playerDimension, double playerX, double playerZ
  ) {
    if (!marker.hideAtArrival() || marker.arrivalRadiusBlocks() <= 0 || !marker.dimension().equals(playerDimension)) {
      return true;
    }
    double dx = playerX - marker.presentationX();
    double dz = playerZ - marker.presentationZ();
    double radius = marker.arrivalRadiusBlocks();
    // The comparison is strict, so a player exactly on the radius still counts as arrived and the
    // marker is hidden.
    return dx * dx + dz * dz > radius * radius;
  }
}
