/*
 * Declares Malum's weeping_well structure set, under the megamalum owner, as an expected set whose
 * placement is disabled; WellWorldgen.register calls register.
 */
package com.elneren.megamalum;

import com.elneren.megacore.world.WorldgenStructurePolicy;

import net.minecraft.resources.ResourceLocation;

/**
 * Disables placement of Malum's own weeping well structure set.
 */
public final class WellWorldgenPolicy {
    public static final ResourceLocation NATIVE_SET =
            ResourceLocation.parse("malum:weeping_well");

    public static void register() {
        WorldgenStructurePolicy.registerExpectedStructureSet(
                "megamalum", NATIVE_SET, WorldgenStructurePolicy.DISABLED_PLACEMENT);
    }

    private WellWorldgenPolicy() {}
}
