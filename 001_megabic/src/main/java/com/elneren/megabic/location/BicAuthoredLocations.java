/*
 * Builds nine location definitions as overworld, world-singleton points of interest in the megabic
 * namespace, each with a kind and an ordered set of anchor roles. register hands them to the
 * megacore location catalog and registers one seed policy per location. In each ordinary call the
 * two numbers are the minimum and maximum radius, as gatewayPolicy's parameter names show. Towers
 * and both ogre sites get road terminals toward shelter, while the gateway sites share a flat
 * surface and a fixed road terminal. all returns the same list that register uses.
 */
package com.elneren.megabic.location;

import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.location.AuthoredLocationIdentity;
import com.elneren.megacore.location.AuthoredLocationKind;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationMultiplicity;
import com.elneren.megacore.world.road.AuthoredLocationSeedPolicy;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Registers MegaBic's authored overworld locations and their seed policies.
 */
public final class BicAuthoredLocations {
    /** Flat site surface shared by the instanced gateway locations. */
    private static final AuthoredLocationSeedPolicy.SiteSurfaceProfile INSTANCED_GATEWAY_SURFACE =
            AuthoredLocationSeedPolicy.SiteSurfaceProfile.flatSquare(7, 7, 5.0, true);

    /**
     * tower gives TOWER kind with STRUCTURE_ORIGIN as the fourth role.
     */
    public static final AuthoredLocationDefinition LOOKOUT_TOWER = tower("lookout_tower");
    public static final AuthoredLocationDefinition DARK_TOWER = tower("dark_tower");

    /**
     * gateway gives RIFT kind, with an ENTRANCE role and no structure-origin role.
     */
    public static final AuthoredLocationDefinition SPIDER_LAIR = gateway("spider_lair");
    public static final AuthoredLocationDefinition HOUND_SANCTUARY = gateway("hound_sanctuary");
    public static final AuthoredLocationDefinition DEFILED_CHAPEL = gateway("defiled_chapel");
    public static final AuthoredLocationDefinition LIFESTEALER_CRYPT = gateway("lifestealer_crypt");
    public static final AuthoredLocationDefinition HARVEST_CITADEL = gateway("harvest_citadel");

    /**
     * Used as the fourth role of both ogre definitions in place of the STRUCTURE_ORIGIN role that
     * towers get.
     */
    public static final ResourceLocation OGRE_KINGS_FORT_STRUCTURE_ORIGIN = ResourceLocation.fromNamespaceAndPath("megabic", "structure_origin");

    /**
     * Both ogre sites are LANDMARK kind with the same role list.
     */
    public static final AuthoredLocationDefinition OGRE_OUTPOST = definition("ogre_outpost", AuthoredLocationKind.LANDMARK,
            LocationAnchorRole.PRIMARY, LocationAnchorRole.APPROACH, LocationAnchorRole.SAFE_ARRIVAL, OGRE_KINGS_FORT_STRUCTURE_ORIGIN);

    public static final AuthoredLocationDefinition OGRE_KINGS_FORT = definition("ogre_kings_fort", AuthoredLocationKind.LANDMARK,
            LocationAnchorRole.PRIMARY, LocationAnchorRole.APPROACH, LocationAnchorRole.SAFE_ARRIVAL, OGRE_KINGS_FORT_STRUCTURE_ORIGIN);

    /**
     * Must stay below the definitions it lists: static fields initialise in order, and List.of
     * rejects nulls, so moving it up would fail class initialisation.
     */
    private static final List<AuthoredLocationDefinition> ALL = List.of(
            LOOKOUT_TOWER, DARK_TOWER, SPIDER_LAIR, HOUND_SANCTUARY, DEFILED_CHAPEL,
            LIFESTEALER_CRYPT, HARVEST_CITADEL, OGRE_OUTPOST, OGRE_KINGS_FORT);

    private BicAuthoredLocations() {}

