/*
 * Decides whether the dragon mount control hints apply: the ridden entity must be the controlled
 * unit, that unit must be active, and it must be shown as a dragon companion.
 */
package com.elneren.megadragons.client;

import com.elneren.megacore.unit.ControlledUnitHudPresentation;
import com.elneren.megacore.unit.ControlledUnitHudStatus;

public final class DragonMountControlHintPolicy {
  private DragonMountControlHintPolicy() {
  }

  public static boolean eligible(
      int riddenEntityId,
      int controlledRuntimeEntityId,
      ControlledUnitHudStatus status,
      ControlledUnitHudPresentation presentation
  ) {
    // A negative ridden id is rejected even if the unit id is equal to it, so that two matching
    // negative ids never count as a match.
    return riddenEntityId >= 0 && riddenEntityId == controlledRuntimeEntityId
        && status == ControlledUnitHudStatus.ACTIVE
        && presentation == ControlledUnitHudPresentation.DRAGON_COMPANION;
  }
}
