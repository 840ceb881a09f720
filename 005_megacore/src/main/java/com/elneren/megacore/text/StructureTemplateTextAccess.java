/*
 * Hook a structure template exposes to localize its authored text.
 */
package com.elneren.megacore.text;

import net.minecraft.resources.ResourceLocation;

public interface StructureTemplateTextAccess {
    void megacore$localizeAuthoredText(ResourceLocation id);
}
