/*
 * Names the built-in anchor roles in the megacore namespace. Roles are plain ResourceLocation
 * values, so definitions can declare other roles next to these.
 */
package com.elneren.megacore.location;

import net.minecraft.resources.ResourceLocation;

/** Open, semantic points belonging to an authored installation. */
public final class LocationAnchorRole {
    public static final ResourceLocation PRIMARY = core("primary");
    public static final ResourceLocation ENTRANCE = core("entrance");
    public static final ResourceLocation APPROACH = core("approach");
    public static final ResourceLocation SAFE_ARRIVAL = core("safe_arrival");
    public static final ResourceLocation STRUCTURE_ORIGIN = core("structure_origin");

    private LocationAnchorRole() {
    }

    /**
     * All built-in roles share the megacore namespace.
     */
    private static ResourceLocation core(String path) {
        return ResourceLocation.fromNamespaceAndPath("megacore", path);
    }
}
