/*
 * Event posted on the NeoForge bus after a successful sharpen, rune install or rune extraction at
 * the equipment table, carrying the player and the kind.
 */
package com.elneren.megacore.upgrade;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public final class EquipmentUpgradeEvent extends Event {
    public enum Kind { SHARPEN, RUNE_INSTALL, RUNE_EXTRACT }

    private final ServerPlayer player;
    private final Kind kind;

    public EquipmentUpgradeEvent(ServerPlayer player, Kind kind) {
        this.player = player;
        this.kind = kind;
    }

    public ServerPlayer player() { return player; }
    public Kind kind() { return kind; }
}
