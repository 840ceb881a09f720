package com.elneren.megacore.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Targets JourneyMap's export waypoints popup; it currently injects nothing. */
@Pseudo
@Mixin(targets = "journeymap.client.ui.waypointmanager.ExportWaypointsPopup", remap = false)
public abstract class NativeDynamicExportWaypointsPopupTextMixin {
}
