/*
 * Gives read access to the minimapSpec theme settings held by JourneyMap's minimap DisplayVars.
 */
package com.elneren.megacore.mixin;

import journeymap.client.ui.minimap.DisplayVars;
import journeymap.client.ui.theme.Theme;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = DisplayVars.class, remap = false)
public interface JourneyMapDisplayVarsAccessor {
    @Accessor(value = "minimapSpec", remap = false)
    Theme.Minimap.MinimapSpec megacore$minimapSpec();
}