    public static void register() {
        AuthoredLocationCatalog.registerAll(ALL);
        // Gateway radius bands overlap; e.g. HOUND_SANCTUARY's 1000 to 1400 shares 1000 to 1050
        // with SPIDER_LAIR's 750 to 1050. SPIDER_LAIR gets its own flatSquare(8, 4, 4.0, true),
        // applied after gatewayPolicy has set the shared gateway surface.
        AuthoredLocationSeedPolicy.registerAll(List.of(
                AuthoredLocationSeedPolicy.ordinary(LOOKOUT_TOWER.id(), 150, 300)
                        .withRoadTerminal(AuthoredLocationSeedPolicy.RoadTerminalProfile.towardShelter(11, 8)),
                AuthoredLocationSeedPolicy.ordinary(DARK_TOWER.id(), 450, 600)
                        .withRoadTerminal(AuthoredLocationSeedPolicy.RoadTerminalProfile.towardShelter(15, 12)),
                gatewayPolicy(SPIDER_LAIR, 750, 1050).withSurfaceProfile(AuthoredLocationSeedPolicy.SiteSurfaceProfile.flatSquare(8, 4, 4.0, true)),
                gatewayPolicy(HOUND_SANCTUARY, 1000, 1400),
                gatewayPolicy(DEFILED_CHAPEL, 1250, 1650),
                gatewayPolicy(LIFESTEALER_CRYPT, 1500, 2000),
                gatewayPolicy(HARVEST_CITADEL, 1800, 2400),
                AuthoredLocationSeedPolicy.ordinary(OGRE_OUTPOST.id(), 320, 1280)
                        .withSurfaceProfile(AuthoredLocationSeedPolicy.SiteSurfaceProfile.flatSquare(10, 10, 4.0, true))
                        .withRoadTerminal(AuthoredLocationSeedPolicy.RoadTerminalProfile.towardShelter(28, 22)),
                AuthoredLocationSeedPolicy.ordinary(OGRE_KINGS_FORT.id(), 768, 1664)
                        .withSurfaceProfile(AuthoredLocationSeedPolicy.SiteSurfaceProfile.flatSquare(56, 8, 24.0, true))
                        .withRoadTerminal(AuthoredLocationSeedPolicy.RoadTerminalProfile.towardShelter(64, 56))));
    }

    /**
     * Returns the immutable list, so callers cannot alter what register registered.
     */
    public static List<AuthoredLocationDefinition> all() {
        return ALL;
    }

    /**
     * Every gateway site gets the same flat 7 by 7 surface and the same fixed road terminal; only
     * the radius band differs.
     */
    private static AuthoredLocationSeedPolicy.Policy gatewayPolicy(AuthoredLocationDefinition definition, int minimumRadius, int maximumRadius) {
        return AuthoredLocationSeedPolicy.ordinary(definition.id(), minimumRadius, maximumRadius)
                .withSurfaceProfile(INSTANCED_GATEWAY_SURFACE)
                .withRoadTerminal(AuthoredLocationSeedPolicy.RoadTerminalProfile.fixed(0, 4, 3));
    }

    private static AuthoredLocationDefinition tower(String path) {
        return definition(path, AuthoredLocationKind.TOWER, LocationAnchorRole.PRIMARY,
                LocationAnchorRole.APPROACH, LocationAnchorRole.SAFE_ARRIVAL, LocationAnchorRole.STRUCTURE_ORIGIN);
    }

    private static AuthoredLocationDefinition gateway(String path) {
        return definition(path, AuthoredLocationKind.RIFT, LocationAnchorRole.PRIMARY,
                LocationAnchorRole.ENTRANCE, LocationAnchorRole.APPROACH, LocationAnchorRole.SAFE_ARRIVAL);
    }

    private static AuthoredLocationDefinition definition(
            String path,
            AuthoredLocationKind kind,
            ResourceLocation... roles) {
        // Identity is always owned by the megabic namespace, and its id is passed again below
        // after the multiplicity.
        AuthoredLocationIdentity identity = AuthoredLocationIdentity.owned("megabic", path);
        // All locations here are pinned to the overworld dimension and are world singletons.
        return AuthoredLocationCatalog.worldPointOfInterest(identity, kind, Level.OVERWORLD.location(),
                LocationMultiplicity.WORLD_SINGLETON, identity.id(), roles);
    }
}
