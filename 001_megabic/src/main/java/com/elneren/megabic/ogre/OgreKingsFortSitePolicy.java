/*
 * Checks a candidate fort site in a fixed order: surface fluid first, then structure overlap, then
 * block entities, so a site with several problems reports only the first.
 */
package com.elneren.megabic.ogre;

final class OgreKingsFortSitePolicy {
  private OgreKingsFortSitePolicy() {
  }

  static Decision evaluate(
      boolean surfaceFluidPresent,
      boolean intersectsStructure,
      boolean containsBlockEntity) {
    if (surfaceFluidPresent) return Decision.REJECT_SURFACE_FLUID;
    if (intersectsStructure) return Decision.REJECT_STRUCTURE;
    if (containsBlockEntity) return Decision.REJECT_BLOCK_ENTITY;
    return Decision.ACCEPT;
  }

  enum Decision {
    ACCEPT,
    REJECT_SURFACE_FLUID,
    REJECT_STRUCTURE,
    REJECT_BLOCK_ENTITY
  }
}
