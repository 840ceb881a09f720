/*
 * Registers the fort's authored location id with the seed policy as prepared geometry, with
 * prepared worldgen through the fort placement hook, and with the location authority as its own
 * producer.
 */
package com.elneren.megabic.ogre;

import com.elneren.megabic.location.BicAuthoredLocations;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.world.road.AuthoredLocationSeedPolicy;

import net.minecraft.resources.ResourceLocation;

final class OgreKingsFortLocation {
  static final ResourceLocation STRUCTURE_ORIGIN =
      BicAuthoredLocations.OGRE_KINGS_FORT_STRUCTURE_ORIGIN;

  private OgreKingsFortLocation() {
  }

  static void register() {
    AuthoredLocationSeedPolicy.registerPreparedGeometry(OgreRoadIntroIds.FORT_LOCATION);
    PreparedLocationWorldgen.register(
        OgreRoadIntroIds.FORT_LOCATION,
        OgreKingsFortPlacement::prepareForWorldgen);
    AuthoredLocationAuthority.registerProducer(
        OgreRoadIntroIds.FORT_LOCATION,
        OgreRoadIntroIds.FORT_LOCATION);
  }
}
