/*
 * Defines eight overworld rift locations under the "megacataclysm" owner. Each is a world
 * singleton with primary, entrance, approach and safe-arrival anchor roles. register adds all of
 * them to the location catalog and then registers a dormant-gateway seed policy for each rift,
 * passing the rift's index in the shared list.
 */
package com.elneren.megacataclysm.quest;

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

public final class CataclysmAuthoredLocationDefinitions {
    public static final AuthoredLocationDefinition SOUL_FORGE_RIFT = rift("soul_forge_rift");
    public static final AuthoredLocationDefinition VOID_CITADEL_RIFT = rift("void_citadel_rift");
    public static final AuthoredLocationDefinition ASHEN_ARENA_RIFT = rift("ashen_arena_rift");
    public static final AuthoredLocationDefinition MECHANICAL_FACTORY_RIFT = rift("mechanical_factory_rift");
    public static final AuthoredLocationDefinition ABYSSAL_RIFT = rift("abyssal_rift");
    public static final AuthoredLocationDefinition SAND_RIFT = rift("sand_rift");
    public static final AuthoredLocationDefinition FROST_RIFT = rift("frost_rift");
    public static final AuthoredLocationDefinition STORM_RIFT = rift("storm_rift");
    /**
     * The order of this list sets the index each rift passes to its seed policy, so reordering it
     * changes the value each rift gets.
     */
    private static final List<AuthoredLocationDefinition> ALL = List.of(
        SOUL_FORGE_RIFT,
        VOID_CITADEL_RIFT,
        ASHEN_ARENA_RIFT,
        MECHANICAL_FACTORY_RIFT,
        ABYSSAL_RIFT,
        SAND_RIFT,
        FROST_RIFT,
        STORM_RIFT
    );

    private CataclysmAuthoredLocationDefinitions() {}

    /**
     * The identity's own id is passed both as the identity and as the fifth argument, so each
     * definition carries a single id.
     */
    private static AuthoredLocationDefinition rift(String path) {
        AuthoredLocationIdentity id = AuthoredLocationIdentity.owned(
            "megacataclysm",
            path
        );
        return AuthoredLocationCatalog.worldPointOfInterest(
            id,
            AuthoredLocationKind.RIFT,
            Level.OVERWORLD.location(),
            LocationMultiplicity.WORLD_SINGLETON,
            id.id(),
            new ResourceLocation[]{
                LocationAnchorRole.PRIMARY,
                LocationAnchorRole.ENTRANCE,
                LocationAnchorRole.APPROACH,
                LocationAnchorRole.SAFE_ARRIVAL
            }
        );
    }

    /**
     * The catalog takes every definition before any seed policy is registered.
     */
    public static void register() {
        AuthoredLocationCatalog.registerAll(ALL);
        for (int i = 0; i < ALL.size(); i++) {
            // The index i runs from 0 to 7 in list order, so each rift's policy gets a distinct
            // value.
            AuthoredLocationSeedPolicy.register(
                AuthoredLocationSeedPolicy.dormantGateway(
                    ALL.get(i).id(),
                    512,
                    1100,
                    i
                )
            );
        }
    }

    /**
     * Returns the List.of instance itself, which is unmodifiable, so callers cannot add or remove
     * rifts through it.
     */
    public static List<AuthoredLocationDefinition> all() {
        return ALL;
    }
}
