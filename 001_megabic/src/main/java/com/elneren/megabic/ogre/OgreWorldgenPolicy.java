/*
 * Declares five kingsandmonsters ogre structure sets, all with the expected placement type
 * megacore:disabled. It registers them with the core worldgen policy under the owner name megabic.
 */
package com.elneren.megabic.ogre;

import com.elneren.megacore.world.WorldgenStructurePolicy;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class OgreWorldgenPolicy {
    private static final ResourceLocation DISABLED = id("megacore:disabled");
    /**
     * Map.of gives an unmodifiable map, so the entries cannot change at runtime, and its iteration
     * order, and therefore the registration order, is unspecified.
     */
    private static final Map<ResourceLocation, ResourceLocation> EXPECTED_PLACEMENTS = Map.of(
            id("kingsandmonsters:ogre_kings_fort"), DISABLED,
            id("kingsandmonsters:ogre_outpost_plains"), DISABLED,
            id("kingsandmonsters:ogre_outpost_swamp"), DISABLED,
            id("kingsandmonsters:ogre_outpost_plains_fort_region"), DISABLED,
            id("kingsandmonsters:ogre_outpost_swamp_fort_region"), DISABLED);

    private OgreWorldgenPolicy() {}

    static void register() {
        EXPECTED_PLACEMENTS.forEach((structureSet, placementType) ->
                WorldgenStructurePolicy.registerExpectedStructureSet("megabic", structureSet, placementType));
    }

    /**
     * Returns the same unmodifiable map that register() uses.
     */
    static Map<ResourceLocation, ResourceLocation> expectedPlacements() {
        return EXPECTED_PLACEMENTS;
    }

    private static ResourceLocation id(String value) {
        return ResourceLocation.parse(value);
    }
}
