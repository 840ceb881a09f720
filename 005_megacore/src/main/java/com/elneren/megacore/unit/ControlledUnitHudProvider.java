/*
 * Supplies HUD entries for one viewer; the registry skips null lists and null entries.
 */
package com.elneren.megacore.unit;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface ControlledUnitHudProvider {
    List<ControlledUnitHudEntry> entriesFor(ServerPlayer viewer);
}
